/*
 * Checks external storage state; a read-only mount counts as unavailable.
 */
package com.peldador.mp3surahpendekalquranlengkap;

import android.os.Environment;

public class StorageUtils {

    /**
     * True when external storage is mounted for reading and writing
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
