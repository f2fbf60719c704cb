/*
 * Builds the City Glow lighting screen from eight animated GIF colour buttons, each tagged with an
 * index into the connected device's theme list. onCreateView fills the buttons list and rewinds
 * every GIF. It then shows only as many buttons as the device reports theme entries and gives each
 * visible one a touch listener. A press sends a three-byte command carrying the chosen theme
 * item's id with an on flag and sets that button's GIF repeating. Release, cancel or an outside
 * touch sends the same command with an off flag and sets the GIF to a single loop.
 */
package com.lge.media.lgxboom.device.lightingeffect.theme.tabhost;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageButton;
import pl.droidsonroids.gif.GifImageView;

public class CityGlowFragment extends LightingEffectFragment {
    public static final String EMPTY = "";
    /**
     * Filled in onCreateView in tag order 0 to 7, so a button's list index equals its tag; that
     * index is compared with the device's theme list count.
     */
    protected List<GifImageButton> buttons = new ArrayList<>();

    public static CityGlowFragment newInstance() {
        return new CityGlowFragment();
    }

    /**
     * Called on a press: a loop count of 0 makes the GIF repeat without end, and reset() starts it
     * again from its first frame. The button's drawable is expected to be a GifDrawable.
     */
    private void playGif(final GifImageButton gifButton) {
        if (gifButton == null) {
            return;
        }

        final GifDrawable gifDrawable = (GifDrawable) gifButton.getDrawable();
        gifDrawable.setLoopCount(0);
        gifDrawable.reset();
    }

    /**
     * Called on release: a loop count of 1 ends the endless repeat set by playGif. A null drawable
     * is left alone.
     */
    private void releaseGif(final GifImageButton gifButton) {
        if (gifButton == null) {
            return;
        }

        final GifDrawable gifDrawable = (GifDrawable) gifButton.getDrawable();
        if (gifDrawable != null) {
            gifDrawable.setLoopCount(1);
        }
    }

    /**
     * Stops each button's GIF and rewinds it to frame 0, so no colour looks animated until it is
     * pressed. A null or empty list does nothing.
     */
    private void resetAllGifs() {
        if (buttons != null && buttons.size() > 0) {
            for (GifImageButton button : buttons) {
                GifDrawable gifDrawable = (GifDrawable) button.getDrawable();
                if (gifDrawable != null) {
                    gifDrawable.stop();
                    gifDrawable.seekTo(0);
                }
            }
        }
    }

    /**
     * Does nothing, because the buttons read the device's theme list when they are built and again
     * on each touch.
     */
    @Override
    public void onPadsChanged() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView6 = inflater.inflate(R.layout.fragment_lighting_effect_cityglow, container, false);
        rootView6.setContentDescription(getString(R.string.cityglow) + ", " + getString(R.string.lighting_effect_cityglow_text));

        AppUtils.setLayerType(rootView6, View.LAYER_TYPE_SOFTWARE);
        description = getString(R.string.lighting_effect_cityglow_text);
        GifImageView bg = rootView6.findViewById(R.id.img_anim);
        // The background GIF is held stopped on its first frame.
        GifDrawable gifDrawable = (GifDrawable) bg.getDrawable();
        if (gifDrawable != null) {
            gifDrawable.stop();
            gifDrawable.seekTo(0);
        }

        // Cleared first because the list is a field that outlives the view. Without this, a
        // recreated view would append a second set of eight buttons, and indices 0 to 7 would
        // point at the old views.
        buttons.clear();

        GifImageButton btn_cityglow_1 = rootView6.findViewById(R.id.lighting_cityglow_ani_03);
        btn_cityglow_1.setContentDescription(getString(R.string.label_lighting_effect_cityglow_color_1));
        // Tags follow the colour labels 1 to 8, not the view ids, so this first button (ani_03) is
        // tag 0. The tag is the theme list index used on touch.
        btn_cityglow_1.setTag(Integer.valueOf(0));
        buttons.add(btn_cityglow_1);

        GifImageButton btn_cityglow_2 = rootView6.findViewById(R.id.lighting_cityglow_ani_02);
        btn_cityglow_2.setContentDescription(getString(R.string.label_lighting_effect_cityglow_color_2));
        btn_cityglow_2.setTag(Integer.valueOf(1));
        buttons.add(btn_cityglow_2);

        GifImageButton btn_cityglow_3 = rootView6.findViewById(R.id.lighting_cityglow_ani_04);
        btn_cityglow_3.setContentDescription(getString(R.string.label_lighting_effect_cityglow_color_3));
        btn_cityglow_3.setTag(Integer.valueOf(2));
        buttons.add(btn_cityglow_3);

        GifImageButton btn_cityglow_4 = rootView6.findViewById(R.id.lighting_cityglow_ani_05);
        btn_cityglow_4.setContentDescription(getString(R.string.label_lighting_effect_cityglow_color_4));
        btn_cityglow_4.setTag(Integer.valueOf(3));
        buttons.add(btn_cityglow_4);

