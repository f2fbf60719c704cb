package com.lge.media.lgxboom.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks and the shared permission-request state of the screens.
 */
public class PermissionUtils {
    /**
     * The permissions the app asks for: 0 and 1 storage (asked together), 2 coarse location
     * (BLE scans), 3 microphone (recording), 4 camera (flash sync).
     */
    public static final String[] requiredPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    /**
     * Set while a permission request is in flight, so the screens do not ask again meanwhile.
     */
    public static boolean storageGranted = false;

    /**
     * Set when the last answer denied storage.
     */
    public static boolean permissionsEnabled = false;

    /**
     * Request code for a permission: 5 for "All" (the code BaseMusicFragment handles), otherwise
     * the permission's index in requiredPermissions.
     */
    public static int getPermissionId(String permission) {
        for (int i = 0; i < requiredPermissions.length; i++) {
            if (requiredPermissions[i].equals(permission)) {
                return i;
            }
        }
        return 5;
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadStoragePermission(Context context) {
        return isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean hasCoarseLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return isGranted(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasCameraPermission(Context context) {
        return isGranted(context, Manifest.permission.CAMERA);
    }
}
