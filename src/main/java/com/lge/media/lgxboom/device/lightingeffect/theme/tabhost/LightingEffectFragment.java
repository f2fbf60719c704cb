/*
 * Shared base for the lighting effect tabs: subclasses inflate into rootView6, may register
 * layoutListener on its tree, and set description, which the touch info dialog shows.
 * onDestroyView detaches that listener first and only then hands the tree to
 * AppUtils.recycleViewTree.
 */
package com.lge.media.lgxboom.device.lightingeffect.theme.tabhost;

import android.view.View;
import android.view.ViewTreeObserver;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.util.AppUtils;

public abstract class LightingEffectFragment extends BaseMusicFragment {
    protected ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    protected String description;

    protected View rootView6;

    /**
     * Default tab hook: only position -1 triggers onPadsChanged; subclasses override this to react
     * to other positions.
     */
    public void onTabSelected(int position) {
        if (position == -1) {
            onPadsChanged();
        }
    }

    public abstract void onPadsChanged();

    /**
     * Opened by the touch info button: the effect's help text in a dialog with an OK button.
     */
    protected void showTouchInfo(String text) {
        // No dialog is built once the activity reference is missing or cleared.
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        createContentDialog(null, text, new DialogOption(R.string.ok, null), null).show();
    }

    protected void removeLayoutListener() {
        if (this.rootView6 != null) {
            this.rootView6.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeLayoutListener();
        if (this.rootView6 != null) {
            AppUtils.recycleViewTree(this.rootView6);
        }
    }
}
