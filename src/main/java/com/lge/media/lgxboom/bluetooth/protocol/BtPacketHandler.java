/*
 * Turns source codes reported by a connected audio device into localized navigation labels, and
 * tells whether a given source is usable. Every lookup goes through the controller service: it
 * supplies both the connected device, whose feature flags and source status steer the choices, and
 * the Android context used to read string resources. The constructor also stores a Handler and
 * allocates a byte buffer, and the class declares flags, timers and counters for request and reply
 * tracking, but the methods here read none of that state. Both lookups check the controller and
 * the device first, so they can be called before any device is connected.
 */
package com.lge.media.lgxboom.bluetooth.protocol;

import android.os.Handler;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import java.util.Timer;

public class BtPacketHandler {

    /**
     * Set once in the constructor. Both lookups test it for null before use, because a null
     * controller would otherwise fail on the first device call.
     */
    private final BTControllerService controller;

    private FirmwareSendQueue callback;
    private final Handler handler;
    private Timer timer;
    private Timer responseTimer;
    private FirmwareSender receiver;


    /**
     * Static, so this flag and the sequence counter below are shared by every instance in the
     * process, not kept per connection.
     */
    private static boolean bootWaiting = false;
    private static int sequence = 0;

    private boolean busy = false;
    private int currentMode = 0;
    private int lastMode = 0;
    private int count = 0;

    /**
     * Sets the length of the buffer allocated in the constructor. The array is created once there,
     * so changing this value later does not resize it.
     */
    private int bufferSize = 0x10000; // 64 KiB
    private byte[] buffer;

    private boolean awaitingFolderReply = false;
    private boolean awaitingFileReply = false;
    private boolean awaitingSubReply = false;
    private boolean awaitingReply = false;
    private long lastTimestamp = 0;
    private boolean active = false;
    private boolean closed = false;

    /**
     * The buffer is allocated before the references are stored, so every instance starts with a
     * zero-filled array of bufferSize bytes.
     */
    public BtPacketHandler(Handler handler, BTControllerService controller) {

        buffer = new byte[bufferSize];
        this.controller = controller;
        this.handler = handler;
    }

