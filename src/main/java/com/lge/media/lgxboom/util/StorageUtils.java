package com.lge.media.lgxboom.util;

import android.os.Environment;
import android.os.StatFs;

/**
 * State and free space of the shared external storage.
 */
public class StorageUtils {

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Bytes available to the app on the external storage.
     */
    public static long getAvailableStorageBytes() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }
}
