/*
 * Shows a sound capsule info screen whose text includes a capacity read from the connected
 * Bluetooth device, and sets the action bar title when attached. Each time the screen resumes, it
 * sends the user back to the main activity unless the default locale's language is Korean.
 */
package com.lge.media.lgxboom.device.soundcapsule;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;

import java.util.Locale;

public class SoundCapsuleFragment extends BaseMusicFragment {
    public static final String TAG = "a";

    public static SoundCapsuleFragment newInstance() {
        return new SoundCapsuleFragment();
    }

    /**
     * The title is set as soon as the fragment attaches, before its view exists.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((LgxBoomBaseActivity) getActivity()).updateActionBarTitle(9);
    }

    /**
     * Without a service or a connected device, the text keeps its layout default. Otherwise the
     * value is divided by 1048576, then 0.5 is added before the int cast truncates, which rounds
     * half up: 3670016 gives 3.5, then 4.0, shown as 4.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sound_capsule, container, false);
        if (view != null) {
            BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
            if (!(btControllerService == null || btControllerService.getConnectedDevice() == null)) {
                // Capacity in bytes, shown rounded to whole MiB
                ((TextView) view.findViewById(R.id.txt_sound_capsule_03)).setText(getString(R.string.soundcapsule_text_03, new Object[]{Integer.valueOf((int) ((((double) btControllerService.getConnectedDevice().getMultiSlot()) / 1048576.0d) + 0.5d))}));
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This check runs on every resume, not just the first. A locale change made while the
        // screen is in the background sends the user back on return. A null or cleared activity
        // reference skips the check.
        if (!(this.activityRef == null || this.activityRef.get() == null || Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.KOREAN.getLanguage()))) {
            this.activityRef.get().returnToMainActivity();
        }
    }
}
