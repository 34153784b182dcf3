package com.lanreto.ralvovel.utils;

import java.util.function.IntFunction;

/**
 * Array generator that passes the requested length to Logger.newFileArray.
 */
public final class LogEntryArrayFactory implements IntFunction {
    @Override
    public final Object apply(int i) {
        return Logger.newFileArray(i);
    }
}
