/*
 * Shows the static connect-help intro layout and sets the action bar title to
 * R.string.connect_help_title, which onPadsChanged fetches. ConnectHelpActivity creates it through
 * newInstance and registers it under TAG when the extra value is 0.
 */
package com.lge.media.lgxboom.home.connecthelp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.R;

public class ConnectHelpIntroFragment extends BaseMusicFragment {
    public static String TAG = "a";


    public static ConnectHelpIntroFragment newInstance() {
        return new ConnectHelpIntroFragment();
    }

    private String onPadsChanged() {
        return getString(R.string.connect_help_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_first_home_connect_help, container, false);
        setActionBarTitle(onPadsChanged());
        return view;
    }
}
