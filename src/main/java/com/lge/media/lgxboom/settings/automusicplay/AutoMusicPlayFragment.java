/*
 * Lets the user switch auto music play on or off with two radio rows, and stores the choice in the
 * preference "seamless_play.enabled". Switching off takes effect at once. Switching on goes
 * through enableSeamlessPlayback, which checks each prerequisite in turn and asks for the first
 * one missing: Bluetooth enabled, location services on for Android O and later, then coarse
 * location permission. A granted permission result runs that chain again. onResume re-reads the
 * preference so the radios match the stored value whenever the screen comes back.
 */
package com.lge.media.lgxboom.settings.automusicplay;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.playback.PlaybackService;
import com.lge.media.lgxboom.settings.automusicplay.help.AutoMusicPlayHelpActivity;
import com.lge.media.lgxboom.util.PermissionUtils;

public class AutoMusicPlayFragment extends BaseMusicFragment {
    private LinearLayout onLayout = null;
    private LinearLayout offLayout = null;

    private RadioButton onRadioButton = null;
    private RadioButton offRadioButton = null;

    private AlertDialog locationDialog;

    public static AutoMusicPlayFragment newInstance() {
        return new AutoMusicPlayFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the info item handled in
        // onOptionsItemSelected never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ab_automusicplay_info, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_automusicplay, container, false);

        // Click listeners and radio fields are only set when inflation returned a view;
        // setSeamlessOn, setSeamlessOff and onResume use the radio fields directly.
        if (rootView != null) {
            onLayout = (LinearLayout) rootView.findViewById(R.id.automusicplay_on_layout);
            offLayout = (LinearLayout) rootView.findViewById(R.id.automusicplay_off_layout);

            onRadioButton = (RadioButton) rootView.findViewById(R.id.automusicplay_on_radio_button);
            offRadioButton = (RadioButton) rootView.findViewById(R.id.automusicplay_off_radio_button);

            onLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the on row does not check its radio itself; the radio becomes
                    // checked only when setSeamlessOn runs after every prerequisite passes.
                    enableSeamlessPlayback();
                }
            });

            offLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSeamlessOff();
                }
            });
        }

        ActionBar actionBar = activityRef.get().getSupportActionBar();
        if (actionBar != null) {
            View customView = activityRef.get().getLayoutInflater().inflate(R.layout.actionbar_title_text_custom, null);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(customView);

            String title = getString(R.string.auto_music_play);

            // The size is picked by title length: over 25 characters draws at 80%, 21 to 25 at
            // 90%, and 20 or fewer at full size, so a 23-character title takes the last branch at
            // 0.9. The text goes into setup_title inside the custom action bar view just
            // installed.
            if (title.length() > 25) {
                SpannableStringBuilder str = new SpannableStringBuilder(title);
                str.setSpan(new RelativeSizeSpan(0.8f), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) activityRef.get().findViewById(R.id.setup_title)).setText(str);
            } else if (title.length() <= 20) {
                ((TextView) activityRef.get().findViewById(R.id.setup_title)).setText(title);
            } else {
                SpannableStringBuilder str = new SpannableStringBuilder(title);
                str.setSpan(new RelativeSizeSpan(0.9f), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) activityRef.get().findViewById(R.id.setup_title)).setText(str);
            }
        }

        // The visible title is the text already put into setup_title; an empty string is passed to
        // the base class here.
        setActionBarTitle("");
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_info) {
            Intent intent = new Intent(getActivity(), AutoMusicPlayHelpActivity.class);
            // This is started from the activity, so the result for request code 27 is delivered
            // there, not to this fragment.
            getActivity().startActivityForResult(intent, 27);
        }

        // Returns true for every item, including items other than menu_info.
        return true;
    }

    /**
     * Sets the radios, then the PlaybackService flag and the stored preference, then sends a local
     * broadcast with the start action. In this file it is reached only from
     * enableSeamlessPlayback, once Bluetooth, location and permission have all passed.
     */
    public void setSeamlessOn() {
        onRadioButton.setChecked(true);
        offRadioButton.setChecked(false);

        PlaybackService.setSeamlessActive(true);
        prefs.edit().putBoolean("seamless_play.enabled", true).apply();
        LocalBroadcastManager.getInstance(activityRef.get()).sendBroadcast(new Intent("com.lge.media.musicflow.seamless.start"));
    }

    /**
     * Mirrors setSeamlessOn with false and the stop action; it has no prerequisites, so the off
     * row calls it directly.
     */
    public void setSeamlessOff() {
        onRadioButton.setChecked(false);
        offRadioButton.setChecked(true);

        PlaybackService.setSeamlessActive(false);
        prefs.edit().putBoolean("seamless_play.enabled", false).apply();
        LocalBroadcastManager.getInstance(activityRef.get()).sendBroadcast(new Intent("com.lge.media.musicflow.seamless.stop"));
    }

    /**
     * Each branch handles only the first missing prerequisite and then stops, so the method must
     * run again once that prerequisite is satisfied. onRequestPermissionsResult does this for the
     * permission step.
     */
    public void enableSeamlessPlayback() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (activityRef == null || activityRef.get() == null) {
            // do nothing
        } else if (service == null || !service.getBluetoothAdapter().isEnabled()) {
            // The activity-level pending flag stops repeated taps from stacking several Bluetooth
            // enable prompts.
            if (!activityRef.get().isBluetoothEnablePending()) {
                Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activityRef.get().startActivityForResult(bluetoothIntent, 33);
                activityRef.get().setBluetoothEnablePending(true);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activityRef.get().isGpsEnabled()) {
            showLocationDialog();
        } else if (PermissionUtils.hasCoarseLocationPermission(activityRef.get())) {
            setSeamlessOn();
        } else {
            onPadsChanged();
        }
    }

    private void showLocationDialog() {
        // A new dialog is built only when none exists or the last one is no longer showing, so
        // repeated taps do not open duplicates.
        if (locationDialog == null || !locationDialog.isShowing()) {
            locationDialog = createContentDialog(null,
                    getString(R.string.location_setting_dialog_content),
                    new DialogOption(R.string.settings, this::openLocationSettings),
                    new DialogOption(R.string.cancel, AutoMusicPlayFragment::dismissUserPlaylistLimitDialog));
            locationDialog.show();
        }
    }

    private void openLocationSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
        dialog.dismiss();
    }

    private static void dismissUserPlaylistLimitDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public void onPadsChanged() {
        // Coarse location is requested (request code 5) only while PermissionUtils.storageGranted
        // is false; when that flag is true, this method does nothing.
        if (!PermissionUtils.storageGranted) {
            requestPermissionsWithFlag(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 5, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Scans the parallel permissions and grantResults arrays for coarse location and ignores
        // the request code. An empty result leaves coarseGranted false, so nothing is retried.
        boolean coarseGranted = false;
        for (int i = 0; i < grantResults.length; i++) {
            switch (permissions[i]) {
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        coarseGranted = true;
                    }
                    break;
            }
        }

        if (coarseGranted) {
            // Runs the whole chain again instead of calling setSeamlessOn, so Bluetooth and
            // location are checked once more before switching on.
            enableSeamlessPlayback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-syncs the radios from the preference each time the screen resumes; off is the default
        // when no value is stored.
        if (prefs.getBoolean("seamless_play.enabled", false)) {
            onRadioButton.setChecked(true);
            offRadioButton.setChecked(false);
        } else {
            onRadioButton.setChecked(false);
            offRadioButton.setChecked(true);
        }
    }
}
