/*
 * Connects the lighting theme screen to the Bluetooth controller service. It builds a fixed
 * catalogue of themes, keeps in selectedItems those the connected device reports, and hands that
 * list to the adapter. The current theme is never stored locally; isSelected and getCurrentEffect
 * read it from the device's group id each time they run. Selecting a theme sends a command to the
 * device, and incoming messages push the current effect and beat state to the view. Device calls
 * are guarded by isServiceReady, so with no service or no connected device the methods do nothing
 * or return false or null.
 */
package com.lge.media.lgxboom.device.lightingeffect.theme;

import android.os.Message;

import io.reactivex.disposables.CompositeDisposable;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.lightingeffect.theme.tabhost.CityGlowFragment;
import com.lge.media.lgxboom.device.lightingeffect.theme.tabhost.FireworkFragment;
import com.lge.media.lgxboom.device.lightingeffect.theme.tabhost.ForestFragment;
import com.lge.media.lgxboom.device.lightingeffect.theme.tabhost.JellybeanEffectFragment;
import com.lge.media.lgxboom.device.lightingeffect.theme.tabhost.LightingEffectFragment;
import com.lge.media.lgxboom.device.lightingeffect.theme.tabhost.LightingEffectOffFragment;
import com.lge.media.lgxboom.device.lightingeffect.theme.tabhost.LightingEffectPartyFragment;
import com.lge.media.lgxboom.device.lightingeffect.theme.tabhost.LightingEffectRhythmFragment;
import com.lge.media.lgxboom.device.lightingeffect.theme.tabhost.LightingEffectTouchFragment;
import com.lge.media.lgxboom.device.lightingeffect.theme.tabhost.LightingEffectWaterFragment;
import com.lge.media.lgxboom.device.lightingeffect.theme.tabhost.MyStyleEffectFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThemePresenterImpl implements ThemeContract.ThemePresenter {

    private ThemeContract.ThemeView view;
    private CompositeDisposable effectRunner;
    private BTControllerService btService;
    /**
     * Catalogue of every theme this screen knows, matched by themeId. Each presenter builds its
     * own fragment instances, and the wrapper rejects later changes.
     */
    public final List<ThemeItem> themes = Collections.unmodifiableList(new ArrayList<ThemeItem>() {{
        add(new ThemeItem(0,
                R.string.off_no_trans, R.drawable.bt_lighting_ic_theme_off,
                LightingEffectOffFragment.newInstance()));
        add(new ThemeItem(16,
                R.string.party, R.drawable.bt_lighting_ic_theme_party,
                LightingEffectPartyFragment.newInstance()));
        add(new ThemeItem(17,
                R.string.firework, R.drawable.bt_lighting_ic_theme_firework,
                FireworkFragment.newInstance()));
        add(new ThemeItem(18,
                R.string.space, R.drawable.bt_lighting_ic_theme_space,
                LightingEffectTouchFragment.newInstance()));
        add(new ThemeItem(19,
                R.string.water, R.drawable.bt_lighting_ic_theme_water,
                LightingEffectWaterFragment.newInstance()));
        add(new ThemeItem(20,
                R.string.forest, R.drawable.bt_lighting_ic_theme_forest,
                ForestFragment.newInstance()));
        add(new ThemeItem(21,
                R.string.cityglow, R.drawable.bt_lighting_ic_theme_cityglow,
                CityGlowFragment.newInstance()));
        add(new ThemeItem(22,
                R.string.rhythm, R.drawable.bt_lighting_ic_theme_rhythm,
                LightingEffectRhythmFragment.newInstance()));
        add(new ThemeItem(23,
                R.string.my_style, R.drawable.bt_lighting_ic_theme_mystyle,
                MyStyleEffectFragment.newInstance()));
        add(new ThemeItem(26,
                R.string.jellybean, R.drawable.bt_lighting_ic_theme_jellybean,
                JellybeanEffectFragment.newInstance()));
    }});
    /**
     * The device-reported subset of themes, in the device's order; getItems gives out this same
     * list.
     */
    private List<ThemeItem> selectedItems = new ArrayList<>();

    ThemePresenterImpl(ThemeContract.ThemeView view) {
        effectRunner = new CompositeDisposable();
        this.view = view;
        this.btService = LgxBoomBaseActivity.getBluetoothService();

        // With no service or connected device at construction, the list stays empty and is not
        // filled later.
        if (isServiceReady()) {
            if (btService.getConnectedDevice().getLightingSelectionCount() > 0) {
                // keep only the themes the connected device reports
                for (int idx = 0; idx < btService.getConnectedDevice().getLightingSelectionCount(); idx++) {
                    // Example: if the device reports ids 17 and 99, the key for 17 matches the
                    // Firework entry through ThemeItem.equals and is kept, while 99 has no
                    // catalogue entry and is dropped.
                    ThemeItem temp = new ThemeItem(btService.getConnectedDevice().getSelectedLedPattern(idx).id);
                    if (themes.indexOf(temp) != -1) {
                        selectedItems.add(themes.get(themes.indexOf(temp)));
                    }
                }
            }
        }
    }

    private boolean isServiceReady() {
        return btService != null && btService.getConnectedDevice() != null;
    }

    @Override
    public void release() {
        effectRunner.dispose();
    }

    @Override
    public void handleMessage(Message msg) {
        // Nothing is sent to the view when the device's group id matches no entry in
        // selectedItems.
        final LightingEffectFragment effect = getCurrentEffect();
        if (effect != null) {
            int remainingTime = -1;
            // arg1 == 2 carries the remaining time in arg2
            if (msg.arg1 == 2) {
                remainingTime = msg.arg2;
            }
            view.onEffectSelected(effect, remainingTime);

            if (isBeatSupported()) {
                view.onBeatStateChanged(isServiceReady() && btService.isFlashSyncEnabled());
            }
        }
    }

    @Override
    public boolean isSelected(int themeId) {
        // Selection is read from the device on each call, so it follows what the device reports,
        // not what was last tapped.
        return isServiceReady() && btService.getConnectedDevice().getGroupId() == themeId;
    }

    @Override
    public List<ThemeItem> getItems() {
        return selectedItems;
    }

    @Override
    public void selectTheme(int themeId) {
        if (isServiceReady()) {
            // Two-byte payload with 0 first and the theme id second; the cast keeps only the low 8
            // bits, which is enough for every id in the catalogue.
            byte[] args = {0, (byte) themeId};
            // Local state is not changed here; isSelected and getCurrentEffect show the new theme
            // only after the device's group id changes.
            btService.sendSppData(btService.getConnectedDevice().getCodecType(),
                    73,
                    args.length, args);
        }
    }

    @Override
    public LightingEffectFragment getCurrentEffect() {
        if (isServiceReady()) {
            for (ThemeItem item : selectedItems) {
                if (item.themeId == btService.getConnectedDevice().getGroupId()) {
                    return item.effect;
                }
            }
        }
        return null;
    }

    @Override
    public void startEffect() {
        if (isServiceReady()) {
            btService.turnOnFlash();
        }
    }

    @Override
    public void stopEffect() {
        if (isServiceReady()) {
            btService.closeCamera();
        }
    }

    @Override
    public boolean isBeatSupported() {
        // Beat needs the device's slot group flag 52 and the service to report a flash camera.
        return isServiceReady() &&
                btService.getConnectedDevice().isSlotGroupFlagSet(52) &&
                btService.hasFlashCamera();
    }

    @Override
    public void toggleBeat() {
        if (isServiceReady()) {
            // The state is read back after it is set, so the view gets whatever the service now
            // reports.
            btService.setFlashSyncEnabled(!btService.isFlashSyncEnabled());
            view.onBeatStateChanged(btService.isFlashSyncEnabled());
        }
    }

    @Override
    public boolean isBeatEnabled() {
        return isServiceReady() && btService.isFlashSyncEnabled();
    }
}
