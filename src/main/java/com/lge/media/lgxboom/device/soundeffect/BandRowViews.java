/*
 * Holds the four views of one equalizer band row, a container, a seek bar and title and value
 * labels, fixed at construction; the getters expose all but the container.
 */
package com.lge.media.lgxboom.device.soundeffect;

import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class BandRowViews {
    private final LinearLayout layout;
    private final SeekBar seekBar;
    private final TextView titleText;
    private final TextView valueText;

    /**
     * Stores the references exactly as passed; no view is created or looked up here.
     */
    public BandRowViews(LinearLayout layout, SeekBar seekBar, TextView titleText, TextView valueText) {
        this.layout = layout;
        this.seekBar = seekBar;
        this.titleText = titleText;
        this.valueText = valueText;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public TextView getTitleText() {
        return titleText;
    }

    public TextView getValueText() {
        return valueText;
    }
}
