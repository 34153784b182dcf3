/*
 * Unchecked exception wrapping an IOException, keeping that first cause fixed plus a replaceable
 * current cause that starts equal to it.
 */
package app.io;

import java.io.IOException;

public final class WrappedIOException extends RuntimeException {

    // cause 不可变; currentCause 可变
    public final IOException cause;

    public IOException currentCause;

    public WrappedIOException(IOException cause) {
        super(cause);
        this.cause = cause;
        this.currentCause = cause;
    }
}
