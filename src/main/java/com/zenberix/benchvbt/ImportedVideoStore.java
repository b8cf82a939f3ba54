package com.zenberix.benchvbt;

import android.content.Context;

import java.io.File;

/**
 * The app-private store of imported videos: one folder per video, named by its 36-character id.
 */
final class ImportedVideoStore {
    private ImportedVideoStore() {
    }

    /**
     * The provider test builds its video folders through this same path.
     */
    static File directoryFor(Context context) {
        return new File(context.getFilesDir(), "imported-videos");
    }
}
