/*
 * Static helpers that build a FileSystemException for a file path, or do nothing.
 */
package io.sentry;

import java.nio.file.FileSystemException;

public final class FileSystemExceptions {
    public static FileSystemException create(String file) {
        // Returned, not thrown, so the caller chooses whether to throw it.
        return new FileSystemException(file);
    }

    public static void noOp() {
    }
}
