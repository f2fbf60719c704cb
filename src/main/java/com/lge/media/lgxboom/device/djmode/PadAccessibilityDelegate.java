/*
 * Gives DJ pad views spoken text and a reading order. When accessibility focus moves onto or off a
 * host, its description is rebuilt from the DjModeItem in its tag and from the connected device's
 * active effect. When built with a second view, each node is also placed after that view in
 * traversal.
 */
package com.lge.media.lgxboom.device.djmode;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;

public class PadAccessibilityDelegate extends View.AccessibilityDelegate {

    private Context context;
    private View view;

    public PadAccessibilityDelegate(Context context) {
        this.context = context;
    }

    /**
     * The extra view, if given, is the one this node follows in the accessibility reading order.
     */
    public PadAccessibilityDelegate(Context context, View view) {
        this(context);
        this.view = view;
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(host, event);

        BTControllerService bluetoothService = LgxBoomBaseActivity.getBluetoothService();

        // Without a service or a connected device, the description is left as it was.
        if (bluetoothService == null || bluetoothService.getConnectedDevice() == null)
            return;

        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED ||
                event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {

            // The host's tag must hold a DjModeItem; its id is compared with getDjEffect().
            DjModeItem item = (DjModeItem) host.getTag();

            CharSequence message;
            // An item matching the active effect gets the formatted effect-on string with its
            // name; any other item is read by name alone.
            if (bluetoothService.getConnectedDevice().getDjEffect() == item.id) {
                message = context.getString(R.string.label_dj_mode_dj_effect_on,
                        item.name);
            } else {
                message = item.name;
            }

            host.setContentDescription(message);
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);

        if (view != null) {
            // The screen reader reaches this host right after the stored view.
            android.support.v4.view.accessibility.AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(view);
        }
    }
}
