package com.lanreto.ralvovel.utils;

/**
 * Exception to indicate that export was cancelled
 */
class ExportCancelledException extends RuntimeException {
    /**
     * Unchecked, so it passes through methods without a throws clause.
     */
    public ExportCancelledException() {
        super("Export cancelled");
    }
}
