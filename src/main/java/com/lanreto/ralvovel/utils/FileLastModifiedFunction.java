/*
 * Maps a File to its last-modified time in milliseconds, for use as a long sort key.
 */
package com.lanreto.ralvovel.utils;

import java.io.File;
import java.util.function.ToLongFunction;

public final class FileLastModifiedFunction implements ToLongFunction {
    @Override
    public final long applyAsLong(Object obj) {
        return ((File) obj).lastModified();
    }
}
