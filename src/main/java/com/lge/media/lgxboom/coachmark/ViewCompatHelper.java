/*
 * Wraps a platform version check so a caller can turn on fitsSystemWindows for a view only on
 * ICE_CREAM_SANDWICH or later. On older releases applyFitsSystemWindows leaves the view untouched.
 */
package com.lge.media.lgxboom.coachmark;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/**
 * View compat
 * <p/>
 */
public class ViewCompatHelper {

    /**
     * verifies if current api >= apiLevel
     *
     * @param apiLevel API level used in condition
     * @return true if current API >= apiLevel
     */
    private boolean isApiLevelAtLeast(int apiLevel) {
        // Compares the running device's SDK_INT with the given level, so an equal level counts as
        // supported.
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    //region FitsSystemWindow

    /**
     * Apply fitsSystemWindows on ViewCompat
     *
     * @param view the view that needs fitsSystemWindows to be applied to
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void applyFitsSystemWindows(final View view) {
        if (isApiLevelAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            view.setFitsSystemWindows(true);
        }
    }
    //endregion
}
