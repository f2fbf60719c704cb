package com.lge.media.lgxboom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.playback.PlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app as Android does under Robolectric: the services the screens bind are created
 * and their binders handed to bindService, then the launcher is built.
 */
public final class Launch {
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    private Launch() {
    }

    /** Creates the two bound services and hands their real binders to bindService. */
    public static void services() {
        controllers.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.RECORD_AUDIO",
                "android.permission.CAMERA");
        Intent playback = new Intent(app, PlaybackService.class);
        PlaybackService ps = Robolectric.buildService(PlaybackService.class, playback).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(playback, playback.getComponent(), ps.onBind(playback));
        Intent controller = new Intent(app, BTControllerService.class);
        BTControllerService bs = Robolectric.buildService(BTControllerService.class, controller).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(controller, controller.getComponent(), bs.onBind(controller));
    }

    /** The launcher intent, as the home screen sends it. */
    public static MainActivity main() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return start(MainActivity.class, intent);
    }

    /** Builds the next activity that {@code from} started, of the class expected. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(type.getName())));
        if (intent == null)
            return null;
        ActivityController<? extends Activity> under = controllers.get(from);
        if (under != null && !from.isFinishing())
            under.pause();
        T activity = start(type, intent);
        if (under != null && !from.isFinishing())
            under.stop();
        idle();
        return activity;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }



    /** Hands the result of the finished {@code child} back to the activity that started it. */
    public static void result(Activity child, Activity parent) {
        controllers.get(child).pause().stop().destroy();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
        if (!parent.isFinishing()) {
            controllers.get(parent).restart().start().resume();
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown text views, in tree order, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), out);
        }
    }
}
