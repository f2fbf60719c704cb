/*
 * Connects the dialog's initialize button to OnClickInitialize through a debouncing click
 * listener, so rapid repeat taps collapse into one call. unbind drops the target and the listener,
 * and a second unbind throws.
 */
package com.lge.media.lgxboom.device.soundeffect;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lge.media.lgxboom.R;

public class DeviceMultiBandUserEqDialog_ViewBinding implements Unbinder {
    private DeviceMultiBandUserEqDialog target;
    private View initializeButton;

    public DeviceMultiBandUserEqDialog_ViewBinding(final DeviceMultiBandUserEqDialog target, View source) {
        this.target = target;
        // Throws if the view has no initialize button; the message names the method being bound.
        View view = Utils.findRequiredView(source, R.id.button_initialize, "method 'OnClickInitialize'");
        this.initializeButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.OnClickInitialize();
            }
        });
    }

    @Override
    public void unbind() {
        // A null target means unbind already ran; this throws instead of silently clearing twice.
        if (this.target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        this.initializeButton.setOnClickListener(null);
        this.initializeButton = null;
    }
}
