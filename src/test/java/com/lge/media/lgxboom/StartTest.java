package com.lge.media.lgxboom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.lge.media.lgxboom.home.connecthelp.ConnectHelpRootActivity;
import com.lge.media.lgxboom.home.firsthome.FirstHomeActivity;
import com.lge.media.lgxboom.setup.SetupWelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Launch.services();
    }

    @Test
    public void firstRunShowsTermsAndAcceptingGoesOnToFirstHome() {
        MainActivity main = Launch.main();
        SetupWelcomeActivity terms = Launch.next(main, SetupWelcomeActivity.class);
        assertNotNull(terms);
        System.out.println(Launch.texts(terms.getWindow().getDecorView()));
        terms.findViewById(android.R.id.button1).performClick();
        Launch.idle();
        assertTrue(terms.isFinishing());
        SharedPreferences prefs = main.getSharedPreferences("shared_prefs", 0);
        assertTrue(prefs.getBoolean("terms_of_use", false));
        assertTrue(prefs.getBoolean("tutorial_home_on_off", false));
        Launch.result(terms, main);
        assertFalse(main.isFinishing());
        FirstHomeActivity first = Launch.next(main, FirstHomeActivity.class);
        assertNotNull(first);
        System.out.println(Launch.texts(first.getWindow().getDecorView()));
    }

    @Test
    public void leavingTermsEndsTheApp() {
        MainActivity main = Launch.main();
        SetupWelcomeActivity terms = Launch.next(main, SetupWelcomeActivity.class);
        terms.onBackPressed();
        assertTrue(terms.isFinishing());
        Launch.result(terms, main);
        assertTrue(main.isFinishing());
    }
}
