/*
 * Shows the auto music play distance help layout and sets the action bar title to the help title
 * string while its view is created.
 */
package com.lge.media.lgxboom.settings.automusicplaydistance.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.R;

public class AutoMusicPlayDistanceHelpFragment extends BaseMusicFragment {
    public static AutoMusicPlayDistanceHelpFragment newInstance() {
        AutoMusicPlayDistanceHelpFragment localAutomusicplayhelpfragment = new AutoMusicPlayDistanceHelpFragment();
        return localAutomusicplayhelpfragment;
    }


    /**
     * Reads the title from the host activity's resources, so the fragment must be attached;
     * getActivity() returns null otherwise.
     */
    private String onPadsChanged() {
        String localString = getActivity().getResources().getString(R.string.auto_music_play_distance_set_help_title);
        return localString;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View localView = inflater.inflate(R.layout.fragment_automusicplay_distance_help, container, false);
        setActionBarTitle(onPadsChanged());
        return localView;
    }
}
