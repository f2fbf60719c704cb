/*
 * Robolectric tests that run the app's speaker firmware check and update from end to end against a
 * StandInFirmwareServer and a StandInSpeaker with two modules. Before each test the server is
 * started and set as both of the app's server preferences, image files are written to a temp
 * folder, the speaker is built, and external storage is given room. Each test then adds the images
 * it needs, calls openSettings, and drives either the version dialog or the update dialog.
 * Progress is followed through the status of the service's firmware info in awaitStatus. Outcomes
 * are checked on the speaker's stored images and received frames, on the requests logged by the
 * server, and on the dialog's texts.
 */
package com.lge.media.lgxboom.settings.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MainActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.settings.SettingsRootActivity;
import com.lge.media.lgxboom.standin.StandInFirmwareServer;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/**
 * The speaker's firmware from the settings list (drawer item 103): the version dialog (info
 * button) after the app's check with the firmware server, and the update (update button): the
 * image downloaded from the server and streamed to the speaker in acknowledged chunks. The app
 * is pointed at the stand-in firmware server through its two server preferences. The speaker
 * has two modules, TOUCH (id 1, 2.00) and MAIN (id 7, 1.02), and a battery, so the update
 * streams over SPP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class FirmwareUpdateTest {
    private StandInFirmwareServer server;
    private StandInSpeaker speaker;
    private SettingsRootActivity root;
    private View list;
    /**
     * The MAIN image and its bytes: tests compare the speaker's stored image with mainBytes, and
     * some delete mainImage so that reading it fails.
     */
    private File mainImage;
    private byte[] mainBytes;

    @Before
    public void placeServerAndSpeaker() throws Exception {
        server = new StandInFirmwareServer();
        RuntimeEnvironment.getApplication().getSharedPreferences("shared_prefs", 0).edit()
                .putString("firmware_check_server", server.getAddress())
                .putString("firmware_cdn_server", server.getAddress()).commit();
        File dir = Files.createTempDirectory("images").toFile();
        mainImage = new File(dir, "main_1.10.bin");
        mainBytes = new byte[3000];
        // The fixed seed gives the same 3000 bytes on every run.
        new Random(19).nextBytes(mainBytes);
        Files.write(mainImage.toPath(), mainBytes);
        File touchImage = new File(dir, "touch_2.00.bin");
        Files.write(touchImage.toPath(), new byte[100]);
        // TOUCH 2.00 is the speaker's own TOUCH version, so by default only MAIN can be newer, and
        // only in tests that add MAIN 1.10 themselves.
        server.addImage("TOUCH", "2.00", touchImage);

        speaker = Launch.speaker("LG PK7", "00:11:22:AA:BB:19");
        speaker.startOn(StandInSpeaker.SOURCE_BLUETOOTH);
        speaker.setBattery(8, 8, false);
        speaker.addModule(7, "P7", "PK7", "MAIN", "1.02", "D7", "KR");
        speaker.addModule(1, "P7", "PK7", "TOUCH", "2.00", "D1", "KR");
        // Room for the image on the phone
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @After
    public void end() throws Exception {
        Launch.end();
        server.close();
    }

    private void openSettings() {
        Launch.paired(speaker);
        Launch.saved(speaker);
        MainActivity main = Launch.main();
        Launch.waitFor("the speaker connected", Launch::connected);
        // The condition labelled as the update check is getAlarmHourValue() reaching 2; the list
        // opens only after that, so the dialogs see the finished check.
        Launch.waitFor("the update check", () -> service().getConnectedDevice().getAlarmHourValue() == 2);
        main.navigateToItem(103);
        root = Launch.next(main, SettingsRootActivity.class);
        list = root.getSupportFragmentManager().findFragmentByTag("SettingFragment").getView();
    }

    private static BTControllerService service() {
        return LgxBoomBaseActivity.getBluetoothService();
    }

    /** The version dialog's text and its current and latest lists, one row a line. */
    private String versionDialog() {
        list.findViewById(R.id.setting_firmware_version_option_info_button).performClick();
        Launch.idle();
        View dialog = ((FirmwareVersionDialog) root.getSupportFragmentManager()
                .findFragmentByTag("firmware_version_info_dialog")).getDialog().getWindow().getDecorView();
        // The first line is the dialog's check text. Each adapter row is then built fresh with
        // getView, with its own line breaks removed, and becomes one line: the current list first,
        // then the latest list.
        StringBuilder out = new StringBuilder(Launch.texts(dialog.findViewById(R.id.version_info_check_text)));
        for (int id : new int[]{R.id.current_version_list, R.id.latest_version_list}) {
            ListView rows = dialog.findViewById(id);
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                out.append(Launch.texts(rows.getAdapter().getView(i, null, rows)).replace("\n", "")).append('\n');
            }
        }
        return out.toString();
    }

    /** The update button, then OK on the ready question: the update dialog opens. */
    private View startUpdate() {
        // Returns the update dialog's window root so callers can read its texts while the update
        // runs; the fragment tagged update_dialog exists only after OK on the question.
        list.findViewById(R.id.setting_firmware_version_option_update_button).performClick();
        Launch.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        return ((FirmwareUpdateDialog) root.getSupportFragmentManager().findFragmentByTag("update_dialog"))
                .getDialog().getWindow().getDecorView();
    }

    private void awaitStatus(UpdateState.UpdateStatus status) {
        // getFirmwareInfo is null until an update has begun, so it is checked before its status is
        // read.
        Launch.waitFor("update status " + status, () -> service().getFirmwareInfo() != null
                && service().getFirmwareInfo().getStatus() == status);
        Launch.idle();
    }

    private boolean speakerGot(int group, int cmd) {
        for (byte[] frame : speaker.getFrames()) {
            // Bytes 2 and 3 hold group and cmd in the 'A' 'T' group cmd len layout; Java bytes are
            // signed, so this match works for values below 0x80, such as 0x0C and 0x03.
            if (frame[2] == group && frame[3] == cmd) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void versionDialogShowsTheModulesAndTheNewerImage() {
        server.addImage("MAIN", "1.10", mainImage);
        openSettings();
        // The check text is "Update now"; the current rows are the speaker's TOUCH 2.00 and MAIN
        // 1.02, and the latest rows are the server's TOUCH 2.00 and MAIN 1.10.
        assertEquals("Update now\nTOUCH : 2.00\nMAIN : 1.02\nTOUCH : 2.00\nMAIN : 1.10\n", versionDialog());
    }

    @Test
    public void updateDownloadsTheImageSendsItToTheSpeakerAndReportsTheEnd() {
        server.addImage("MAIN", "1.10", mainImage);
        openSettings();
        View dialog = startUpdate();

        awaitStatus(UpdateState.UpdateStatus.FLASHING_AND_UPDATED);
        assertArrayEquals(mainBytes, speaker.getImage(7));
        assertEquals(100, service().getFirmwareInfo().getTotal());
        assertEquals(100, service().getFirmwareInfo().getFlashProgress());
        assertTrue(Launch.texts(dialog).contains("The speaker is updating. Do not turn it off."));
        // The download's start and end were reported to the server, the end as a success
        assertEquals(1, server.getRequests("CdnSWDownloadStartLogCmd.swd").size());
        assertTrue(server.getRequests("CdnSWDownloadEndLogCmd.ewd").get(0).contains("<DEVICE_DW_RESULT>SUCCESS</DEVICE_DW_RESULT>"));
        // The request carries the module as the speaker described it, in well-formed XML
        List<String> checks = server.getRequests("CdnCheckBEInfoCmd.cbec");
        // Two check requests are logged, and the second carries the module line; the assertion
        // message prints that request if it fails.
        assertEquals(2, checks.size());
        assertTrue(checks.get(1), checks.get(1).contains("<FW_TYPE>MAIN</FW_TYPE><IMAGE_VER>1.02</IMAGE_VER>"));
    }

    @Test
    public void aSpeakerWithoutABatteryGetsBothImagesAsTransfersAndTheDialogShowsTheEnd() throws Exception {
        // Battery values of -1 mean the speaker has no battery here; with TOUCH 2.10 newer than
        // 2.00, both modules are sent and the plugged-in caption is shown.
        speaker.setBattery(-1, -1, false);
        server.addImage("MAIN", "1.10", mainImage);
        byte[] touchBytes = new byte[700];
        new Random(3).nextBytes(touchBytes);
        File touchImage = new File(mainImage.getParentFile(), "touch_2.10.bin");
        Files.write(touchImage.toPath(), touchBytes);
        server.addImage("TOUCH", "2.10", touchImage);
        openSettings();
        View dialog = startUpdate();

        awaitStatus(UpdateState.UpdateStatus.FLASHING_AND_UPDATED);
        assertArrayEquals(touchBytes, speaker.getImage(1));
        assertArrayEquals(mainBytes, speaker.getImage(7));
        assertTrue(Launch.texts(dialog).contains("The speaker is updating. Keep it plugged in, not on battery."));
    }

    /** The update of a speaker of kinds 0 to 2 (the kind reads isPowerOn, set by no report): it ends when the speaker has written the image. */
    private void updateEndsUpdated(String caption) {
        server.addImage("MAIN", "1.10", mainImage);
        openSettings();
        // isPowerOn is set by hand between openSettings and startUpdate, because no report from
        // the speaker sets it.
        service().getConnectedDevice().setPowerOn(true);
        View dialog = startUpdate();

        awaitStatus(UpdateState.UpdateStatus.UPDATED);
        // The assertion message prints the dialog's texts on failure, and the caption must
        // directly follow "Updated\n".
        assertTrue(Launch.texts(dialog), Launch.texts(dialog).contains("Updated\n" + caption));
    }

    @Test
    public void aSpeakerOfKind1WithoutABatteryEndsUpdated() {
        speaker.setBattery(-1, -1, false);
        // The trailing line break keeps this from matching the kind-2 caption, which continues "
        // Restart the speaker." after the same sentence.
        updateEndsUpdated("The update is complete.\n");
    }

    @Test
    public void aSpeakerOfKind2WithABatteryEndsUpdatedAskingForARestart() {
        updateEndsUpdated("The update is complete. Restart the speaker.");
    }

    // ---- The rules the jobs rest on ----

    @Test
    public void withoutANewerImageTheDialogSaysLatestAndThereIsNothingToUpdate() {
        openSettings();
        // With the current and latest rows equal, the check text reads as latest, and the update
        // button then only shows a toast.
        assertEquals("You have the latest version.\nTOUCH : 2.00\nMAIN : 1.02\nTOUCH : 2.00\nMAIN : 1.02\n", versionDialog());
        list.findViewById(R.id.setting_firmware_version_option_update_button).performClick();
        Launch.idle();
        assertEquals("There are no speakers to update", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedDownloadEndsInTheNetworkErrorAndTellsTheSpeaker() {
        server.addImage("MAIN", "1.10", mainImage);
        openSettings();
        // The image is deleted after openSettings, once the check has already listed MAIN 1.10, so
        // the update starts but its download fails.
        mainImage.delete();
        View dialog = startUpdate();

        awaitStatus(UpdateState.UpdateStatus.CDN_FAILED);
        assertTrue(Launch.texts(dialog).contains("Check the network connection."));
        // The speaker is told of the failure with a group 0x0C, cmd 0x03 frame, and the end log
        // carries an empty DEVICE_DW_RESULT instead of SUCCESS.
        Launch.waitFor("the speaker told", () -> speakerGot(0x0C, 0x03));
        assertTrue(server.getRequests("CdnSWDownloadEndLogCmd.ewd").get(0).contains("<DEVICE_DW_RESULT></DEVICE_DW_RESULT>"));
    }

    @Test
    public void aSpeakerErrorEndsTheUpdateAsFailed() {
        server.addImage("MAIN", "1.10", mainImage);
        speaker.setFirmwareError(1);
        openSettings();
        View dialog = startUpdate();

        awaitStatus(UpdateState.UpdateStatus.BT_TRANSFER_FAILED);
        Launch.waitFor("the failure shown", () -> Launch.texts(dialog).contains("Update failed"));
        // After the speaker's error the MAIN slot holds no bytes at all.
        assertEquals(0, speaker.getImage(7).length);
    }

    @Test
    public void aTransferThatCannotReadItsImageEndsAsFailed() {
        server.addImage("MAIN", "1.10", mainImage);
        openSettings();
        // With the speaker not answering, the transfer stays at BT_TRANSFERRING, which leaves time
        // to delete the phone's copy before the speaker goes on.
        speaker.setAnswering(false);
        View dialog = startUpdate();
        awaitStatus(UpdateState.UpdateStatus.BT_TRANSFERRING);
        // The phone's copy of the image is gone when the speaker takes the image's header
        new File(service().getConnectedDevice().getSelectedAlarm(0).filePath).delete();
        // The speaker's message is sent by hand, so the app must now read its deleted copy, and
        // the update ends as BT_TRANSFER_FAILED.
        speaker.send(0x0C, 0x02, 2, 7);

        awaitStatus(UpdateState.UpdateStatus.BT_TRANSFER_FAILED);
        assertTrue(Launch.texts(dialog).contains("Update failed"));
    }
}
