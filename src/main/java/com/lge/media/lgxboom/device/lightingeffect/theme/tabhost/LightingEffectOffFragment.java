/*
 * Off tab: inflates a static layout into rootView6, so the base cleanup in onDestroyView applies,
 * and has nothing to refresh when the pads change.
 */
package com.lge.media.lgxboom.device.lightingeffect.theme.tabhost;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.lgxboom.R;

public class LightingEffectOffFragment extends LightingEffectFragment {

    public static final String DEFAULT_TEXT = "";

    public static LightingEffectOffFragment newInstance() {
        return new LightingEffectOffFragment();
    }

    /**
     * Empty, since the off layout holds no device state to refresh.
     */
    @Override
    public void onPadsChanged() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView6 = inflater.inflate(R.layout.fragment_lighting_effect_off, container, false);
        return rootView6;
    }

}
