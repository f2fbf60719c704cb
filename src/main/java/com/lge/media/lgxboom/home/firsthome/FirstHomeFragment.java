/*
 * Builds the welcome screen with two buttons that start other screens through the hosting
 * activity, so their results arrive in that activity's onActivityResult rather than in this
 * fragment.
 */
package com.lge.media.lgxboom.home.firsthome;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.home.connecthelp.ConnectHelpRootActivity;

public class FirstHomeFragment extends BaseMusicFragment {

    private View rootView;
    private View btnConnect;
    private View btnConnectHelp;

    public static FirstHomeFragment newInstance() {
        return new FirstHomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_first_home, container, false);

        // Listeners are attached only when inflation produced a view.
        if (rootView != null) {
            btnConnect = rootView.findViewById(R.id.first_home_connect_btn);
            btnConnectHelp = rootView.findViewById(R.id.first_home_connect_help_btn);
            btnConnect.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the system Bluetooth settings with request code 29, which
                    // FirstHomeActivity passes on to its superclass.
                    activityRef.get().startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 29);
                }
            });

            btnConnectHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request code 32 makes FirstHomeActivity finish on return if a device is
                    // connected by then.
                    activityRef.get().startActivityForResult(new Intent(activityRef.get(), ConnectHelpRootActivity.class), 32);
                }
            });
        }

        return rootView;
    }

}
