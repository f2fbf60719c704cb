/*
 * Drives the app through its start paths as a user would, each test from a fresh launch: the
 * first-run terms, first home without a saved speaker, connection help finding and linking the
 * speaker, the home screen with a connected speaker and the screens its buttons, menu and drawer
 * open, and an NFC tap connecting in the foreground and from the background. Each test arranges
 * the speaker and stored preferences before Launch.main, moves between screens with Launch.next
 * and Launch.result, and waits on the speaker link's real-time threads with Launch.waitFor. The
 * After method ends the app so that Launch's static state does not carry into the next test.
 */
package com.lge.media.lgxboom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.bluetooth.controller.ProductModel;
import com.lge.media.lgxboom.coachmark.CoachMarkOverlay;
import com.lge.media.lgxboom.device.karaoke.DeviceKaraokeActivity;
import com.lge.media.lgxboom.device.soundeffect.DeviceSoundEffectActivity;
import com.lge.media.lgxboom.home.connecthelp.ConnectHelpActivity;
import com.lge.media.lgxboom.home.connecthelp.ConnectHelpRootActivity;
import com.lge.media.lgxboom.home.firsthome.FirstHomeActivity;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivity;
import com.lge.media.lgxboom.playlists.PlaylistsTabHostActivity;
import com.lge.media.lgxboom.setup.SetupWelcomeActivity;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class StartTest {
    /**
     * Both tests and helpers use these; ADDRESS is also what tap writes into the tag and what
     * Launch.connected compares with the saved address.
     */
    private static final String NAME = "LG PARTY-9";
    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    /**
     * Launch holds its screens, services and A2DP proxy in static fields, so without this end the
     * next test would start with them still there.
     */
    @After
    public void endApp() {
        Launch.end();
    }

    @Test
    public void firstRunShowsTermsAndAcceptingGoesOnToFirstHome() {
        MainActivity main = Launch.main();
        SetupWelcomeActivity terms = Launch.next(main, SetupWelcomeActivity.class);
        assertNotNull(terms);
        assertTrue(Launch.texts(terms.getWindow().getDecorView()).contains("Terms of use"));
        // Accepting the terms both finishes the screen and writes the tour flag, as the next
        // checks show.
        terms.findViewById(android.R.id.button1).performClick();
        Launch.idle();
        assertTrue(terms.isFinishing());
        SharedPreferences prefs = main.getSharedPreferences("shared_prefs", 0);
        assertTrue(prefs.getBoolean("terms_of_use", false));
        assertTrue(prefs.getBoolean("tutorial_home_on_off", false));
        // Returning the result with main still open makes main go on to first home rather than
        // finish.
        Launch.result(terms, main);
        assertFalse(main.isFinishing());
        assertNotNull(Launch.next(main, FirstHomeActivity.class));
    }

    @Test
    public void noSavedSpeakerShowsFirstHomeWithBluetoothSettingsAndConnectHelp() {
        // Written before Launch.main so the app skips the terms screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("shared_prefs", 0).edit()
                .putBoolean("terms_of_use", true).commit();
        MainActivity main = Launch.main();
        FirstHomeActivity first = Launch.next(main, FirstHomeActivity.class);
        assertTrue(Launch.texts(first.getWindow().getDecorView()).contains("Connection help"));
        first.findViewById(R.id.first_home_connect_btn).performClick();
        // The system's Bluetooth settings are not one of the app's screens, so the intent is read
        // straight from the shadow instead of built with Launch.next; reading it also takes it off
        // the queue Launch.next searches.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(first).getNextStartedActivity().getAction());
        first.findViewById(R.id.first_home_connect_help_btn).performClick();
        assertNotNull(Launch.next(first, ConnectHelpRootActivity.class));
        first.onBackPressed();
        first.onBackPressed();
        assertTrue(first.isFinishing());
        // Handing back a finished first home makes main finish too, so leaving it ends the app.
        Launch.result(first, main);
        assertTrue(main.isFinishing());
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

    @Test
    public void connectHelpFindsTheSpeakerConnectsItAndHomeStartsItsTour() {
        Application app = RuntimeEnvironment.getApplication();
        StandInSpeaker speaker = Launch.speaker(NAME, ADDRESS);
        app.getSharedPreferences("shared_prefs", 0).edit().putBoolean("terms_of_use", true).commit();
        // Location is turned on before the app starts, through the GPS provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = Launch.main();
        FirstHomeActivity first = Launch.next(main, FirstHomeActivity.class);
        first.findViewById(R.id.first_home_connect_help_btn).performClick();
        ConnectHelpRootActivity root = Launch.next(first, ConnectHelpRootActivity.class);
        root.findViewById(R.id.connect_trouble_shooting_layout).performClick();
        ConnectHelpActivity help = Launch.next(root, ConnectHelpActivity.class);

        // The Bluetooth stack reports what the discovery finds: a phone and the speaker.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The help screen starts discovery by itself; the test then plays the broadcasts the
        // Bluetooth stack would send.
        assertTrue(adapter.isDiscovering());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(phone).setName("Pixel 8");
        // Both devices are reported, but the list keeps only the speaker, as the count of 1 below
        // checks.
        for (BluetoothDevice found : new BluetoothDevice[]{phone, adapter.getRemoteDevice(ADDRESS)})
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        Launch.idle();
        ListView list = help.findViewById(R.id.listview_pairing_search_result);
        assertEquals(1, list.getCount());
        assertEquals(NAME, ((ProductModel) list.getItemAtPosition(0)).getName());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The link and handshake run on their own threads, so the test polls with the main looper
        // running rather than idling once.
        Launch.waitFor("the speaker connected", Launch::connected);
        assertTrue(speaker.isLinked());
        help.onBackPressed();
        help.onBackPressed();
        // Results are handed back child by child, each parent finishing in turn, until main is
        // left in front and starts its tour.
        Launch.result(help, root);
        assertTrue(root.isFinishing());
        Launch.result(root, first);
        assertTrue(first.isFinishing());
        Launch.result(first, main);
        Launch.waitFor("the tour", () -> find(main.getWindow().getDecorView(), CoachMarkOverlay.class) != null);
        assertTrue(Launch.texts(main.getWindow().getDecorView()).contains(NAME));
    }

    @Test
    public void homeShowsTheSpeakerAndItsButtonsAndMenuOpenTheirScreens() {
        StandInSpeaker speaker = Launch.speaker(NAME, ADDRESS);
        speaker.setFeature(4, 20);
        MainActivity main = home(speaker);
        String home = Launch.texts(main.getWindow().getDecorView());
        // The home's texts are the assertion message, so a failure prints what the screen showed.
        assertTrue(home, home.contains(NAME) && home.contains("USB"));

        main.findViewById(R.id.home_layout_eq_btn).performClick();
        // assertStarted reads only the started intent; the effect screen is not built.
        assertStarted(main, DeviceSoundEffectActivity.class);
        main.findViewById(R.id.home_layout_function_btn).performClick();
        // Idling lets the fragment transaction commit before the tag lookup.
        Launch.idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("playback_function_select_dialog"));
        shadowOf(main).clickMenuItem(R.id.home_myphone_menu_item);
        assertStarted(main, MusicLibraryActivity.class);
        shadowOf(main).clickMenuItem(R.id.home_playlist_menu_item);
        // The default 0 of getIntExtra makes a missing extra fail the check as well as a wrong
        // tab.
        assertEquals(1, assertStarted(main, PlaylistsTabHostActivity.class).getIntExtra("key_tab_position", 0));
    }

    @Test
    public void homeComesBackFromKaraokeToItsTourAndItsLooperIdles() {
        // A fixed device ID in the secure settings, written before the app starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6a7b");
        StandInSpeaker speaker = Launch.speaker(NAME, ADDRESS);
        speaker.setSlotFlags(5, 32);
        MainActivity main = home(speaker);
        Launch.waitFor("the speaker connected", Launch::connected);
        ListView drawer = main.findViewById(R.id.listview_navigation_drawer);
        // Each row is built fresh from the adapter to read its text, and every row holding
        // "Karaoke" is clicked; Launch.next then picks the first karaoke screen started.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (Launch.texts(drawer.getAdapter().getView(i, null, drawer)).contains("Karaoke"))
                drawer.performItemClick(null, i, i);
        DeviceKaraokeActivity karaoke = Launch.next(main, DeviceKaraokeActivity.class);
        karaoke.finish();
        // Returning from karaoke resumes main, which must show its tour again.
        Launch.result(karaoke, main);
        // the tour's first step points at the menu's My Phone and Playlists, shown again
        assertNotNull(find(main.getWindow().getDecorView(), CoachMarkOverlay.class));
        assertTrue(main.findViewById(R.id.home_myphone_menu_item).isShown());
        assertTrue(main.findViewById(R.id.home_playlist_menu_item).isShown());
    }

    @Test
    public void homeShowsTheBatteryOfTheSpeakerOnBluetooth() {
        StandInSpeaker speaker = Launch.speaker(NAME, ADDRESS);
        // The speaker's source is set before the app starts, so the first status the app reads
        // already has it.
        speaker.startOn(StandInSpeaker.SOURCE_BLUETOOTH);
        speaker.setBattery(5, 8, false);
        MainActivity main = home(speaker);
        Launch.waitFor("the battery", () -> Launch.texts(main.getWindow().getDecorView()).contains("62 percent"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_battery_layout).getVisibility());
        // the battery runs down; the speaker's next status tells it
        speaker.setBattery(2, 8, false);
        speaker.setPlayState(1);
        // The new figure has to reach the screen through a later status from the same link, not a
        // fresh start.
        Launch.waitFor("the new battery", () -> Launch.texts(main.getWindow().getDecorView()).contains("25 percent"));
    }

    @Test
    public void homeShowsTheSpeakersEqAndLightingNames() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6a7b");
        StandInSpeaker speaker = Launch.speaker(NAME, ADDRESS);
        speaker.setFeature(4, 20);
        speaker.setSlotFlags(20);
        speaker.setEqPresets(1, 0, 1, 2);
        speaker.setTheme(17);
        MainActivity main = home(speaker);
        // The texts are compared whole, so a name that merely contains these words does not pass.
        Launch.waitFor("the EQ name", () -> "Bass blast".equals(text(main, R.id.home_txt_equalizer)));
        Launch.waitFor("the lighting name", () -> "Firework".equals(text(main, R.id.home_txt_lighting)));
    }

    /**
     * A view missing from the screen or not a TextView makes this throw rather than return.
     */
    private static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerListsTheSpeakersSourcesAndSendsOrOpensThemThenHomeComesBack() {
        StandInSpeaker speaker = Launch.speaker(NAME, ADDRESS);
        MainActivity main = home(speaker);
        ListView drawer = main.findViewById(R.id.listview_navigation_drawer);
        ViewGroup sources = (ViewGroup) drawer.getAdapter().getView(0, null, drawer);
        // The first child's click changes the drawer's state; the row is then built anew from the
        // adapter, since the old view does not show the change, and must hold three children.
        sources.getChildAt(0).performClick();
        sources = (ViewGroup) drawer.getAdapter().getView(0, null, drawer);
        assertEquals(3, sources.getChildCount());

        row(sources, "Bluetooth").performClick();
        // The speaker's own source is checked first, then the home screen's text, since the screen
        // follows only after the speaker's reply.
        Launch.waitFor("the speaker on Bluetooth", () -> speaker.getSource() == StandInSpeaker.SOURCE_BLUETOOTH);
        Launch.waitFor("Bluetooth on home", () -> Launch.texts(main.getWindow().getDecorView()).contains("Bluetooth"));

        // The same rows are reused: USB both switches the speaker and opens a sub screen for it.
        row(sources, "USB").performClick();
        Launch.waitFor("the speaker on USB", () -> speaker.getSource() == StandInSpeaker.SOURCE_USB);
        SubActivity usb = Launch.next(main, SubActivity.class);
        assertEquals(4, usb.getIntent().getIntExtra("navigation_drawer_item_type", -1));
        usb.onBackPressed();
        Launch.result(usb, main);
        // Back from the sub screen must bring the home view back in main.
        assertTrue(main.isHomeShown());
    }

    @Test
    public void nfcTagConnectsItsSpeakerInTheForeground() {
        StandInSpeaker speaker = nfcReady();
        MainActivity main = Launch.main();
        FirstHomeActivity first = Launch.next(main, FirstHomeActivity.class);
        tap(ADDRESS);
        // Nothing is saved or paired, so the link can only come from the tag's address.
        Launch.waitFor("the tag's speaker connected", Launch::connected);
        assertTrue(speaker.isLinked());
        assertEquals(ADDRESS, LgxBoomBaseActivity.getBluetoothService().getConnectedDevice().getDeviceAddress());
    }

    @Test
    public void nfcTagConnectsItsSpeakerFromTheBackground() {
        StandInSpeaker speaker = nfcReady();
        MainActivity main = Launch.main();
        // With first home paused and stopped, the tap has no screen in front.
        Launch.background(Launch.next(main, FirstHomeActivity.class));
        tap(ADDRESS);
        // The tag starts main from outside any screen, so it is looked up on the application with
        // a null parent.
        assertNotNull(Launch.next(null, MainActivity.class));
        Launch.waitFor("the tag's speaker connected", Launch::connected);
        assertTrue(speaker.isLinked());
    }

    /** Terms accepted, no speaker saved, the speaker near; the phone's A2DP connects nothing. */
    private static StandInSpeaker nfcReady() {
        StandInSpeaker speaker = Launch.speaker(NAME, ADDRESS);
        // Registers the A2DP proxy with no device added, unlike Launch.paired.
        Launch.a2dp();
        RuntimeEnvironment.getApplication().getSharedPreferences("shared_prefs", 0).edit()
                .putBoolean("terms_of_use", true).commit();
        return speaker;
    }

    /** The phone is held to the speaker's tag: a Bluetooth pairing record with its address. */
    private static void tap(String address) {
        // Two length bytes, little-endian (8 and 0, the whole payload), then the six address bytes
        // in reverse order: "00:11:22:AA:BB:CC" becomes CC BB AA 22 11 00 in payload[2..7].
        byte[] payload = new byte[8];
        payload[0] = 8;
        String[] bytes = address.split(":");
        for (int i = 0; i < 6; i++)
            payload[2 + i] = (byte) Integer.parseInt(bytes[5 - i], 16);
        // The MIME type of a Bluetooth out-of-band pairing record, carried as the tag's only
        // record.
        NdefMessage message = new NdefMessage(NdefRecord.createMime("application/vnd.bluetooth.ep.oob", payload));
        Application app = RuntimeEnvironment.getApplication();
        // Sent to the app's own package, as a tag intent handed to the app.
        app.sendBroadcast(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).setPackage(app.getPackageName())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message}));
        Launch.idle();
    }

    /** The speaker paired and saved, the app started and its home showing the speaker. */
    private static MainActivity home(StandInSpeaker speaker) {
        // Paired and saved before Launch.main, so the app finds and links the speaker as it
        // starts.
        Launch.paired(speaker);
        Launch.saved(speaker);
        MainActivity main = Launch.main();
        Launch.waitFor("the speaker connected", Launch::connected);
        // A link alone is not enough; the home screen must also have drawn the speaker's name
        // before a test uses it.
        Launch.waitFor("the speaker on home", () -> Launch.texts(main.getWindow().getDecorView()).contains(NAME));
        return main;
    }

    private static Intent assertStarted(Activity from, Class<? extends Activity> type) {
        // Takes the next started intent off the queue, so calls must follow the clicks in order;
        // with none started, getComponent throws before the comparison.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return started;
    }

    private static View row(ViewGroup rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Launch.texts skips hidden views, so a row whose text is hidden is not matched.
            if (Launch.texts(rows.getChildAt(i)).contains(text))
                return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Depth-first, the first visible instance found; only the view's own visibility is checked, so
     * a visible child of a hidden parent still counts.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE)
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
