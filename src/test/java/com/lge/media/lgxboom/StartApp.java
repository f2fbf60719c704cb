package com.lge.media.lgxboom;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.musiclibrary.SongFiles;
import com.lge.media.lgxboom.setup.SetupWelcomeActivity;
import com.lge.media.lgxboom.standin.MediaStoreStandIn;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README, "Start"): starts the app as Android does, under Robolectric,
 * prints the texts on the screen it shows and writes a screenshot to target/start.png.
 * {@code -Dstart.saved=true} (or the argument {@code saved}) starts it with a speaker saved,
 * else it is the first run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SpeakerSocketShadow.class)
public class StartApp {

    /**
     * Runs outside a test runner; JUnitCore hands the class to its own RobolectricTestRunner, so
     * the Android environment exists only inside the test method.
     */
    public static void main(String[] args) {
        for (String arg : args) {
            // The property is set before the run, where Boolean.getBoolean reads it.
            if (arg.equals("saved"))
                System.setProperty("start.saved", "true");
        }
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // Exit code 0 only if the test passed, so a script can check the start.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only when the property's text is "true", ignoring case; unset
        // means a first run.
        boolean saved = Boolean.getBoolean("start.saved");
        // Launch.speaker must come before Launch.main, and it turns Bluetooth on in both runs.
        StandInSpeaker speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        // Paired with its A2DP link up and saved with the terms accepted, the app starts straight
        // at home and connects; otherwise the terms are not yet accepted and it shows the welcome
        // screen.
        if (saved) {
            Launch.paired(speaker);
            Launch.saved(speaker);
        }
        // the phone's music: a few made-up songs in the media store stand-in
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        File music = new File("target/start-music");
        media.addFile(SongFiles.mp3(music, "Music/Rock", "01", "Anthem", "Blue Lake", "Northern Lights", "Rock", 1, 2));
        media.addFile(SongFiles.mp3(music, "Music/Rock", "02", "Beacon", "Blue Lake", "Northern Lights", "Rock", 2, 3));
        media.addFile(SongFiles.mp3(music, "Music/Jazz", "01", "Cellar Door", "Coral Trio", "Late Set", "Jazz", 1, 2));
        media.addFile(SongFiles.mp3(music, "Download", "dune", "Dune", "Amber Fields", "Sand", null, 1, 2));
        MainActivity main = Launch.main();
        Activity shown;
        if (saved) {
            shown = main;
            // Launch.waitFor fails after 20 seconds of real time if the name never shows.
            Launch.waitFor("the speaker on the home screen", () -> Launch.texts(main.getWindow().getDecorView()).contains("LG PARTY-9"));
        } else {
            shown = Launch.next(main, SetupWelcomeActivity.class);
        }

        View screen = shown.getWindow().getDecorView();
        System.out.println("---- " + shown.getClass().getSimpleName() + " ----");
        System.out.print(Launch.texts(screen));
        System.out.println("----");

        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws when either
        // side is 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