    // Maps a source code to its display name; "" for unknown codes, null without a device or on error.
    private String getSourceName(byte name) {
        // Starts as the empty string, so a code that matches no case below returns "" rather than
        // null. Callers can then tell an unknown code apart from a missing device.
        String result = "";
        // Without a controller or a connected device, the method skips the switch and reaches the
        // final return null.
        if (controller != null && controller.getConnectedDevice() != null) {
            try {
                // Byte is signed in Java, so any code above 127 arrives negative. For example,
                // 0xD0 is matched by case -48 and 0x90 by case -112.
                switch (name) {
                    case 64:
                        // The connected device's feature flags decide between a numbered label and
                        // the generic USB label. Code 64 checks feature 5 and code 65 checks
                        // feature 4.
                        if (controller.getConnectedDevice().hasFeature(5)) {
                            result = controller.getContext().getResources().getString(R.string.navigation_usb1);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_usb);
                        }

                        break;
                    case 65:
                        if (controller.getConnectedDevice().hasFeature(4)) {
                            result = controller.getContext().getResources().getString(R.string.navigation_usb2);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_usb);
                        }

                        break;
                    case 48:
                        // Context.getString reads the same resource as getResources().getString,
                        // so this shorter form gives the same text as the other cases.
                        result = controller.getContext().getString(R.string.navigation_sd);
                        break;
                    case 32:
                        result = controller.getContext().getResources().getString(R.string.navigation_ipod);
                        break;
                    case 7:
                        result = controller.getContext().getResources().getString(R.string.navigation_bluetooth);
                        break;
                    case 8:
                        result = controller.getContext().getResources().getString(R.string.navigation_app);
                        break;
                    case 9:
                        result = controller.getContext().getResources().getString(R.string.navigation_lgtv);
                        break;
                    case 10:
                        result = controller.getContext().getResources().getString(R.string.navigation_soundcapsule);
                        break;
                    case 16:
                        if (controller.getConnectedDevice().isDvdSupported()) {
                            // Goes through the getResourceString helper, which does the same
                            // context lookup.
                            result = getResourceString(R.string.navigation_dvd_cd);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_cd);
                        }
                        break;
                    case -48:
                        // usesLgOptical is tested before the feature flag, so a device that
                        // reports it always gets the navigation_lg_opt label, whatever feature 22
                        // says.
                        if (controller.getConnectedDevice().usesLgOptical()) {
                            result = controller.getContext().getResources().getString(R.string.navigation_lg_opt);
                        } else if (controller.getConnectedDevice().hasFeature(22)) {
                            result = controller.getContext().getResources().getString(R.string.navigation_opt1);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_opt);
                        }
                        break;
                    case -47:
                        if (controller.getConnectedDevice().usesLgOptical()) {
                            result = controller.getContext().getResources().getString(R.string.navigation_lg_opt);
                        } else if (controller.getConnectedDevice().hasFeature(21)) {
                            result = controller.getContext().getResources().getString(R.string.navigation_opt2);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_opt);
                        }
                        break;
                    case -32:
                        result = controller.getContext().getResources().getString(R.string.navigation_coax);
                        break;
                    case -64:
                        // Each HDMI code shows its numbered label only when the device reports one
                        // of the other two HDMI features. Traced: code -63 with feature 18 gives
                        // navigation_hdmi2, and the same code without feature 18 or 20 gives plain
                        // navigation_hdmi.
                        if (controller.getConnectedDevice().hasFeature(19)
                                || controller.getConnectedDevice().hasFeature(20)) {
                            result = controller.getContext().getResources().getString(R.string.navigation_hdmi1);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_hdmi);
                        }
                        break;
                    case -63:
                        if (controller.getConnectedDevice().hasFeature(18)
                                || controller.getConnectedDevice().hasFeature(20)) {
                            result = controller.getContext().getResources().getString(R.string.navigation_hdmi2);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_hdmi);
                        }
                        break;
                    case -62:
                        if (controller.getConnectedDevice().hasFeature(18)
                                || controller.getConnectedDevice().hasFeature(19)) {
                            result = controller.getContext().getResources().getString(R.string.navigation_hdmi3);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_hdmi);
                        }
                        break;
                    case -61:
                        result = controller.getContext().getResources().getString(R.string.navigation_arc);
                        break;
                    case 96:
                        // A device without aux input labels code 96 as navigation_portable. With
                        // aux input, feature 6 or 17 picks the numbered aux1 label.
                        if (controller.getConnectedDevice().hasAuxInput()) {
                            if (controller.getConnectedDevice().hasFeature(6) || controller.getConnectedDevice().hasFeature(17)) {
                                result = controller.getContext().getResources().getString(R.string.navigation_aux1);
                            } else {
                                result = controller.getContext().getResources().getString(R.string.navigation_aux);
                            }
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_portable);
                        }

                        break;
                    case 82:
                        // Traced: features 8 and 6 together with aux input give aux3. Feature 8
                        // and aux input without 6 give aux2, and feature 6 alone also gives aux2.
                        // Any other combination gives plain aux.
                        if (controller.getConnectedDevice().hasFeature(8) && controller.getConnectedDevice().hasAuxInput()) {
                            if (controller.getConnectedDevice().hasFeature(6)) {
                                result = controller.getContext().getResources().getString(R.string.navigation_aux3);
                            } else {
                                result = controller.getContext().getResources().getString(R.string.navigation_aux2);
                            }
                        } else if (controller.getConnectedDevice().hasFeature(6)) {
                            result = controller.getContext().getResources().getString(R.string.navigation_aux2);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_aux);
                        }

                        break;
                    case 80:
                        // Feature 8 with aux input wins over feature 17, so a device that has both
                        // gets navigation_aux2, not aux1.
                        if (controller.getConnectedDevice().hasFeature(8) && controller.getConnectedDevice().hasAuxInput()) {
                            result = controller.getContext().getResources().getString(R.string.navigation_aux2);
                        } else if (controller.getConnectedDevice().hasFeature(17)) {
                            result = controller.getContext().getResources().getString(R.string.navigation_aux1);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_aux);
                        }
                        break;
                    case 81:
                        result = controller.getContext().getResources().getString(R.string.navigation_aux_mic);
                        break;
                    case -112:
                        result = controller.getContext().getResources().getString(R.string.navigation_airplay);
                        break;
                    case -79:
                        result = controller.getContext().getResources().getString(R.string.navigation_tv_woofer);
                        break;
                    case -80:
                        result = controller.getContext().getResources().getString(R.string.navigation_tv_rear);
                        break;
                    case -125:
                        result = controller.getContext().getResources().getString(R.string.navigation_dab);
                        break;
                    case -127:
                        // Only model type 32 gets the navigation_fm label. Every other model type
                        // gets navigation_fm_radio.
                        if (controller.getConnectedDevice().getModelType() == 32) {
                            result = controller.getContext().getResources().getString(R.string.navigation_fm);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_fm_radio);
                        }
                        break;
                    case -126:
                        result = controller.getContext().getResources().getString(R.string.navigation_am_radio);
                        break;
                    case -96:
                        result = controller.getContext().getResources().getString(R.string.navigation_android);
                        break;
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                result = null;

            }
            return result;
        }
        return null;
    }

    /**
     * Reads the string through the controller's context and does not check the controller for
     * null. Unlike getSourceName, it throws if the controller is missing.
     */
    private String getResourceString(int resId) {
        return controller.getContext().getString(resId);
    }

    /**
     * Fills the resource's format arguments with param through Context.getString(int, Object...).
     * For a resource whose text holds one %s, param replaces that placeholder.
     */
    private String getFormattedString(int resId, String param) {
        return controller.getContext().getString(resId, param);
    }

    /**
     * Returns false whenever no device is connected, so an absent device never makes a source look
     * usable.
     */
    private boolean isSourceAvailable(byte source) {
        if (controller != null && controller.getConnectedDevice() != null) {
            // Only status 2 or status 4 counts as available, and every other status returns false.
            // The status is read twice, once for each comparison.
            return controller.getConnectedDevice().getSourceStatus(source) == 2
                    || controller.getConnectedDevice().getSourceStatus(source) == 4;
        }
        return false;
    }

}
