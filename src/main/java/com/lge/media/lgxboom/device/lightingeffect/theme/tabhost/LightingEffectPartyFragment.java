/*
 * Party tab: builds its view from the party layout, runs a frame animation of partyImages, and
 * turns presses on that image into SPP messages to the connected device. On press the animation is
 * hidden and a dim view shown; release, cancel or outside restores them. The Bluetooth service is
 * read once when the view is created, and the touch handler keeps using that reference.
 */
package com.lge.media.lgxboom.device.lightingeffect.theme.tabhost;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.widget.LightingEffectAnimator;

public class LightingEffectPartyFragment extends FrameAnimationFragment {

    public static final String DEFAULT_TEXT = "";
    public static LightingEffectPartyFragment newInstance() {
        return new LightingEffectPartyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView6 = inflater.inflate(R.layout.fragment_lighting_effect_party, container, false);
        // Layer type 1 is View.LAYER_TYPE_SOFTWARE, applied to the whole root.
        AppUtils.setLayerType(rootView6, 1);
        View infoButton = rootView6.findViewById(R.id.touch_info_btn);
        AppUtils.setVisibilityCompat(infoButton, false);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTouchInfo(LightingEffectPartyFragment.this.description);
            }
        });
        // Registered on the tree so that the base class removeLayoutListener can detach it in
        // onDestroyView.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            }
        };
        rootView6.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                        rootView6.setContentDescription(getString(R.string.party) + ", " + getString(R.string.lighting_effect_party_text));
                        // Kept for the touch info dialog opened by the button above.
                        description = getString(R.string.lighting_effect_party_text);
        final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        ImageView imageView = (ImageView) rootView6.findViewById(R.id.img_anim);
        this.frameAnimator = new LightingEffectAnimator(imageView, 67);
        this.frameAnimator.setImageResIds(partyImages);
        this.frameAnimator.start();
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Action 0 is MotionEvent.ACTION_DOWN; returning true for it keeps the later
                // events of the same gesture coming to this listener.
                switch (event.getAction()) {
                    case 0:
                        // Without a connected device the press is still consumed, but nothing is
                        // sent and the views stay as they are.
                        if (!(btService == null || btService.getConnectedDevice() == null)) {
                            btService.sendSppData(btService.getConnectedDevice().getCodecType(), 73, 2, new byte[]{3, 1});
                            ((ImageView) rootView6.findViewById(R.id.img_anim)).setVisibility(8);
                            rootView6.findViewById(R.id.dim_view).setVisibility(0);
                        }
                        return true;
                    // 1, 3 and 4 are ACTION_UP, ACTION_CANCEL and ACTION_OUTSIDE, so a gesture
                    // ending any of these ways sends the second payload and swaps the dim view
                    // back for the animation.
                    case 1:
                    case 3:
                    case 4:
                        if (!(btService == null || btService.getConnectedDevice() == null)) {
                            btService.sendSppData(btService.getConnectedDevice().getCodecType(), 73, 2, new byte[]{3, 0});
                            rootView6.findViewById(R.id.dim_view).setVisibility(8);
                            ((ImageView) rootView6.findViewById(R.id.img_anim)).setVisibility(0);
                        }
                        return true;
                    // Other actions, such as ACTION_MOVE, are left unhandled.
                    default:
                        return false;
                }
            }
        });
        return rootView6;
    }

}
