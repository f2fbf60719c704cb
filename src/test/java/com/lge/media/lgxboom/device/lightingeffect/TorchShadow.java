/*
 * Records the flash mode of every repeating request the app sets on a capture session, then passes
 * the request on to Robolectric's session shadow. The list is static, so it is shared by all
 * sessions until clear() runs, and every access locks the list itself.
 */
package com.lge.media.lgxboom.device.lightingeffect;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

import java.util.ArrayList;
import java.util.List;

/** The camera's capture session: keeps the flash mode of each repeating request the app sets. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
public class TorchShadow extends ShadowCameraCaptureSessionImpl {
    private static final List<Integer> modes = new ArrayList<>();

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) throws CameraAccessException {
        synchronized (modes) {
            // CaptureRequest.get returns null when the request has no flash mode, so null can
            // appear in the list.
            modes.add(request.get(CaptureRequest.FLASH_MODE));
        }
        return super.setRepeatingRequest(request, callback, handler);
    }

    /** The flash modes set, in order (0 off, 2 torch). */
    public static List<Integer> modes() {
        synchronized (modes) {
            // A copy, so callers' checks do not see entries added afterwards.
            return new ArrayList<>(modes);
        }
    }

    public static void clear() {
        synchronized (modes) {
            modes.clear();
        }
    }
}
