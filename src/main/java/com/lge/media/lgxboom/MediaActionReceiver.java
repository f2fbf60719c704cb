/*
 * Turns system broadcasts into playback commands for the app's shared playback service. onReceive
 * asks getAction to map the intent to an internal action name, and passes any non-null result to
 * dispatchAction, which reads playback, Bluetooth, panel and timer state through static members of
 * LgxBoomBaseActivity. Media button key-down events and the noisy-audio broadcast become action
 * names, while NFC tag discoveries are handled entirely inside getAction and never dispatched. A
 * close action shuts the app down even when no playback service exists, but every other action is
 * ignored in that case.
 */
package com.lge.media.lgxboom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.nfc.NfcTagReader;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.playback.PlaybackService;


public class MediaActionReceiver extends BroadcastReceiver {
    /**
     * Static, so it is replaced with NfcTagReader.getInstance() each time the system constructs a
     * receiver.
     */
    private static NfcTagReader nfcReader;
    public MediaActionReceiver() {
		nfcReader = NfcTagReader.getInstance();
	}

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A null result covers the NFC path, unusable media button events and intents with no
        // action at all, because a null intent action matches none of the comparisons below and
        // comes back as null.
        final String action = MediaActionReceiver.this.getAction(context, intent);
        if (action == null) {
            return;
        }
        MediaActionReceiver.this.dispatchAction(action);
    }

    // Maps the incoming intent to an internal media action; null means there is nothing to dispatch.
    private String getAction(final Context context, final Intent intent) {
        final String action = intent.getAction();
        String a = "";
        if ("android.media.AUDIO_BECOMING_NOISY".equals(action)) {
            a = "com.lge.media.lgxboom.action.BECOMING_NOISY";
        }
        else if ("android.intent.action.MEDIA_BUTTON".equals(action)) {
            // A media button intent without extras or without a KeyEvent extra is dropped rather
            // than dereferenced.
            if (intent.getExtras() == null) {
                return null;
            }
            final KeyEvent keyEvent = (KeyEvent) intent.getExtras().get("android.intent.extra.KEY_EVENT");
            if (null == keyEvent) {
                return null;
            }
            // Only key-down events (KeyEvent action 0) pass, so a press followed by its release
            // sends one command, not two.
            if (keyEvent.getAction() != 0) {
                return null;
            }
            // Each key code maps to one action name, with 79 and 85 both becoming play/pause; any
            // other key returns null, so nothing is dispatched.
            switch (keyEvent.getKeyCode()) {
                case 79: {
                    a = "com.lge.media.lgxboom.action.MEDIA_PLAY_PAUSE";
                    break;
                }
                case 86: {
                    a = "com.lge.media.lgxboom.action.MEDIA_STOP";
                    break;
                }
                case 87: {
                    a = "com.lge.media.lgxboom.action.MEDIA_NEXT";
                    break;
                }
                case 88: {
                    a = "com.lge.media.lgxboom.action.MEDIA_PREV";
                    break;
                }
                case 126: {
                    a = "com.lge.media.lgxboom.action.MEDIA_PLAY";
                    break;
                }
                case 127: {
                    a = "com.lge.media.lgxboom.action.MEDIA_PAUSE";
                    break;
                }
                case 128: {
                    a = "com.lge.media.lgxboom.action.MEDIA_CLOSE";
                    break;
                }
                case 85:{
                	a = "com.lge.media.lgxboom.action.MEDIA_PLAY_PAUSE";
                	break;
                }
                default: {
                    return null;
                }
            }
        }
        else if ("android.nfc.action.TAG_DISCOVERED".equals(action)) {
            // A null address from the reader skips all handling, and either way this branch
            // returns null because the tag is fully dealt with here.
            String mac_address = nfcReader.parseMacAddress(intent);
            if (mac_address != null) {
                // When isForeground reports true and an NFC handler is registered, the address
                // goes straight to it; otherwise MainActivity is started with the address in the
                // "nfc_mac_address" extra.
                if (MediaApplication.isForeground() && LgxBoomBaseActivity.getNfcHandler() != null) {
                    LgxBoomBaseActivity.getNfcHandler().handleNfcMacAddress(mac_address);
                } else {
                    final Intent intent2 = new Intent(context, MainActivity.class);
                    // A receiver's context has no task of its own to start a screen in.
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent2.putExtra("nfc_mac_address", mac_address);
                    context.startActivity(intent2);
                }
            }
            return null;
        }
        else {
			// Unrecognised actions pass through unchanged, so a broadcast that already carries one
			// of the internal action names reaches dispatchAction directly; any other name matches
			// no branch there and does nothing.
			return intent.getAction();
        }
        return a;
    }
    
    /**
     * MEDIA_CLOSE is checked before the playback service lookup so that closing still works when
     * no service exists, while all later actions return early without one.
     */
    private void dispatchAction(final String action) {
        if ("com.lge.media.lgxboom.action.MEDIA_CLOSE".equals(action)) {
            PlaybackService playbackService = LgxBoomBaseActivity.getPlaybackService();
            if (playbackService != null) {
                playbackService.releaseMediaSession();
            }
            // The closing flag is set before any activity is finished, so it is already true while
            // they shut down; the media session is released first, and closeMedia runs only after
            // the Bluetooth service has been stopped.
            LgxBoomBaseActivity.setAppClosing(true);
            for (final Activity activity : LgxBoomBaseActivity.getActivityStack()) {
                if (activity != null) {
                    activity.finish();
                }
            }
            final BTControllerService f = LgxBoomBaseActivity.getBluetoothService();
            if (f != null) {
                f.stopService();
            }
            if (playbackService != null) {
                playbackService.closeMedia();
            }
            return;
        }
        final BasePlaybackService d = LgxBoomBaseActivity.getPlaybackService();
        if (d == null) {
            return;
        }
        // Play/pause toggles on isPlaying, whereas PLAY and PAUSE act only when the state differs,
        // so repeating either one changes nothing.
        if ("com.lge.media.lgxboom.action.MEDIA_PLAY_PAUSE".equals(action)) {
            if (d.isPlaying()) {
                d.pause();
            } else {
                d.play();
            }
        } else if ("com.lge.media.lgxboom.action.MEDIA_PLAY".equals(action)) {
            if (!d.isPlaying()) {
                d.play();
            }
        } else if ("com.lge.media.lgxboom.action.MEDIA_PAUSE".equals(action)) {
            if (d.isPlaying()) {
                d.pause();
            }
        } else if ("com.lge.media.lgxboom.action.MEDIA_STOP".equals(action)) {
            d.stop();
        } else if ("com.lge.media.lgxboom.action.MEDIA_NEXT".equals(action)) {
            // Stop playback when there is no next track to move to.
            if (!d.skipTrack(true)) {
                d.stop();
            }
        } else if ("com.lge.media.lgxboom.action.MEDIA_PREV".equals(action)) {
            d.playPrevious();
        } else if ("com.lge.media.lgxboom.action.BECOMING_NOISY".equals(action)) {
            // Only a PlaybackService is paused here; other BasePlaybackService types skip the
            // pause but still go through the panel and timer handling below.
            if (d instanceof PlaybackService) {
                // Pausing on noisy audio needs the phone playing, with no play waiting for the
                // speaker's switch and no hand-over to another speaker under way.
                if (LgxBoomBaseActivity.isPlaybackActive() && !LgxBoomBaseActivity.isPhonePlaybackPending() && !LgxBoomBaseActivity.isAppLocked()) {
                    d.pause();
                }
            }
            if (LgxBoomBaseActivity.isPanelExpanded()) {
                LgxBoomBaseActivity.setPanelState(1);
                // The auto-off timer is torn down only when areAllReady holds and a timer exists;
                // switching is cleared, the timer cancelled and nulled, and the ready flags reset
                // together.
                if (LgxBoomBaseActivity.areAllReady()) {
                    if (LgxBoomBaseActivity.getAutoOffTimer() != null) {
                        LgxBoomBaseActivity.setSwitching(false);
                        LgxBoomBaseActivity.getAutoOffTimer().cancel();
                        LgxBoomBaseActivity.setAutoOffTimer(null);
                        LgxBoomBaseActivity.resetReadyFlags();
                    }
                }
            }
            // The panel timer is cancelled and dropped only while the panel reports collapsed,
            // with its running flag cleared before the cancel.
            if (LgxBoomBaseActivity.getPanelTimer() != null && LgxBoomBaseActivity.isPanelCollapsed()) {
                LgxBoomBaseActivity.setPanelTimerRunning(false);
                LgxBoomBaseActivity.getPanelTimer().cancel();
                LgxBoomBaseActivity.setPanelTimer(null);
            }
        }
    }
}
