/*
 * Declares the view and presenter roles for the lighting theme screen: the presenter owns theme
 * data, selection and beat (flash sync) control, and reports back through the view's two
 * callbacks.
 */
package com.lge.media.lgxboom.device.lightingeffect.theme;

import android.os.Message;

import com.lge.media.lgxboom.device.lightingeffect.theme.tabhost.LightingEffectFragment;

import java.util.List;

public interface ThemeContract {

    interface ThemeView {
        /**
         * remainingTime is -1 when the presenter has none to report.
         */
        void onEffectSelected(LightingEffectFragment effect, int remainingTime);

        void onBeatStateChanged(final boolean enabled);
    }

    interface ThemePresenter {
        void release();

        void handleMessage(Message msg);

        boolean isSelected(int themeId);

        List<ThemeItem> getItems();

        void selectTheme(int themeId);

        LightingEffectFragment getCurrentEffect();

        void startEffect();

        void stopEffect();

        boolean isBeatSupported();

        void toggleBeat();

        boolean isBeatEnabled();
    }
}
