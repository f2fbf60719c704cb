/*
 * Gives the whole process one answer to whether an app screen is in the foreground. On API 14 and
 * later, onCreate registers a ResumedActivityTracker that counts resumed LgxBoomBaseActivity
 * instances, and isForeground asks it. On older versions isForeground reads activeCount instead,
 * which changes only through incrementActivityCount and decrementActivityCount.
 */
package com.lge.media.lgxboom;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.lge.media.lgxboom.util.PermissionUtils;

public class MediaApplication extends Application {

    private static ResumedActivityTracker activityTracker;
    /**
     * Used only below API 14; the increment and decrement methods do nothing on newer versions, so
     * the counter stays 0 there.
     */
    private static int activeCount;

    public static boolean isForeground() {
    	if (PermissionUtils.storageGranted)
			return true;

        if (Build.VERSION.SDK_INT >= 14) {
            // activityTracker is assigned in onCreate, so this path depends on onCreate having run
            // first.
            return activityTracker.hasResumedActivity();
        } else {
            return activeCount > 0;
        }
    }

    public static void incrementActivityCount() {
        if (Build.VERSION.SDK_INT < 14) {
            activeCount += 1;
        }
    }

    public static void decrementActivityCount() {
        if (Build.VERSION.SDK_INT < 14) {
            activeCount -= 1;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= 14) {
            activityTracker = new ResumedActivityTracker();
            registerActivityLifecycleCallbacks(activityTracker);
        }
    }

    @Override
    public void onTerminate() {
        if (Build.VERSION.SDK_INT >= 14) {
            unregisterActivityLifecycleCallbacks(activityTracker);
        }
        super.onTerminate();
    }

    /**
     * Android pauses the old activity before resuming the next one, so during a switch between two
     * screens the count briefly drops to 0.
     */
    @TargetApi(14)
    public class ResumedActivityTracker implements ActivityLifecycleCallbacks {
        private int resumedCount = 0;

        public boolean hasResumedActivity() {
            return resumedCount > 0;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Only LgxBoomBaseActivity subclasses are counted, so other activities never make the
            // tracker report a resumed activity.
            if (activity instanceof LgxBoomBaseActivity) {
                resumedCount++;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        	if (activity instanceof LgxBoomBaseActivity) {
                resumedCount--;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