        GifImageButton btn_cityglow_5 = rootView6.findViewById(R.id.lighting_cityglow_ani_01);
        btn_cityglow_5.setContentDescription(getString(R.string.label_lighting_effect_cityglow_color_5));
        btn_cityglow_5.setTag(Integer.valueOf(4));
        buttons.add(btn_cityglow_5);

        GifImageButton btn_cityglow_6 = rootView6.findViewById(R.id.lighting_cityglow_ani_07);
        btn_cityglow_6.setContentDescription(getString(R.string.label_lighting_effect_cityglow_color_6));
        btn_cityglow_6.setTag(Integer.valueOf(5));
        buttons.add(btn_cityglow_6);

        GifImageButton btn_cityglow_7 = rootView6.findViewById(R.id.lighting_cityglow_ani_08);
        btn_cityglow_7.setContentDescription(getString(R.string.label_lighting_effect_cityglow_color_7));
        btn_cityglow_7.setTag(Integer.valueOf(6));
        buttons.add(btn_cityglow_7);

        GifImageButton btn_cityglow_8 = rootView6.findViewById(R.id.lighting_cityglow_ani_06);
        btn_cityglow_8.setContentDescription(getString(R.string.label_lighting_effect_cityglow_color_8));
        btn_cityglow_8.setTag(Integer.valueOf(7));
        buttons.add(btn_cityglow_8);

        // Runs only after all eight buttons are in the list, so every one of them is rewound.
        resetAllGifs();

        // Only the colours supported by the connected device are shown and made touchable
        for (int i = 0; i < buttons.size(); i++) {
            // With no service or no connected device, a button is skipped: it keeps its layout
            // visibility and gets no touch listener.
            final BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
            if (service == null || service.getConnectedDevice() == null) {
                continue;
            }

            // Example: a device reporting 5 theme entries shows tags 0 to 4 and hides tags 5 to 7.
            // INVISIBLE keeps their space in the layout.
            if (i >= service.getConnectedDevice().getThemeListCount()) {
                buttons.get(i).setVisibility(View.INVISIBLE);
            } else {
                buttons.get(i).setVisibility(View.VISIBLE);
                buttons.get(i).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        final BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                        int action = event.getAction();
                        // Rechecked on every event, since the connection or the theme list can
                        // change after the view was built. The tag must still index an existing,
                        // non-null item.
                        if (service != null
                                && service.getConnectedDevice() != null
                                && ((Integer) view.getTag()).intValue() < service.getConnectedDevice().getThemeListCount()
                                && service.getConnectedDevice().getThemeListItem(((Integer) view.getTag()).intValue()) != null) {
                            // Command body: byte 0 is 3, byte 1 is 1 on press and 0 on release,
                            // and byte 2 is the theme item's id narrowed to a byte. Its length
                            // matches the 3 passed to sendSppData.
                            byte[] header = new byte[3];

                            switch (action) {
                                case MotionEvent.ACTION_DOWN:
                                    view.setPressed(true);
                                    header[0] = (byte) 3;
                                    header[1] = (byte) 1;
                                    header[2] = (byte) service.getConnectedDevice().getThemeListItem(((Integer) view.getTag()).intValue()).id;
                                    // Sent with the device's codec type under command 73, and then
                                    // the GIF starts repeating. Returning true from ACTION_DOWN
                                    // keeps the rest of the gesture coming to this listener.
                                    service.sendSppData(service.getConnectedDevice().getCodecType(), 73, 3, header);

                                    if (view instanceof GifImageButton) {
                                        playGif((GifImageButton) view);
                                    }
                                    return true;

                                // Cancel, up and outside all end the press the same way, so an
                                // interrupted gesture still sends the off command as long as the
                                // checks above pass.
                                case MotionEvent.ACTION_CANCEL:
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_OUTSIDE:
                                    view.setPressed(false);
                                    header[0] = (byte) 3;
                                    header[1] = (byte) 0;
                                    header[2] = (byte) service.getConnectedDevice().getThemeListItem(((Integer) view.getTag()).intValue()).id;

                                    service.sendSppData(service.getConnectedDevice().getCodecType(), 73, 3, header);

                                    if (view instanceof GifImageButton) {
                                        releaseGif((GifImageButton) view);
                                    }
                                    return true;
                            }
                        }
                        // Reached for other actions such as moves, and whenever a check fails,
                        // which leaves the event to the view's own handling.
                        return false;
                    }
                });
            }
        }

        View touch_info_btn = rootView6.findViewById(R.id.touch_info_btn);
        // The info button is hidden but still gets a listener that shows the City Glow description
        // set above.
        AppUtils.setVisibilityCompat(touch_info_btn, false);
        touch_info_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTouchInfo(description);
            }
        });
        // An empty global layout listener, stored in the inherited layoutListener field and
        // registered on the root view.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            }
        };
        rootView6.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return rootView6;
    }

}
