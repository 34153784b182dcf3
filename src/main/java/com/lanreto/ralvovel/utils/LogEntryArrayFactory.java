package com.lanreto.ralvovel.utils;

import java.io.File;
import java.util.function.IntFunction;

/**
 * Array generator for Logger's log-file list (File[]::new).
 */
public final class LogEntryArrayFactory implements IntFunction {
    @Override
    public final Object apply(int i) {
        return new File[i];
    }
}
