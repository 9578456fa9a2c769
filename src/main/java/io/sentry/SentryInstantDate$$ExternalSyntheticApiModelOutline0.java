package io.sentry;

import java.nio.file.FileSystemException;

public final /* synthetic */ class SentryInstantDate$$ExternalSyntheticApiModelOutline0 {
    /**
     * Only builds the exception from a file name; callers throw it.
     */
    public static /* synthetic */ FileSystemException m(String str) {
        return new FileSystemException(str);
    }

    public static /* synthetic */ void m() {
    }
}
