/*
 * Runs the sliding player panel: a collapsed mini-player and an expanded player. Each shows either
 * the local track from BasePlaybackService or the state of a device connected through
 * BTControllerService. Playback callbacks arrive on playbackListener and are moved to the UI
 * thread, where bindTrack, setPlaying and refreshAll redraw the views; refreshAll picks a renderer
 * by the device's codec type. Buttons call the playback service or send SPP requests to the
 * device. Long presses, timed on a shared handler, start seek or volume loops on background
 * threads that end when onPressRelease clears shared flags. Recording and copy status arrive
 * through updateRecordingState and updateFileCopyState.
 */
package com.lge.media.lgxboom.playback;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.audioformat.AudioFormat;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.bluetooth.controller.BluetoothConstants;
import com.lge.media.lgxboom.device.SpeakerDevice;
import com.lge.media.lgxboom.device.audiolist.DeviceAudioListActivity;
import com.lge.media.lgxboom.device.filelist.DeviceFileListActivity;
import com.lge.media.lgxboom.device.folderlist.DeviceFolderListActivity;
import com.lge.media.lgxboom.device.soundeffect.DeviceSoundEffectActivity;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playlists.PlaylistDatabase;
import com.lge.media.lgxboom.playlists.favorites.FavoriteEntry;
import com.lge.media.lgxboom.playlists.nowplaying.NowPlayingListActivity;
import com.lge.media.lgxboom.settings.storage.StorageLocationFragment;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.util.PermissionUtils;
import com.lge.media.lgxboom.widget.CustomVolumeSeekBar;
import com.lge.media.lgxboom.widget.ExpendableImageButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

/**
 * Most methods fetch the Bluetooth service and its connected device first. No service, no device,
 * or a device with codec type 7 takes the local-player path. Other codec types take device paths:
 * the group for updateRadioCover, the group for updateAvFunction, codec type 10, and codec types
 * 16, 48, 64 and 65. View fields are assigned only in onCreateView, so the update methods must not
 * run before it. activityRef, inherited from BaseMusicFragment, is checked before work is posted
 * back to the activity.
 */
@SuppressWarnings("deprecation")
public class PlaybackFragment extends BaseMusicFragment {
	/**
	 * Static, so it is shared by every instance; the constructor applies whatever value
	 * setInitialState stored last.
	 */
	private static Fragment.SavedState initialSavedState;
	private SeekBar progressSeekBar;
	private CustomVolumeSeekBar volumeSeekBar;
	private LinearLayout functionSelectLayout;
	private LinearLayout volumeButtonLayout;
	private TextView volumeText;
	private ImageButton volumeMinusButton;
	private ImageButton volumePlusButton;
	private ImageView coverArt;
	private ImageView functionIcon;
	private ImageButton panelPlayButton;
	private TextView panelRecText;
	private ImageButton gotoPlaylistButton;
	private TextView panelTrackTitle;
	private TextView panelTrackInfo;
	private TextView functionNameView;
	private ImageButton panelCloseButton;
	private ImageButton repeatButton;
	private ImageButton shuffleButton;
	private ImageButton muteButton;
	private ImageButton eqButton;
	private ImageButton eq2Button;
	private ImageButton favoriteButton;
	private ImageButton addToPlaylistButton;
	private ImageButton soundCapsuleButton;
	private ImageButton recButton;
	private ExpendableImageButton editCueButton;
	/**
	 * Read in onAttach from the activity's ViewConfiguration; the four touch listeners end a press
	 * once a finger moves this far on either axis.
	 */
	private int touchSlop;
	/**
	 * Set to true by LongPressRunnable when startPressAction accepts the mode; on ACTION_UP the
	 * touch listeners read it to tell a short tap from the end of a long press.
	 */
	private boolean longPressFired;
	/**
	 * Holds at most one long-press runnable. startLongPress reuses an existing one and
	 * onPressRelease cancels and clears it; the runnable never clears this field itself.
	 */
	private PlaybackFragment.LongPressRunnable longPressRunnable;
	/**
	 * Registered on the root view's tree observer in onCreateView and removed again in
	 * onDestroyView.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	private ImageButton recEditCueButton;
	private Button recDoneButton;
	private LinearLayout recStatusLayout;
	private ImageView recordingIcon;
	private TextView recStatusText;
	private ImageButton filecopyRecButton;
	private ImageButton oneFilecopyButton;
	private ImageButton folderFilecopyButton;
	private ImageButton allFilecopyButton;
	private ExpendableImageButton filecopyEditCueButton;
	private Button copyDoneButton;
	private LinearLayout filecopyStatusLayout;
	private TextView filecopyStatusText;
	private TextView controlTrackTitle;
	private TextView controlTrackInfo;
	private LinearLayout panelCollapsedLayout;
	private LinearLayout panelExpandedLayout;
	private LinearLayout overflowLayout;
	private View recOverflowLayout;
	private View filecopyOverflowLayout;
	private LinearLayout lgtvOverflowLayout;
	/**
	 * Obtained through OpenHelperManager in onCreate and released in onDestroy; the favorite
	 * queries run on it.
	 */
	private PlaylistDatabase playlistDbHelper;
	/**
	 * Holds the copy type from the last sendRecordStart call, so that the storage chooser's answer
	 * (request 113) can send the same copy type again with the chosen location.
	 */
	private int recordLocation;
	private View rootView;
	private ImageButton playButton;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private View coverArtLayout;
	private ImageView coverArtBlur;
	private ImageView coverArtMask;
	private View lyricsLayout;
	private ImageView lyricsCoverArt;
	private ScrollView lyricsScroll;
	private TextView lyricsText;
	private TextView playtimeText;
	private TextView durationText;
	/**
	 * The track bound last; bindTrack compares the next track with it to decide whether the lyrics
	 * must be read again.
	 */
	private Song currentTrack = null;
	private Toast toast = null;
	/**
	 * Press start coordinates, shared by all four touch listeners; only one press is tracked at a
	 * time.
	 */
	private float touchStartX = 0.0F;
	private float touchStartY = 0.0F;
	private boolean pendingFlag = false;
	/**
	 * Cache key for the cover loaders: a resource id string, a URI string, or DEFAULT. Together
	 * with lastCoverWidth it lets an identical load be skipped; -1 means nothing has been loaded
	 * yet.
	 */
	private String lastCoverKey = null;
	private int lastCoverWidth = -1;
	/**
	 * Set once by updateCoverSize after the blurred cover has been sized; nothing in this class
	 * sets it back to false.
	 */
	private boolean coverSized = false;
	/**
	 * True while a finished recording's message is on screen. It keeps the REC controls greyed and
	 * forces the record row visible until resetRecordingState clears it.
	 */
	private boolean recCompleted = false;
	/**
	 * Copy counterpart of recCompleted, set by updateFileCopyState and cleared by
	 * resetFileCopyState.
	 */
	private boolean copyCompleted = false;
	/**
	 * Added to the activity's sliding panel in onStart and removed in onStop.
	 */
	private PlaybackFragment.PanelStateListener panelSlideListener = new PlaybackFragment.PanelStateListener();

	/**
	 * Only the end of a drag does any work: the player seeks once to the released position instead
	 * of on every progress step. The two empty callbacks exist only because the interface requires
	 * them.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// With no playback service the bar keeps the dragged position, but no seek is made and
			// the labels are not updated.
			BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
			if (playback != null) {
				long position = seekBar.getProgress();
				playback.seekTo(position);
				// The description pairs the total length, which is the bar's max in milliseconds,
				// with the new position. The focus event makes a screen reader speak it right
				// after the seek.
				seekBar.setContentDescription(getString(R.string.label_player_time, AppUtils.formatDurationLocalized(activityRef.get(), (long) seekBar.getMax()), AppUtils.formatDurationLocalized(activityRef.get(), position)));
				seekBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				// The visible label uses the short format, while the content description uses the
				// spoken form from formatDurationLocalized.
				playtimeText.setText(AppUtils.formatDuration(position));
				playtimeText.setContentDescription(AppUtils.formatDurationLocalized(activityRef.get(), position));
			}
		}
	};

	/**
	 * Shared by the large play button and the mini-player button. The local player is toggled
	 * first. A device with codec type 7 then receives SPP request 7 with command 11 after a
	 * successful pause, or command 10 after play; in every other case the method returns after the
	 * local call.
	 */
	private View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
			BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
			int command;
			if (playback.isPlaying()) {
				// The request is skipped when pause() reports failure, so a pause that did not
				// happen is not passed on to the device. Example: playing, device codec type 16:
				// pause() runs locally and the method returns without sending.
				if (!playback.pause() || btService == null || btService.getConnectedDevice() == null || btService.getConnectedDevice().getCodecType() != 7) {
					return;
				}
				command = 11;
			} else {
				// play() returns no result here, so a codec type 7 device is told to play every
				// time this branch runs.
				playback.play();
				if (btService == null || btService.getConnectedDevice() == null || btService.getConnectedDevice().getCodecType() != 7) {
					return;
				}
				command = 10;
			}
			btService.sendSppRequest(7, command);
		}
	};

	/**
	 * Opens the function chooser with request code 118. Its answer comes back through
	 * onActivityResult, which passes the chosen function to setServiceMode. The tag must match the
	 * one dismissFunctionDialog looks up.
	 */
	private View.OnClickListener functionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FunctionSelectFragment dialog = FunctionSelectFragment.newInstance();
			dialog.setTargetFragment(PlaybackFragment.this, 118);
			dialog.show(activityRef.get().getSupportFragmentManager(), "playback_function_select_dialog");
		}
	};

	/**
	 * Receives events from BasePlaybackService while the fragment is started: it is registered in
	 * onStart and removed in onStop. Each callback moves to the UI thread through runOnUiThread
	 * before it touches views, and drops the event when the activity reference is empty.
	 */
	public PlaybackListener playbackListener = new PlaybackListener() {
		@Override
		public void onPaused() {
			if (activityRef != null && activityRef.get() != null) {
				activityRef.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
						setPlaying(false);
						// The music state broadcast goes out only while the local player is the
						// source, that is with no connected device or a codec type 7 device.
						if (btService == null || btService.getConnectedDevice() == null || btService.getConnectedDevice().getCodecType() == 7) {
							sendPlaybackBroadcast("com.android.music.playstatechanged");
						}
					}
				});
			}
		}

		// Called when playback ends. The seek bar and time are zeroed only for the local source.
		// The play buttons switch to the play icon in every case, and reason 7 also shows the
		// playback error toast.
		@Override
		public void onPlaybackEnded(final int reason) {
			if (activityRef != null && activityRef.get() != null) {
				activityRef.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
						if (btService == null || btService.getConnectedDevice() == null || btService.getConnectedDevice().getCodecType() == 7) {
							progressSeekBar.setProgress(0);
							playtimeText.setText(AppUtils.formatDuration(0L));
							playtimeText.setContentDescription(AppUtils.formatDurationLocalized(activityRef.get(), 0L));
						}
						setPlaying(false);
						if (reason == 7) {
							String message = activityRef.get().getApplicationContext().getResources().getString(R.string.media_playback_error);
							showToast(message);
						}
					}
				});
			}
		}

		@Override
		public void onPlaying(final long position) {
			if (activityRef != null && activityRef.get() != null) {
				activityRef.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
						// The position is applied only for the local source, only when a current
						// track exists, and only when the position does not exceed that track's
						// duration, which bindTrack also set as the bar's max. setPlaying(true)
						// runs in every case.
						if ((btService == null || btService.getConnectedDevice() == null || btService.getConnectedDevice().getCodecType() == 7) && LgxBoomBaseActivity.getPlaybackService() != null
								&& BasePlaybackService.getCurrentTrack() != null && position <= BasePlaybackService.getCurrentTrack().getDuration()) {
							progressSeekBar.setProgress((int) position);
							playtimeText.setText(AppUtils.formatDuration(position));
							playtimeText.setContentDescription(AppUtils.formatDurationLocalized(activityRef.get(), position));
						}
						setPlaying(true);
					}
				});
			}
		}

		// A new song or index rebinds every track view through bindTrack, then sends the state
		// broadcast under the same local-source condition as onPaused.
		@Override
		public void onStateChanged(final Song song, int index, long position) {
			if (activityRef != null && activityRef.get() != null) {
				activityRef.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
						bindTrack(song);
						if (btService == null || btService.getConnectedDevice() == null || btService.getConnectedDevice().getCodecType() == 7) {
							sendPlaybackBroadcast("com.android.music.playstatechanged");
						}
					}
				});
			}
		}

		// Only the mute button is redrawn here; the volume text is refreshed by updateVolumeUi.
		@Override
		public void onMuteChanged() {
			if (activityRef != null && activityRef.get() != null) {
				activityRef.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int descRes;
						if (BasePlaybackService.isMuted()) {
							muteButton.setImageResource(R.drawable.bt_btn_player_mute);
							descRes = R.string.label_volume_mute_on;
						} else {
							muteButton.setImageResource(R.drawable.bt_btn_player_volume);
							descRes = R.string.label_volume_mute_off;
						}
						muteButton.setContentDescription(getString(descRes));
					}
				});
			}
		}
	};

	/**
	 * Created with the looper of the thread that constructs the fragment. Long-press runnables and
	 * the delayed accessibility focus from setPanelExpanded are posted to it, and onPressRelease
	 * removes pending presses from it.
	 */
	private Handler handler = new Handler();

	/**
	 * Handles every touch on the previous button and returns true for each event, so the button's
	 * own click handling never sees a touch. The click listener set in onCreateView runs only
	 * through performClick, as accessibility services use it. A press shorter than the long-press
	 * delay plays the previous track; a longer one starts mode 0 through LongPressRunnable.
	 */
	private View.OnTouchListener prevTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStartX = event.getX();
				touchStartY = event.getY();
				longPressFired = false;
				// An offset of -100 lengthens the wait: with a 500 ms system long-press timeout
				// the runnable fires after 600 ms.
				startLongPress(-100, 0);
				prevButton.setSelected(true);
				return true;
			case MotionEvent.ACTION_UP:
				// longPressFired is still false when the finger lifts before the runnable ran, so
				// this is a short tap: the pending runnable is cancelled and the previous track
				// plays.
				if (!longPressFired) {
					onPressRelease(0, false);
					Logger.getInstance().log(1, "prev short click");
					BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
					if (playback != null) {
						playback.playPrevious();
					}
					return true;
				}
				// After a long press, control breaks out to onPressRelease(0, true) below, which
				// ends the scan.
				Logger.getInstance().log(1, "prev long click off");
				break;
			case MotionEvent.ACTION_MOVE: {
				float x = event.getX();
				float y = event.getY();
				int deltaX = Math.abs((int) (touchStartX - x));
				int deltaY = Math.abs((int) (touchStartY - y));
				// Movement smaller than the touch slop on both axes counts as jitter and keeps the
				// press alive; leaving that square ends the press the same way a cancel does.
				if (deltaX < touchSlop && deltaY < touchSlop) {
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				break;
			default:
				return true;
			}
			// Reached after a release that followed a long press, after movement beyond the slop,
			// and on ACTION_CANCEL. enable true lets a device whose codec type is not 7 receive
			// its stop request.
			onPressRelease(0, true);
			return true;
		}
	};

	/**
	 * Same press handling as prevTouchListener, with mode 1. A short tap skips to the next track
	 * and stops the player when skipTrack(true) returns false; a long press starts the forward
	 * action.
	 */
	private View.OnTouchListener nextTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStartX = event.getX();
				touchStartY = event.getY();
				longPressFired = false;
				startLongPress(-100, 1);
				nextButton.setSelected(true);
				return true;
			case MotionEvent.ACTION_UP:
				if (!longPressFired) {
					onPressRelease(1, false);
					Logger.getInstance().log(1, "prev short click");
					BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
					if (playback != null && !playback.skipTrack(true)) {
						playback.stop();
					}
					return true;
				}
				Logger.getInstance().log(1, "prev long click off");
				break;
			case MotionEvent.ACTION_MOVE: {
				float x = event.getX();
				float y = event.getY();
				int deltaX = Math.abs((int) (touchStartX - x));
				int deltaY = Math.abs((int) (touchStartY - y));
				if (deltaX < touchSlop && deltaY < touchSlop) {
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				break;
			default:
				return true;
			}
			onPressRelease(1, true);
			return true;
		}
	};

	/**
	 * Volume-down press with mode 2. A short tap lowers the device volume by one level, or only
	 * unmutes when muted; a long press starts repeated steps through SeekRunnable mode 2. Without
	 * a connected device a short tap does nothing.
	 */
	private View.OnTouchListener volumeMinusTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStartX = event.getX();
				touchStartY = event.getY();
				longPressFired = false;
				startLongPress(-100, 2);
				volumeMinusButton.setSelected(true);
				return true;
			case MotionEvent.ACTION_UP:
				if (!longPressFired) {
					onPressRelease(2, false);
					Logger.getInstance().log(1, "prev short click");
					BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
					if (btService != null && btService.getConnectedDevice() != null) {
						if (BasePlaybackService.isMuted()) {
							playback.toggleMute();
							return true;
						}
						// One level below the device's current level, with 0 as the floor: at
						// level 0 the result is -1, so 0 is sent.
						int volume = btService.getConnectedDevice().getVolumeLevel() - 1;
						if (volume < 0) {
							playback.setVolume(0);
							return true;
						}
						playback.setVolume(volume);
					}
					return true;
				}
				Logger.getInstance().log(1, "prev long click off");
				break;
			case MotionEvent.ACTION_MOVE: {
				float x = event.getX();
				float y = event.getY();
				int deltaX = Math.abs((int) (touchStartX - x));
				int deltaY = Math.abs((int) (touchStartY - y));
				if (deltaX < touchSlop && deltaY < touchSlop) {
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				break;
			default:
				return true;
			}
			onPressRelease(2, true);
			return true;
		}
	};

	/**
	 * Mirror of the minus listener with mode 3: the level rises by one and is capped at the device
	 * maximum.
	 */
	private View.OnTouchListener volumePlusTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStartX = event.getX();
				touchStartY = event.getY();
				longPressFired = false;
				startLongPress(-100, 3);
				volumePlusButton.setSelected(true);
				return true;
			case MotionEvent.ACTION_UP:
				if (!longPressFired) {
					onPressRelease(3, false);
					Logger.getInstance().log(1, "prev short click");
					BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
					if (btService != null && btService.getConnectedDevice() != null) {
						if (BasePlaybackService.isMuted()) {
							playback.toggleMute();
							return true;
						}
						// Example: level 40 with a maximum of 40 gives 41, which is above the
						// maximum, so 40 is sent.
						int volume = btService.getConnectedDevice().getVolumeLevel() + 1;
						if (volume > btService.getConnectedDevice().getMaxVolume()) {
							playback.setVolume(btService.getConnectedDevice().getMaxVolume());
							return true;
						}
						playback.setVolume(volume);
					}
					return true;
				}
				Logger.getInstance().log(1, "prev long click off");
				break;
			case MotionEvent.ACTION_MOVE: {
				float x = event.getX();
				float y = event.getY();
				int deltaX = Math.abs((int) (touchStartX - x));
				int deltaY = Math.abs((int) (touchStartY - y));
				if (deltaX < touchSlop && deltaY < touchSlop) {
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				break;
			default:
				return true;
			}
			onPressRelease(3, true);
			return true;
		}
	};

	/**
	 * Applies the state that setInitialState stored last. The constructor runs before the fragment
	 * is added, which is when setInitialSavedState accepts a state; a null stored state leaves the
	 * fragment to start fresh.
	 */
	public PlaybackFragment() {
		setInitialSavedState(initialSavedState);
	}

	/**
	 * Layout for the radio codec types. It hides the time, seek bar, cover layout and lyrics,
	 * zeroes the progress and hides all overflow rows. Unlike resetPlayer it leaves
	 * controlTrackInfo visible, the line that updateRadioInfo fills with preset text, and it
	 * restores the record cue's image and label. The record row shows again only when the panel is
	 * expanded and the device has cell 6 set for its position.
	 */
	private void resetPlayerUi() {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		panelPlayButton.setVisibility(View.GONE);
		controlTrackInfo.setVisibility(View.VISIBLE);
		setLyricsVisible(false);
		coverArtLayout.setEnabled(false);
		AppUtils.setVisibilityCompat(coverArtLayout, false);
		lyricsText.setEnabled(false);
		playtimeText.setVisibility(View.INVISIBLE);
		durationText.setVisibility(View.INVISIBLE);
		progressSeekBar.setVisibility(View.INVISIBLE);
		progressSeekBar.setProgress(0);
		playtimeText.setText(AppUtils.formatDuration(0L));
		durationText.setText(AppUtils.formatDuration(0L));
		overflowLayout.setVisibility(View.GONE);
		filecopyOverflowLayout.setVisibility(View.GONE);
		recOverflowLayout.setVisibility(View.GONE);
		lgtvOverflowLayout.setVisibility(View.GONE);
		recEditCueButton.setImageResource(R.drawable.bt_music_btn_more_rec);
		recEditCueButton.setContentDescription(getString(R.string.label_player_rec_btn));
		if (activityRef != null && activityRef.get() != null) {
			playtimeText.setContentDescription(AppUtils.formatDurationLocalized(activityRef.get(), 0L));
			if (btService != null && btService.getConnectedDevice() != null) {
				if (activityRef.get().isPanelExpanded() && btService.getConnectedDevice().isCellSet(btService.getConnectedDevice().getPosition(), 6)) {
					recOverflowLayout.setVisibility(View.VISIBLE);
				} else {
					recOverflowLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Cover and controls for codec types 16, 48, 64 and 65, the cases refreshAll sends here. Track
	 * text comes first from updateDeviceTrackInfo, then each codec type gets its panel icon and
	 * cover with the flat mask. Any other codec type keeps the current cover, while the controls
	 * are still refreshed.
	 */
	private void applyDeviceCover() {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null) {
			updateDeviceTrackInfo();
			switch (btService.getConnectedDevice().getCodecType()) {
			case 16:
				loadCoverArt(activityRef.get(), R.drawable.bt_img_miniplayer_function_cd, R.drawable.bt_music_img_function_cd, R.drawable.bt_music_img_album_cover_mask_none);
				break;
			case 48:
				loadCoverArt(activityRef.get(), R.drawable.bt_img_miniplayer_function_microsd, R.drawable.bt_music_img_function_microsd, R.drawable.bt_music_img_album_cover_mask_none);
				break;
			case 64:
			case 65:
				loadCoverArt(activityRef.get(), R.drawable.bt_img_miniplayer_function_usb, R.drawable.bt_music_img_function_usb, R.drawable.bt_music_img_album_cover_mask_none);
				break;
			default:
				break;
			}
			updateControls();
			updateButtonEnabledStates();
		}
	}

	/**
	 * Player state for a device-side track source. The track count line shows only for codec type
	 * 16 with disc type 0, source 16 available and a folder index other than -1. The mini-player
	 * button is hidden while recording, in demo mode, or at position 1 with the play flag;
	 * otherwise it shows pause or play.
	 */
	private void updateControls() {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null) {
			SpeakerDevice device = btService.getConnectedDevice();
			if (device.getCodecType() == 16 && device.getDiscType() == 0 && isSourceAvailable((byte) 16) && device.getFileFolderIndex() != -1) {
				controlTrackInfo.setVisibility(View.VISIBLE);
			} else {
				controlTrackInfo.setVisibility(View.INVISIBLE);
			}
			int descRes;
			// At position 5 the playing state comes from isDjStarted instead of isPlaying.
			if (device.getPosition() == 5 ? device.isDjStarted() : device.isPlaying()) {
				if (device.isRecordFlag() || device.isDemoOn() || device.getPosition() == 1 && device.isPlayFlag()) {
					panelPlayButton.setVisibility(View.GONE);
				} else {
					panelPlayButton.setVisibility(View.VISIBLE);
					panelPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_pause);
					descRes = R.string.label_pause;
					panelPlayButton.setContentDescription(getString(descRes));
				}
			} else if (device.isRecordFlag() || device.isDemoOn() || device.getPosition() == 1 && device.isPlayFlag()) {
				panelPlayButton.setVisibility(View.GONE);
			} else {
				panelPlayButton.setVisibility(View.VISIBLE);
				panelPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_play);
				descRes = R.string.label_play;
				panelPlayButton.setContentDescription(getString(descRes));
			}
			if (device.getPosition() == 1 && device.isPlayFlag()) {
				playtimeText.setVisibility(View.INVISIBLE);
			} else {
				playtimeText.setVisibility(View.VISIBLE);
			}
		}
		// The rest runs even without a device: lyrics and cover are hidden, and the seek bar is
		// hidden, disabled and zeroed with its duration. updateRecordControls then decides which
		// overflow row shows.
		setLyricsVisible(false);
		coverArtLayout.setEnabled(false);
		AppUtils.setVisibilityCompat(coverArtLayout, false);
		lyricsText.setEnabled(false);
		AppUtils.setVisibilityCompat(playtimeText, true);
		durationText.setVisibility(View.INVISIBLE);
		progressSeekBar.setVisibility(View.INVISIBLE);
		progressSeekBar.setEnabled(false);
		progressSeekBar.setProgress(0);
		durationText.setText(AppUtils.formatDuration(0L));
		overflowLayout.setVisibility(View.GONE);
		updateRecordControls();
	}

	/**
	 * Layout for the codec types that refreshAll groups here. Each codec type group picks a panel
	 * icon and cover, and the title always comes from the device frame tag; resetPlayer then hides
	 * time and seek bar. Codec types -80 and -79 come here from refreshAll but match no case, so
	 * their cover stays as it was and the title stays null, which clears both title views.
	 */
	private void updateAvFunction() {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null) {
			String title = null;
			switch (btService.getConnectedDevice().getCodecType()) {
			case -112:
			case 96:
				title = btService.getConnectedDevice().getFrameTag();
				loadCoverArt(activityRef.get(), R.drawable.bt_img_miniplayer_function_portable, R.drawable.bt_music_img_function_portable, R.drawable.bt_music_img_album_cover_mask_none);
				break;
			case -64:
			case -63:
			case -62:
				title = btService.getConnectedDevice().getFrameTag();
				loadCoverArt(activityRef.get(), R.drawable.bt_img_miniplayer_function_hdmi, R.drawable.bt_music_img_function_hdmi, R.drawable.bt_music_img_album_cover_mask_none);
				break;
			case -61:
				title = btService.getConnectedDevice().getFrameTag();
				loadCoverArt(activityRef.get(), R.drawable.bt_img_miniplayer_function_arc, R.drawable.bt_music_img_function_arc, R.drawable.bt_music_img_album_cover_mask_none);
				break;
			case -48:
			case -47:
			case -32:
				title = btService.getConnectedDevice().getFrameTag();
				loadCoverArt(activityRef.get(), R.drawable.bt_img_miniplayer_function_optical, R.drawable.bt_music_img_function_optical, R.drawable.bt_music_img_album_cover_mask_none);
				break;
			case 8:
				title = btService.getConnectedDevice().getFrameTag();
				loadCoverArt(activityRef.get(), R.drawable.bt_img_miniplayer_function_bluetooth, R.drawable.bt_music_img_function_bluetooth, R.drawable.bt_music_img_album_cover_mask_none);
				break;
			case 9:
				title = btService.getConnectedDevice().getFrameTag();
				loadCoverArt(activityRef.get(), R.drawable.bt_img_miniplayer_function_lgtv, R.drawable.bt_music_img_function_lgtv, R.drawable.bt_music_img_album_cover_mask_none);
				break;
			case 80:
			case 81:
			case 82:
				title = btService.getConnectedDevice().getFrameTag();
				loadCoverArt(activityRef.get(), R.drawable.bt_img_miniplayer_function_aux, R.drawable.bt_music_img_function_aux, R.drawable.bt_music_img_album_cover_mask_none);
				break;
			default:
				break;
			}
			// The mini-player title is the device's Bluetooth name, and its spoken label puts the
			// player label in front of it.
			panelTrackTitle.setText(btService.getConnectedDevice().getBluetoothName());
			panelTrackTitle.setContentDescription(getString(R.string.label_player) + ", " + panelTrackTitle.getText());
			panelTrackInfo.setText(title);
			controlTrackTitle.setText(title);
			resetPlayer();
			updateButtonEnabledStates();
		}
	}

	/**
	 * Hides every track-related view, disables the seek bar and zeroes progress, time and
	 * duration; updateRecordControls at the end may show one overflow row again.
	 */
	private void resetPlayer() {
		panelPlayButton.setVisibility(View.GONE);
		controlTrackInfo.setVisibility(View.INVISIBLE);
		setLyricsVisible(false);
		coverArtLayout.setEnabled(false);
		AppUtils.setVisibilityCompat(coverArtLayout, false);
		lyricsText.setEnabled(false);
		playtimeText.setVisibility(View.INVISIBLE);
		durationText.setVisibility(View.INVISIBLE);
		progressSeekBar.setVisibility(View.INVISIBLE);
		progressSeekBar.setEnabled(false);
		progressSeekBar.setProgress(0);
		playtimeText.setText(AppUtils.formatDuration(0L));
		playtimeText.setContentDescription(AppUtils.formatDurationLocalized(activityRef.get(), 0L));
		durationText.setText(AppUtils.formatDuration(0L));
		overflowLayout.setVisibility(View.GONE);
		updateRecordControls();
	}

	/**
	 * Layout for codec type 10: onPadsChanged writes the name, source text and time, then the
	 * fixed cover loads and the play button and enabled states are refreshed.
	 */
	private void updateSoundCapsuleView() {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null) {
			onPadsChanged();
			loadCoverArt(activityRef.get(), R.drawable.bt_img_miniplayer_function_soundcapsule2, R.drawable.bt_music_img_function_soundcapsule2, R.drawable.bt_music_img_album_cover_mask_none);
			updatePlayButtonState();
			updateButtonEnabledStates();
		}
	}

	/**
	 * Unlike setPlaying, this shows the mini-player button whenever a device is connected and
	 * takes its icon from the device's own isPlaying. Time stays visible, while duration and seek
	 * bar are hidden.
	 */
	private void updatePlayButtonState() {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null) {
			if (btService.getConnectedDevice().isPlaying()) {
				panelPlayButton.setVisibility(View.VISIBLE);
				panelPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_pause);
				panelPlayButton.setContentDescription(getString(R.string.label_pause));
			} else {
				panelPlayButton.setVisibility(View.VISIBLE);
				panelPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_play);
				panelPlayButton.setContentDescription(getString(R.string.label_play));
			}
		}
		controlTrackInfo.setVisibility(View.INVISIBLE);
		setLyricsVisible(false);
		coverArtLayout.setEnabled(false);
		AppUtils.setVisibilityCompat(coverArtLayout, false);
		lyricsText.setEnabled(false);
		playtimeText.setVisibility(View.VISIBLE);
		AppUtils.setVisibilityCompat(playtimeText, true);
		durationText.setVisibility(View.INVISIBLE);
		progressSeekBar.setVisibility(View.INVISIBLE);
		progressSeekBar.setEnabled(false);
		progressSeekBar.setProgress(0);
		durationText.setText(AppUtils.formatDuration(0L));
		overflowLayout.setVisibility(View.GONE);
		updateRecordControls();
	}

	/**
	 * Enables the transport, volume, repeat, shuffle and playlist buttons from isCellSet checks on
	 * the device's current position. It does nothing unless both services exist and a device is
	 * connected.
	 */
	private void updateButtonEnabledStates() {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		BasePlaybackService playService = LgxBoomBaseActivity.getPlaybackService();
		if (btService != null && btService.getConnectedDevice() != null && playService != null) {
			int source = btService.getConnectedDevice().getPosition();
			// Positions 10, 11 and 12 get the radio labels for the skip buttons and, below, a
			// disabled play button; every other position uses the track skip labels.
			if (source != 10 && source != 11 && source != 12) {
				prevButton.setContentDescription(getString(R.string.label_prev_skip));
				nextButton.setContentDescription(getString(R.string.label_next_skip));
			} else {
				prevButton.setContentDescription(getString(R.string.label_radio_prev));
				nextButton.setContentDescription(getString(R.string.label_radio_next));
			}
			// The play icon is reset here, and only the enabled path lets setPlaying change it to
			// pause, so a disabled play button shows play.
			playButton.setImageResource(R.drawable.bt_btn_player_play);
			playButton.setContentDescription(getString(R.string.label_play));
			// Cell 12 gates the transport buttons; position 1 with disc type -2 disables them even
			// when the cell is set.
			if (btService.getConnectedDevice().isCellSet(source, 12) && (btService.getConnectedDevice().getPosition() != 1 || btService.getConnectedDevice().getDiscType() != -2)) {
				if (source != 10 && source != 11 && source != 12) {
					playButton.setEnabled(true);
					setPlaying(playService.isPlaying());
				} else {
					playButton.setEnabled(false);
				}
				// Position 9 disables previous and next, and also disables play when the multi
				// offset is 0.
				if (source != 9) {
					prevButton.setEnabled(true);
					nextButton.setEnabled(true);
				} else {
					if (btService.getConnectedDevice().getMultiOffset() == 0) {
						playButton.setEnabled(false);
					}
					prevButton.setEnabled(false);
					nextButton.setEnabled(false);
				}
			} else {
				playButton.setEnabled(false);
				prevButton.setEnabled(false);
				nextButton.setEnabled(false);
			}
			// Cell 0 gates all volume controls; cell 3 disables only the mute button.
			if (btService.getConnectedDevice().isCellSet(source, 0)) {
				volumeSeekBar.setEnabled(true);
				if (btService.getConnectedDevice().isCellSet(source, 3)) {
					muteButton.setEnabled(false);
				} else {
					muteButton.setEnabled(true);
				}
				volumeButtonLayout.setEnabled(true);
			} else {
				volumeSeekBar.setEnabled(false);
				muteButton.setEnabled(false);
				volumeButtonLayout.setEnabled(false);
			}
			// Without cell 18, or at position 1 with disc type -2, the device's repeat mode is
			// forced to NONE and its shuffle turned off before the icons are redrawn, so the
			// disabled buttons never show an active mode.
			if (btService.getConnectedDevice().isCellSet(source, 18) && (btService.getConnectedDevice().getPosition() != 1 || btService.getConnectedDevice().getDiscType() != -2)) {
				repeatButton.setEnabled(true);
				if (source != 9) {
					shuffleButton.setEnabled(true);
				} else {
					shuffleButton.setEnabled(false);
				}
			} else {
				btService.getConnectedDevice().setRepeatModeValue(BasePlaybackService.RepeatMode.NONE);
				btService.getConnectedDevice().setJukeShuffle(false);
				updateShuffleRepeatIcons();
				repeatButton.setEnabled(false);
				shuffleButton.setEnabled(false);
			}
			// The playlist button needs cell 15, an available current codec type as judged by
			// isSourceAvailable, and a position outside 10 to 12.
			if (btService.getConnectedDevice().isCellSet(source, 15) && isSourceAvailable(btService.getConnectedDevice().getCodecType()) && source != 10 && source != 11 && source != 12) {
				gotoPlaylistButton.setEnabled(true);
			} else {
				gotoPlaylistButton.setEnabled(false);
			}
		}
	}

	/**
	 * Enabled states for the local player. Transport, repeat and shuffle follow whether
	 * BasePlaybackService has a current track; with none, setShuffleAndRepeat also resets shuffle
	 * and repeat in the service. Seek bar, playlist, favorite and add buttons are always enabled
	 * here. Volume controls stay enabled with no device and otherwise follow cells 0 and 3.
	 */
	private void updateControlsEnabled() {
		if (BasePlaybackService.getCurrentTrack() != null) {
			playButton.setEnabled(true);
			prevButton.setEnabled(true);
			nextButton.setEnabled(true);
			repeatButton.setEnabled(true);
			shuffleButton.setEnabled(true);
		} else {
			playButton.setEnabled(false);
			prevButton.setEnabled(false);
			nextButton.setEnabled(false);
			setShuffleAndRepeat(false, BasePlaybackService.RepeatMode.NONE);
			repeatButton.setEnabled(false);
			shuffleButton.setEnabled(false);
		}
		prevButton.setContentDescription(getString(R.string.label_prev_skip));
		nextButton.setContentDescription(getString(R.string.label_next_skip));
		progressSeekBar.setEnabled(true);
		gotoPlaylistButton.setEnabled(true);
		favoriteButton.setEnabled(true);
		addToPlaylistButton.setEnabled(true);
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null) {
			int source = btService.getConnectedDevice().getPosition();
			if (!btService.getConnectedDevice().isCellSet(source, 0)) {
				volumeSeekBar.setEnabled(false);
				muteButton.setEnabled(false);
				volumeButtonLayout.setEnabled(false);
				// The early return skips the enabling of volumeButtonLayout at the end, so it
				// stays disabled.
				return;
			}
			volumeSeekBar.setEnabled(true);
			if (btService.getConnectedDevice().isCellSet(source, 3)) {
				muteButton.setEnabled(false);
			} else {
				muteButton.setEnabled(true);
			}
		} else {
			volumeSeekBar.setEnabled(true);
			muteButton.setEnabled(true);
		}
		volumeButtonLayout.setEnabled(true);
	}

	/**
	 * Full refresh used by onResume: refreshAll first, then the overflow rows.
	 */
	private void refreshUi() {
		refreshAll();
		updateRecordControls();
	}

	/**
	 * Looks the current track up in the favorites table by its data path; SelectArg binds the path
	 * as a query argument instead of pasting it into the SQL. No track, no path, or an SQL error
	 * gives false. The query runs on the calling thread.
	 */
	private boolean isFavorite() {
		Song song = BasePlaybackService.getCurrentTrack();
		if (song != null && song.getDataPath() != null) {
			try {
				QueryBuilder<FavoriteEntry, Long> queryBuilder = playlistDbHelper.getFavoriteDao().queryBuilder();
				queryBuilder.where().eq("data", new SelectArg(song.getDataPath()));
				return queryBuilder.queryForFirst() != null;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * Closes the function chooser if it is showing; dismissAllowingStateLoss works even after the
	 * activity has saved its state.
	 */
	private void dismissFunctionDialog() {
		FunctionSelectFragment dialog = (FunctionSelectFragment) activityRef.get().getSupportFragmentManager().findFragmentByTag("playback_function_select_dialog");
		if (dialog != null && dialog.isAdded()) {
			dialog.dismissAllowingStateLoss();
		}
	}

	/**
	 * Posted 200 ms after the panel expands; it sends a focus event from the close button.
	 */
	private void sendAccessibilityUpdate() {
		panelCloseButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
	}

	/**
	 * Runs on every global layout until it succeeds once. The blurred cover is sized to two thirds
	 * of the mask's shorter side, rounded: a 900 by 1200 mask gives 900 times 0.667 plus 0.5,
	 * which is 600.8, so 600. A zero size means the mask is not laid out yet, and the next layout
	 * retries.
	 */
	private void updateCoverSize() {
		int width = coverArtMask.getWidth();
		int height = coverArtMask.getHeight();
		if (width > 0 && height > 0 && !coverSized) {
			int size = width > height ? height : width;
			int coverSize = (int) (size * 0.667 + 0.5);
			setViewSize(coverArtBlur, coverSize, coverSize);
			coverSized = true;
		}
	}

	// Starts copying files to the selected storage; copyType is sent as the copy mode.
	private void sendRecordStart(int copyType, int location) {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null) {
			// Payload bytes: 1 (the copy done button sends 0 here), the copy type, the current
			// codec type, and the destination source id.
			byte[] params = new byte[4];
			params[0] = 1;
			params[1] = (byte) copyType;
			// recordLocation keeps the copy type even when the method returns early below, which
			// is what lets the storage chooser's answer resend it.
			recordLocation = copyType;
			// With slot group flag 38 the only destination is source 66, and nothing is sent when
			// it is unavailable.
			if (btService.getConnectedDevice().isSlotGroupFlagSet(38)) {
				if (!isSourceAvailable((byte) 66)) {
					return;
				}
				params[2] = btService.getConnectedDevice().getCodecType();
				params[3] = 66;
			} else {
				byte function = btService.getConnectedDevice().getCodecType();
				// Codec types 64 and 65 copy to each other and ignore location. Codec types other
				// than 16, 64 and 65 send nothing.
				if (function != 16) {
					switch (function) {
					case 64:
						params[2] = btService.getConnectedDevice().getCodecType();
						params[3] = 65;
						break;
					case 65:
						params[2] = btService.getConnectedDevice().getCodecType();
						params[3] = 64;
						break;
					default:
						return;
					}
				} else {
					// Codec type 16: location 0 picks source 64 and location 1 picks source 65,
					// each only when available; any other location chooses the destination below.
					switch (location) {
					case 0:
						if (isSourceAvailable((byte) 64)) {
							params[2] = btService.getConnectedDevice().getCodecType();
							params[3] = 64;
							break;
						}
						return;
					case 1:
						if (isSourceAvailable((byte) 65)) {
							params[2] = btService.getConnectedDevice().getCodecType();
							params[3] = 65;
							break;
						}
						return;
					default:
						// With slot group flag 9 only source 64 is used.
						if (btService.getConnectedDevice().isSlotGroupFlagSet(9)) {
							if (isSourceAvailable((byte) 64)) {
								params[2] = btService.getConnectedDevice().getCodecType();
								params[3] = 64;
								break;
							}
							return;
						}
						// When both 64 and 65 are available the user picks: the storage chooser
						// targets this fragment with request 113 and nothing is sent yet. Example:
						// copy type 1, location -1, both available: the chooser opens, the user
						// picks 1, and onActivityResult calls sendRecordStart(1, 1), which sends
						// destination 65.
						if (isSourceAvailable((byte) 64) && isSourceAvailable((byte) 65)) {
							StorageLocationFragment dialog = StorageLocationFragment.newInstance(false, false);
							dialog.setTargetFragment(this, 113);
							dialog.show(activityRef.get().getSupportFragmentManager(), "record_storage_select_dialog");
							return;
						}
						// With a single available storage it is used without asking; with none,
						// nothing is sent.
						if (isSourceAvailable((byte) 64)) {
							params[2] = btService.getConnectedDevice().getCodecType();
							params[3] = 64;
							break;
						}
						if (isSourceAvailable((byte) 65)) {
							params[2] = btService.getConnectedDevice().getCodecType();
							params[3] = 65;
							break;
						}
						return;
					}
				}
			}
			// Command 17 with a four-byte payload.
			btService.sendSppData(0, 17, 4, params);
		}
	}

	/**
	 * Ends a press begun by startLongPress. It acts only while longPressRunnable is set, which
	 * covers a pending runnable and one that already fired; a second release is then a no-op. view
	 * 0 and 1 are previous and next, 2 and 3 are volume down and up, and any other value ends both
	 * kinds of loop.
	 */
	private void onPressRelease(int view, boolean enable) {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		PlaybackFragment.LongPressRunnable runnable = longPressRunnable;
		if (runnable != null) {
			// Removing the callback stops a long press that has not fired yet, so a short tap
			// never starts a scan.
			handler.removeCallbacks(runnable);
			longPressRunnable = null;
			switch (view) {
			case 0:
				// After a long press on a device whose codec type is not 7, the device gets
				// request 18, the counterpart of request 17 that startPressAction sent. Otherwise
				// setPaused(false) ends the local ScanRunnable loop, which runs while isPaused is
				// true.
				if (enable && btService != null && btService.getConnectedDevice() != null && btService.getConnectedDevice().getCodecType() != 7) {
					btService.sendSppRequest(btService.getConnectedDevice().getCodecType(), 18);
					break;
				}
				BasePlaybackService.setPaused(false);
				break;
			case 1:
				// Next counterpart: request 16 pairs with request 15 from startPressAction;
				// otherwise the local scan loop ends.
				if (enable && btService != null && btService.getConnectedDevice() != null && btService.getConnectedDevice().getCodecType() != 7) {
					btService.sendSppRequest(btService.getConnectedDevice().getCodecType(), 16);
					break;
				}
				BasePlaybackService.setPaused(false);
				break;
			case 2:
			case 3:
				// Clearing the held flag makes SeekRunnable leave its loop on its next check.
				if (btService != null && btService.getConnectedDevice() != null) {
					btService.getConnectedDevice().setVolumeKeyHeld(false);
				}
				break;
			// onPause passes -1, so no scan or volume loop keeps running after the fragment
			// pauses.
			default:
				BasePlaybackService.setPaused(false);
				if (btService != null && btService.getConnectedDevice() != null) {
					btService.getConnectedDevice().setVolumeKeyHeld(false);
				}
				break;
			}
			// All four buttons are unselected, whichever one was pressed.
			prevButton.setSelected(false);
			nextButton.setSelected(false);
			volumePlusButton.setSelected(false);
			volumeMinusButton.setSelected(false);
		}
	}

	/**
	 * Loads resource images: the small panel icon resized to the panel dimensions, the large cover
	 * and lyrics background fitted and center-cropped, and a mask on top. A load with the same
	 * cover resource at the same root width is skipped, while a changed width forces a reload.
	 * Pending Picasso requests on all four views are cancelled first, so an earlier load still in
	 * flight cannot overwrite the new images.
	 */
	private void loadCoverArt(Context context, int panelIconRes, int coverRes, int maskRes) {
		if (rootView.getWidth() == lastCoverWidth) {
			String key = lastCoverKey;
			if (key != null && key.equals(String.valueOf(coverRes))) {
				return;
			}
		}
		Picasso.with(context).cancelRequest(coverArt);
		Picasso.with(context).cancelRequest(coverArtBlur);
		Picasso.with(context).cancelRequest(lyricsCoverArt);
		Picasso.with(context).cancelRequest(coverArtMask);
		Picasso.with(context).load(panelIconRes).placeholder(R.drawable.bt_img_miniplayer_function_default).error(R.drawable.bt_img_miniplayer_function_default)
				.resizeDimen(R.dimen.playback_panel_head_cover_art_width, R.dimen.playback_panel_head_cover_art_height).into(coverArt);
		Picasso.with(context).load(coverRes).fit().centerCrop().placeholder(R.drawable.bt_music_img_function_default).error(R.drawable.bt_music_img_function_default).into(coverArtBlur);
		Picasso.with(context).load(coverRes).fit().centerCrop().placeholder(R.drawable.bt_music_img_function_default).error(R.drawable.bt_music_img_function_default).into(lyricsCoverArt);
		Picasso.with(context).load(maskRes).into(coverArtMask);
		// The key and width recorded here are what the early return compares against; loadCoverUri
		// shares both fields, using a URI string or DEFAULT as its key.
		lastCoverKey = String.valueOf(coverRes);
		lastCoverWidth = rootView.getWidth();
	}

	/**
	 * Cover loader for tracks. A non-empty URI goes into all three image views with the default
	 * cover as placeholder and error image; a null or empty URI shows the default cover. Both use
	 * the album mask, unlike the flat mask the device layouts use, and a repeated key at the same
	 * root width is skipped as in loadCoverArt.
	 */
	private void loadCoverUri(Context context, Uri uri) {
		String key;
		if (uri != null && !uri.toString().isEmpty()) {
			if (rootView.getWidth() == lastCoverWidth) {
				String lastKey = lastCoverKey;
				if (lastKey != null && lastKey.equals(uri.toString())) {
					return;
				}
			}
			Picasso.with(context).cancelRequest(coverArt);
			Picasso.with(context).cancelRequest(coverArtBlur);
			Picasso.with(context).cancelRequest(lyricsCoverArt);
			Picasso.with(context).cancelRequest(coverArtMask);
			Picasso.with(context).load(uri).placeholder(R.drawable.bt_music_img_function_default).error(R.drawable.bt_music_img_function_default)
					.resizeDimen(R.dimen.playback_panel_head_cover_art_width, R.dimen.playback_panel_head_cover_art_height).into(coverArt);
			Picasso.with(context).load(uri).fit().centerCrop().placeholder(R.drawable.bt_music_img_function_default).error(R.drawable.bt_music_img_function_default).into(coverArtBlur);
			Picasso.with(context).load(uri).fit().centerCrop().placeholder(R.drawable.bt_music_img_function_default).error(R.drawable.bt_music_img_function_default).into(lyricsCoverArt);
			Picasso.with(context).load(R.drawable.bt_music_img_album_cover_mask).into(coverArtMask);
			key = uri.toString();
		} else {
			if (rootView.getWidth() == lastCoverWidth) {
				String lastKey = lastCoverKey;
				if (lastKey != null && lastKey.equals("DEFAULT")) {
					return;
				}
			}
			Picasso.with(context).cancelRequest(coverArt);
			Picasso.with(context).cancelRequest(coverArtBlur);
			Picasso.with(context).cancelRequest(lyricsCoverArt);
			Picasso.with(context).cancelRequest(coverArtMask);
			Picasso.with(context).load(R.drawable.bt_music_img_function_default).fit().into(coverArt);
			Picasso.with(context).load(R.drawable.bt_music_img_function_default).fit().centerCrop().into(coverArtBlur);
			Picasso.with(context).load(R.drawable.bt_music_img_function_default).fit().centerCrop().into(lyricsCoverArt);
			Picasso.with(context).load(R.drawable.bt_music_img_album_cover_mask).into(coverArtMask);
			// DEFAULT marks the default-cover state, so a track without art is not reloaded on
			// every bind.
			key = "DEFAULT";
		}
		lastCoverKey = key;
		lastCoverWidth = rootView.getWidth();
	}

	/**
	 * Stored statically and picked up by the constructor of the next PlaybackFragment.
	 */
	public static void setInitialState(Fragment.SavedState savedState) {
		PlaybackFragment.initialSavedState = savedState;
	}

	/**
	 * Click path of the plus button, reached through performClick because the touch listener
	 * consumes taps. When muted it only unmutes and announces the current level. Otherwise it
	 * sends one level more, capped at the maximum, and announces the computed level. The
	 * announcement lives in the content description, which the button's delegate resets to the
	 * plain label on any non-click event.
	 */
	private void announceVolumeUp(View v) {
		BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null) {
			int announced;
			if (BasePlaybackService.isMuted()) {
				playback.toggleMute();
				announced = btService.getConnectedDevice().getVolumeLevel();
			} else {
				int volume = btService.getConnectedDevice().getVolumeLevel() + 1;
				if (volume > btService.getConnectedDevice().getMaxVolume()) {
					playback.setVolume(btService.getConnectedDevice().getMaxVolume());
				} else {
					playback.setVolume(volume);
				}
				announced = volume;
			}
			v.setContentDescription(getString(R.string.label_volume_feedback, announced));
		}
	}

	/**
	 * A source counts as available when the device reports value 2 or 4 for it; no service, no
	 * device, or any other value means unavailable. It is called with the current codec type and
	 * with source ids 16, 64, 65 and 66 throughout the record and copy logic.
	 */
	private boolean isSourceAvailable(byte source) {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		return btService != null && btService.getConnectedDevice() != null && (btService.getConnectedDevice().getSourceValue(source) == 2 || btService.getConnectedDevice().getSourceValue(source) == 4);
	}

	/**
	 * Returns false without touching the view when it already has that size, which avoids a
	 * needless relayout. Otherwise it sets the new size, which triggers a layout. The view must
	 * already have layout params.
	 */
	private boolean setViewSize(View v, int width, int height) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		if (params.height == height && params.width == width) {
			return false;
		}
		params.height = height;
		params.width = width;
		v.setLayoutParams(params);
		return true;
	}

	/**
	 * Shows the seek thumb only while a finger is down. mutate() gives this bar its own copy of
	 * the thumb drawable, so the alpha change does not reach other views that share it. Returning
	 * false lets the seek bar still handle the touch itself.
	 */
	private boolean onSeekBarTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			progressSeekBar.getThumb().mutate().setAlpha(255);
			return false;
		case MotionEvent.ACTION_UP:
			progressSeekBar.getThumb().mutate().setAlpha(0);
			return false;
		default:
			return false;
		}
	}

	/**
	 * Starts a device recording with a three-byte payload: 1, the current codec type and the
	 * destination id. The destination is chosen as in the codec type 16 branch of sendRecordStart
	 * but for every codec type. Flag 38 uses 66, location 0 or 1 picks 64 or 65, and a default
	 * location asks through the storage chooser when both are available. This chooser gets true as
	 * its second argument, and onActivityResult tells the two callers' answers apart by is_rec.
	 */
	private void startRecording(int location) {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null) {
			byte[] params = new byte[3];
			params[0] = 1;
			if (btService.getConnectedDevice().isSlotGroupFlagSet(38)) {
				if (!isSourceAvailable((byte) 66)) {
					return;
				}
				params[1] = btService.getConnectedDevice().getCodecType();
				params[2] = 66;
			} else {
				switch (location) {
				case 0:
					if (isSourceAvailable((byte) 64)) {
						params[1] = btService.getConnectedDevice().getCodecType();
						params[2] = 64;
						break;
					}
					return;
				case 1:
					if (isSourceAvailable((byte) 65)) {
						params[1] = btService.getConnectedDevice().getCodecType();
						params[2] = 65;
						break;
					}
					return;
				default:
					if (btService.getConnectedDevice().isSlotGroupFlagSet(9)) {
						if (isSourceAvailable((byte) 64)) {
							params[1] = btService.getConnectedDevice().getCodecType();
							params[2] = 64;
							break;
						}
						return;
					}
					if (isSourceAvailable((byte) 64) && isSourceAvailable((byte) 65)) {
						StorageLocationFragment dialog = StorageLocationFragment.newInstance(false, true);
						dialog.setTargetFragment(this, 113);
						dialog.show(activityRef.get().getSupportFragmentManager(), "record_storage_select_dialog");
						return;
					}
					if (isSourceAvailable((byte) 64)) {
						params[1] = btService.getConnectedDevice().getCodecType();
						params[2] = 64;
						break;
					}
					if (isSourceAvailable((byte) 65)) {
						params[1] = btService.getConnectedDevice().getCodecType();
						params[2] = 65;
						break;
					}
					return;
				}
			}
			// Command 16; recButton and recDoneButton stop recording with the same command and a
			// first byte of 0.
			btService.sendSppData(0, 16, 3, params);
		}
	}

	/**
	 * Schedules LongPressRunnable after the system long-press timeout minus delayOffset. An
	 * existing runnable is reused unchanged and keeps its mode, so onPressRelease must clear the
	 * field between presses for a new mode to take effect.
	 */
	private void startLongPress(int delayOffset, int viewType) {
		longPressFired = false;
		if (longPressRunnable == null) {
			longPressRunnable = new PlaybackFragment.LongPressRunnable(viewType);
		}
		handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout() - delayOffset);
	}

	/**
	 * Click path of the minus button: like announceVolumeUp, but one level down, with 0 as the
	 * floor.
	 */
	private void announceVolumeDown(View v) {
		BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null) {
			int announced;
			if (BasePlaybackService.isMuted()) {
				playback.toggleMute();
				announced = btService.getConnectedDevice().getVolumeLevel();
			} else {
				int volume = btService.getConnectedDevice().getVolumeLevel() - 1;
				if (volume < 0) {
					playback.setVolume(0);
				} else {
					playback.setVolume(volume);
				}
				announced = volume;
			}
			v.setContentDescription(getString(R.string.label_volume_feedback, announced));
		}
	}

	/**
	 * Click path of the next button for performClick; it matches the short-tap action of
	 * nextTouchListener.
	 */
	private static void onNextClickStatic(View v) {
		BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
		if (playback != null && !playback.skipTrack(true)) {
			playback.stop();
		}
	}

	/**
	 * Publishes the current track's id, artist, album, title, duration, position and play state
	 * under the given action. Nothing is sent without a playback service, a current track and an
	 * activity.
	 */
	private void sendPlaybackBroadcast(String action) {
		Intent intent = new Intent(action);
		BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
		if (playback != null && BasePlaybackService.getCurrentTrack() != null && activityRef != null && activityRef.get() != null) {
			intent.putExtra("id", Long.valueOf(BasePlaybackService.getCurrentTrack().getId()));
			intent.putExtra("artist", BasePlaybackService.getCurrentTrack().getArtist());
			intent.putExtra("album", BasePlaybackService.getCurrentTrack().getAlbum());
			intent.putExtra("track", BasePlaybackService.getCurrentTrack().getTitle());
			intent.putExtra("playing", playback.isPlaying());
			intent.putExtra("duration", BasePlaybackService.getCurrentTrack().getDuration());
			intent.putExtra("position", BasePlaybackService.getPosition());
			activityRef.get().sendBroadcast(intent);
		}
	}

	/**
	 * Click path of the previous button, matching the short tap in prevTouchListener.
	 */
	private static void onPrevClickStatic(View v) {
		BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
		if (playback != null) {
			playback.playPrevious();
		}
	}

	/**
	 * Switches between the mini-player and full-player layouts. Expanded, the standard overflow
	 * row shows for the local source and hides for other devices; updateRecordControls may then
	 * replace it with the record, copy or TV row, and the close button sends a focus event 200 ms
	 * later. Collapsed, every overflow row is hidden.
	 */
	private void setPanelExpanded(boolean expanded) {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (expanded) {
			panelCollapsedLayout.setVisibility(View.GONE);
			panelExpandedLayout.setVisibility(View.VISIBLE);
			if (btService != null && btService.getConnectedDevice() != null && btService.getConnectedDevice().getCodecType() != 7) {
				overflowLayout.setVisibility(View.GONE);
			} else {
				overflowLayout.setVisibility(View.VISIBLE);
			}
			updateRecordControls();
			handler.postDelayed(() -> sendAccessibilityUpdate(), 200L);
		} else {
			panelCollapsedLayout.setVisibility(View.VISIBLE);
			panelExpandedLayout.setVisibility(View.GONE);
			overflowLayout.setVisibility(View.GONE);
			recOverflowLayout.setVisibility(View.GONE);
			filecopyOverflowLayout.setVisibility(View.GONE);
			lgtvOverflowLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the repeat mode from the device when a device with codec type other than 7 is
	 * connected, and from BasePlaybackService otherwise. A mode outside the four cases returns
	 * with icon and label unchanged.
	 */
	private void updateRepeatIcon() {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		String description;
		if (btService != null && btService.getConnectedDevice() != null && btService.getConnectedDevice().getCodecType() != 7) {
			switch (btService.getConnectedDevice().getRepeatMode()) {
			case NONE:
				repeatButton.setImageResource(R.drawable.bt_btn_player_reply_none);
				description = getString(R.string.label_repeat_off);
				break;
			case ONE:
				repeatButton.setImageResource(R.drawable.bt_btn_player_reply_one);
				description = getString(R.string.label_repeat_one);
				break;
			case FOLDER:
				repeatButton.setImageResource(R.drawable.bt_btn_player_reply_folder);
				description = getString(R.string.label_repeat_folder);
				break;
			case ALL:
				repeatButton.setImageResource(R.drawable.bt_btn_player_reply_all);
				description = getString(R.string.label_repeat_all);
				break;
			default:
				return;
			}
		} else {
			switch (BasePlaybackService.getRepeatMode()) {
			case NONE:
				repeatButton.setImageResource(R.drawable.bt_btn_player_reply_none);
				description = getString(R.string.label_repeat_off);
				break;
			case ONE:
				repeatButton.setImageResource(R.drawable.bt_btn_player_reply_one);
				description = getString(R.string.label_repeat_one);
				break;
			case FOLDER:
				repeatButton.setImageResource(R.drawable.bt_btn_player_reply_folder);
				description = getString(R.string.label_repeat_folder);
				break;
			case ALL:
				repeatButton.setImageResource(R.drawable.bt_btn_player_reply_all);
				description = getString(R.string.label_repeat_all);
				break;
			default:
				return;
			}
		}
		repeatButton.setContentDescription(description);
	}

	/**
	 * Same source rule as updateRepeatIcon: the device's juke shuffle flag for such a device,
	 * otherwise the service's shuffle flag.
	 */
	private void updateShuffleIcon() {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null && btService.getConnectedDevice().getCodecType() != 7 ? btService.getConnectedDevice().isJukeShuffle() : BasePlaybackService.isShuffle()) {
			shuffleButton.setImageResource(R.drawable.bt_btn_player_shuffle_on);
			shuffleButton.setContentDescription(getString(R.string.label_shuffle_on));
		} else {
			shuffleButton.setImageResource(R.drawable.bt_btn_player_shuffle_off);
			shuffleButton.setContentDescription(getString(R.string.label_shuffle_off));
		}
	}

	/**
	 * Shows the full local-track layout: time, duration, seek bar, cover and lyrics are enabled.
	 * The mini-player button appears only with a current track and no recording on a connected
	 * device. After updateControlsEnabled, the standard overflow row shows only while the panel is
	 * expanded, and updateRecordControls has the final say on the rows.
	 */
	private void updatePlayingState() {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (BasePlaybackService.getCurrentTrack() != null && (btService == null || btService.getConnectedDevice() == null || !btService.getConnectedDevice().isRecordFlag())) {
			BasePlaybackService playService = LgxBoomBaseActivity.getPlaybackService();
			panelPlayButton.setVisibility(View.VISIBLE);
			if (playService != null && playService.isPlaying()) {
				panelPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_pause);
				panelPlayButton.setContentDescription(getString(R.string.label_pause));
				playButton.setImageResource(R.drawable.bt_btn_player_pause);
				playButton.setContentDescription(getString(R.string.label_pause));
			} else {
				panelPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_play);
				panelPlayButton.setContentDescription(getString(R.string.label_play));
				playButton.setImageResource(R.drawable.bt_btn_player_play);
				playButton.setContentDescription(getString(R.string.label_play));
			}
		} else {
			playButton.setImageResource(R.drawable.bt_btn_player_play);
			playButton.setContentDescription(getString(R.string.label_play));
			panelPlayButton.setVisibility(View.GONE);
		}
		panelTrackInfo.setVisibility(View.VISIBLE);
		controlTrackInfo.setVisibility(View.VISIBLE);
		playtimeText.setVisibility(View.VISIBLE);
		AppUtils.setVisibilityCompat(playtimeText, false);
		durationText.setVisibility(View.VISIBLE);
		progressSeekBar.setVisibility(View.VISIBLE);
		progressSeekBar.setEnabled(true);
		coverArtLayout.setEnabled(true);
		AppUtils.setVisibilityCompat(coverArtLayout, true);
		lyricsText.setEnabled(true);
		updateControlsEnabled();
		recOverflowLayout.setVisibility(View.GONE);
		filecopyOverflowLayout.setVisibility(View.GONE);
		if (activityRef != null && activityRef.get() != null && activityRef.get().isPanelExpanded()) {
			overflowLayout.setVisibility(View.VISIBLE);
		} else {
			overflowLayout.setVisibility(View.GONE);
		}
		updateRecordControls();
	}

	/**
	 * Radio layout for codec types -127, -126 and -125. Texts, reset and enabled states run first;
	 * a codec type outside those three returns before any cover loads.
	 */
	private void updateRadioCover() {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null) {
			updateRadioInfo();
			resetPlayerUi();
			updateButtonEnabledStates();
			int panelIconRes;
			int coverRes;
			switch (btService.getConnectedDevice().getCodecType()) {
			case -127:
				panelIconRes = R.drawable.bt_img_miniplayer_function_radiofm;
				coverRes = R.drawable.bt_music_img_function_radiofm;
				break;
			case -126:
				panelIconRes = R.drawable.bt_img_miniplayer_function_radioam;
				coverRes = R.drawable.bt_music_img_function_radioam;
				break;
			case -125:
				panelIconRes = R.drawable.bt_img_miniplayer_function_radiodabplus;
				coverRes = R.drawable.bt_music_img_function_radiodabplus;
				break;
			default:
				return;
			}
			loadCoverArt(activityRef.get(), panelIconRes, coverRes, R.drawable.bt_music_img_album_cover_mask_none);
		}
	}

	public void updateShuffleRepeatIcons() {
		updateShuffleIcon();
		updateRepeatIcon();
	}

	/**
	 * Called once the playback service is ready. For a device with codec type other than 7 it
	 * syncs play state and icons. It clears the recording UI unless the device is recording, and
	 * the copy UI unless demo mode is on or the copy menu is open, then refreshes. For the local
	 * source it refreshes and, when the activity asks to show playback on startup, plays the
	 * intent's data URI.
	 */
	public void onPlaybackServiceReady(BasePlaybackService playback) {
		LgxBoomBaseActivity activity;
		if (activityRef != null) {
			activity = activityRef.get();
		} else {
			activity = null;
		}
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null && btService.getConnectedDevice().getCodecType() != 7) {
			setPlaying(playback.isPlaying());
			updateShuffleRepeatIcons();
			if (!btService.getConnectedDevice().isRecordFlag()) {
				resetRecordingState();
			}
			if (!btService.getConnectedDevice().isDemoOn() && !filecopyEditCueButton.isExpended()) {
				resetFileCopyState();
			}
			refreshAll();
		} else {
			refreshAll();
			if (activity != null && activity.shouldShowPlaybackOnStartup()) {
				Intent intent = activity.getIntent();
				Uri data = intent.getData();
				if (data != null) {
					playback.playUri(data);
					// The activity's intent is replaced by its default intent so the same URI is
					// not played again. The startup extra is then set to false on the intent that
					// was read.
					activity.setIntent(activity.getDefaultIntent());
				}
				intent.putExtra("com.lge.media.lgxboom.SHOW_PLAYBACK_ON_STARTUP", false);
			}
			setPlaying(playback.isPlaying());
			updateShuffleRepeatIcons();
		}
	}

	/**
	 * Applies a recording status from the device. State 1 shows progress with the elapsed
	 * duration; 255 shows the completion text, 252 the insufficient-storage text and 253 the
	 * cancel text. Each of the three end states sets recCompleted, greys the done button and calls
	 * resetRecordingState two seconds later. Any other state returns unchanged, and nothing
	 * happens without a connected device.
	 */
	public void updateRecordingState(String duration, int state) {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null) {
			if (state != 1) {
				if (state != 255) {
					switch (state) {
					case 252:
						overflowLayout.setVisibility(View.GONE);
						recOverflowLayout.setVisibility(View.VISIBLE);
						filecopyOverflowLayout.setVisibility(View.GONE);
						AppUtils.setViewEnabledAlpha(recDoneButton, false);
						recCompleted = true;
						recStatusText.setText(R.string.recording_complete_insufficient_storage);
						recStatusText.setContentDescription(recStatusText.getText());
						recStatusLayout.setVisibility(View.VISIBLE);
						recordingIcon.setVisibility(View.GONE);
						recStatusText.setVisibility(View.VISIBLE);
						// A 2000 ms timer with a 2000 ms interval acts as a single delayed call
						// through onFinish. The reset is posted only while the activity is still
						// there.
						new CountDownTimer(2000L, 2000L) {
							@Override
							public void onFinish() {
								if (activityRef != null && activityRef.get() != null) {
									activityRef.get().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											resetRecordingState();
										}
									});
								}
							}

							@Override
							public void onTick(long millisUntilFinished) {
							}
						}.start();
						break;
					case 253:
						overflowLayout.setVisibility(View.GONE);
						recOverflowLayout.setVisibility(View.VISIBLE);
						filecopyOverflowLayout.setVisibility(View.GONE);
						AppUtils.setViewEnabledAlpha(recDoneButton, false);
						recCompleted = true;
						recStatusText.setText(getString(R.string.rec_cancel_text));
						recStatusText.setContentDescription(recStatusText.getText());
						recStatusLayout.setVisibility(View.VISIBLE);
						recordingIcon.setVisibility(View.GONE);
						recStatusText.setVisibility(View.VISIBLE);
						new CountDownTimer(2000L, 2000L) {
							@Override
							public void onFinish() {
								if (activityRef != null && activityRef.get() != null) {
									activityRef.get().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											resetRecordingState();
										}
									});
								}
							}

							@Override
							public void onTick(long millisUntilFinished) {
							}
						}.start();
						break;
					default:
						return;
					}
				} else {
					overflowLayout.setVisibility(View.GONE);
					recOverflowLayout.setVisibility(View.VISIBLE);
					filecopyOverflowLayout.setVisibility(View.GONE);
					AppUtils.setViewEnabledAlpha(recDoneButton, false);
					recCompleted = true;
					// Completion text: the DJ label in mix mode; for codec types -127 and -126 the
					// frame tag and radio frequency; otherwise the frame tag alone.
					if (btService.getConnectedDevice().isMixOn()) {
						recStatusText.setText(getString(R.string.dj_mode) + " " + getString(R.string.recording_complete));
					} else {
						if ((btService.getConnectedDevice().getCodecType() == -127) || (btService.getConnectedDevice().getCodecType() == -126)) {
							recStatusText.setText(btService.getConnectedDevice().getFrameTag() + " " + btService.getConnectedDevice().getRadioFrequency() + " " + getString(R.string.recording_complete));
						} else {
							recStatusText.setText(btService.getConnectedDevice().getFrameTag() + " " + getString(R.string.recording_complete));
						}
					}
					recStatusText.setContentDescription(recStatusText.getText());
					recStatusLayout.setVisibility(View.VISIBLE);
					recordingIcon.setVisibility(View.GONE);
					recStatusText.setVisibility(View.VISIBLE);
					new CountDownTimer(2000L, 2000L) {
						@Override
						public void onFinish() {
							if (activityRef != null && activityRef.get() != null) {
								activityRef.get().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										resetRecordingState();
									}
								});
							}
						}

						@Override
						public void onTick(long millisUntilFinished) {
						}
					}.start();
				}
				// All three end states hide the mini-player REC label.
				panelRecText.setVisibility(View.GONE);
			} else {
				overflowLayout.setVisibility(View.GONE);
				recOverflowLayout.setVisibility(View.VISIBLE);
				filecopyOverflowLayout.setVisibility(View.GONE);
				AppUtils.setViewEnabledAlpha(recDoneButton, true);
				recDoneButton.setContentDescription(getString(R.string.label_player_rec_done));
				recEditCueButton.setVisibility(View.GONE);
				// The visible text uses the raw duration string, while the spoken text passes it
				// through formatTimeString.
				recStatusText.setText(getString(R.string.player_recording_progress_full_text, getString(R.string.recording), duration));
				recStatusText.setContentDescription(getString(R.string.player_recording_progress_full_text, getString(R.string.recording), AppUtils.formatTimeString(activityRef.get(), duration)));
				recStatusLayout.setVisibility(View.VISIBLE);
				recordingIcon.setVisibility(View.VISIBLE);
				recStatusText.setVisibility(View.VISIBLE);
				// The device stores a recording title taken from the current source: the source
				// text for codec type 16, the search text for -127 and -126, and the DAB service
				// name for -125. Other codec types leave it unchanged.
				byte function = btService.getConnectedDevice().getCodecType();
				SpeakerDevice device;
				if (function != 16) {
					switch (function) {
					case -127:
					case -126:
						device = btService.getConnectedDevice();
						device.setRecordingTitle(btService.getConnectedDevice().getSearchText());
						break;
					case -125:
						device = btService.getConnectedDevice();
						device.setRecordingTitle(btService.getConnectedDevice().getDabServiceName());
						break;
					default:
						break;
					}
				} else {
					device = btService.getConnectedDevice();
					device.setRecordingTitle(btService.getConnectedDevice().getSourceText());
				}
				// While recording, the EQ buttons are disabled and the mini-player shows a REC
				// label in place of its play button; resetRecordingState enables them again.
				eqButton.setEnabled(false);
				eq2Button.setEnabled(false);
				panelPlayButton.setVisibility(View.GONE);
				panelRecText.setVisibility(View.VISIBLE);
				panelRecText.setText(R.string.rec_simple_text);
				overflowLayout.setVisibility(View.GONE);
				recOverflowLayout.setVisibility(View.VISIBLE);
				filecopyOverflowLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies a copy status. State 1 shows progress as description, copying label and a
	 * percentage, such as 42% for progress 42, and disables EQ. 255 shows completion, 254
	 * cancellation and 252 insufficient storage; each sets copyCompleted and calls
	 * resetFileCopyState two seconds later. Other states return unchanged. Unlike
	 * updateRecordingState, it does not check for a connected device.
	 */
	public void updateFileCopyState(String description, String contentDescription, int state, int progress) {
		if (state != 1) {
			if (state != 252) {
				switch (state) {
				case 254:
					AppUtils.setViewEnabledAlpha(copyDoneButton, false);
					copyCompleted = true;
					filecopyEditCueButton.setVisibility(View.GONE);
					filecopyRecButton.setVisibility(View.GONE);
					oneFilecopyButton.setVisibility(View.GONE);
					folderFilecopyButton.setVisibility(View.GONE);
					allFilecopyButton.setVisibility(View.GONE);
					filecopyStatusText.setText(getString(R.string.copy_cancel_text));
					filecopyStatusText.setContentDescription(filecopyStatusText.getText());
					filecopyStatusLayout.setVisibility(View.VISIBLE);
					filecopyStatusText.setVisibility(View.VISIBLE);
					new CountDownTimer(2000L, 2000L) {
						@Override
						public void onFinish() {
							if (activityRef != null && activityRef.get() != null) {
								activityRef.get().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										resetFileCopyState();
									}
								});
							}
						}

						@Override
						public void onTick(long millisUntilFinished) {
						}
					}.start();
					break;
				case 255:
					AppUtils.setViewEnabledAlpha(copyDoneButton, false);
					copyCompleted = true;
					filecopyEditCueButton.setVisibility(View.GONE);
					filecopyRecButton.setVisibility(View.GONE);
					oneFilecopyButton.setVisibility(View.GONE);
					folderFilecopyButton.setVisibility(View.GONE);
					allFilecopyButton.setVisibility(View.GONE);
					filecopyStatusText.setText(getString(R.string.copy_complete_dialog_text));
					filecopyStatusText.setContentDescription(filecopyStatusText.getText());
					filecopyStatusLayout.setVisibility(View.VISIBLE);
					filecopyStatusText.setVisibility(View.VISIBLE);
					new CountDownTimer(2000L, 2000L) {
						@Override
						public void onFinish() {
							if (activityRef != null && activityRef.get() != null) {
								activityRef.get().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										resetFileCopyState();
									}
								});
							}
						}

						@Override
						public void onTick(long millisUntilFinished) {
						}
					}.start();
					break;
				default:
					return;
				}
			} else {
				AppUtils.setViewEnabledAlpha(copyDoneButton, false);
				copyCompleted = true;
				filecopyEditCueButton.setVisibility(View.GONE);
				filecopyRecButton.setVisibility(View.GONE);
				oneFilecopyButton.setVisibility(View.GONE);
				folderFilecopyButton.setVisibility(View.GONE);
				allFilecopyButton.setVisibility(View.GONE);
				filecopyStatusText.setText(getString(R.string.copy_complete_insufficient_storage));
				filecopyStatusText.setContentDescription(filecopyStatusText.getText());
				filecopyStatusLayout.setVisibility(View.VISIBLE);
				filecopyStatusText.setVisibility(View.VISIBLE);
				new CountDownTimer(2000L, 2000L) {
					@Override
					public void onFinish() {
						if (activityRef != null && activityRef.get() != null) {
							activityRef.get().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									resetFileCopyState();
								}
							});
						}
					}

					@Override
					public void onTick(long millisUntilFinished) {
					}
				}.start();
			}
			panelRecText.setVisibility(View.GONE);
		} else {
			// The copy menu is collapsed and all copy buttons hidden while a copy runs.
			filecopyEditCueButton.setExpended(false);
			filecopyEditCueButton.setVisibility(View.GONE);
			AppUtils.setViewEnabledAlpha(copyDoneButton, true);
			copyDoneButton.setContentDescription(getString(R.string.label_player_copy_done));
			filecopyRecButton.setVisibility(View.GONE);
			oneFilecopyButton.setVisibility(View.GONE);
			folderFilecopyButton.setVisibility(View.GONE);
			allFilecopyButton.setVisibility(View.GONE);
			filecopyStatusText.setText(getString(R.string.player_file_copy_progress_full_text, description, getString(R.string.copying_dialog_text), progress + "%"));
			filecopyStatusText.setContentDescription(getString(R.string.player_file_copy_progress_full_text, contentDescription, getString(R.string.copying_dialog_text), progress + "%"));
			filecopyStatusLayout.setVisibility(View.VISIBLE);
			filecopyStatusText.setVisibility(View.VISIBLE);
			panelPlayButton.setVisibility(View.GONE);
			panelRecText.setVisibility(View.VISIBLE);
			panelRecText.setText(R.string.copy_simple_text);
			eqButton.setEnabled(false);
			eq2Button.setEnabled(false);
		}
	}

	/**
	 * Starts songList at songIndex; a null list or an index outside 0 to size minus 1 is ignored.
	 * For the local source the list goes straight to playTracks. For another connected device the
	 * list and index are stored in the service with setPendingPlaylist and setSavedIndex, and the
	 * device is asked to change source first. Recording or demo mode refuses with an error toast.
	 */
	public void playSongs(List<Song> songList, int songIndex) {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (songList != null && songIndex >= 0 && songIndex < songList.size()) {
			BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
			Song track = songList.get(songIndex);
			if (btService != null && btService.getConnectedDevice() != null && btService.getConnectedDevice().getCodecType() != 7) {
				if (!btService.getConnectedDevice().isRecordFlag() && !btService.getConnectedDevice().isDemoOn()) {
					bindTrack(track);
					// When isRecordDone is true, command (0, 1, 7) is sent, plus request 84 when
					// slot flag 7 is set. Otherwise the activity starts a function change to 7 and
					// the status timer.
					if (btService.getConnectedDevice().isRecordDone()) {
						btService.sendSppCommand(0, 1, 7);
						if (btService.getConnectedDevice().isSlotGroupFlagSet(7)) {
							btService.sendSppRequest(btService.getConnectedDevice().getCodecType(), 84);
						}
					} else {
						activityRef.get().setFunctionChangeState(2);
						activityRef.get().sendCommand((byte) 7);
						startStatusTimer();
					}
					LgxBoomBaseActivity.setPhonePlaybackPending(true);
					if (playback != null) {
						playback.setSavedIndex(songIndex);
						playback.setPendingPlaylist(songList);
					}
				} else {
					showToastResource(R.string.common_action_error);
				}
			} else {
				bindTrack(track);
				if (playback != null) {
					playback.playTracks(songList, songIndex);
				}
			}
		}
	}

	/**
	 * Sets the play and mini-player icons for a playing state, and returns at once while the views
	 * are not created. With a device the codec type decides. Codec type 7 follows the local track.
	 * Codec types 10, 16, 48, 64 and 65 show the state unless recording, in demo mode, or at
	 * position 1 with the play flag. The radio and input codec types only hide the mini-player
	 * button, and any other codec type leaves both buttons as they were.
	 */
	public void setPlaying(boolean isPlaying) {
		if (playButton != null && panelPlayButton != null) {
			BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
			if (btService != null && btService.getConnectedDevice() != null) {
				SpeakerDevice device = btService.getConnectedDevice();
				// The REC label stays only while recording or in demo mode.
				if (!device.isRecordFlag() && !device.isDemoOn()) {
					panelRecText.setVisibility(View.GONE);
				}
				switch (device.getCodecType()) {
				case -127:
				case -126:
				case -125:
				case -112:
				case -80:
				case -79:
				case -64:
				case -63:
				case -62:
				case -61:
				case -48:
				case -47:
				case -32:
				case 8:
				case 9:
				case 80:
				case 81:
				case 82:
				case 96:
					break;
				case 7:
					if (isPlaying) {
						if (BasePlaybackService.getCurrentTrack() != null && !device.isRecordFlag()) {
							panelPlayButton.setVisibility(View.VISIBLE);
							panelPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_pause);
							panelPlayButton.setContentDescription(getString(R.string.label_pause));
						} else {
							panelPlayButton.setVisibility(View.GONE);
						}
						playButton.setImageResource(R.drawable.bt_btn_player_pause);
						playButton.setContentDescription(getString(R.string.label_pause));
						return;
					}
					if (BasePlaybackService.getCurrentTrack() != null && !device.isRecordFlag()) {
						panelPlayButton.setVisibility(View.VISIBLE);
						panelPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_play);
						panelPlayButton.setContentDescription(getString(R.string.label_play));
					} else {
						panelPlayButton.setVisibility(View.GONE);
					}
					playButton.setImageResource(R.drawable.bt_btn_player_play);
					playButton.setContentDescription(getString(R.string.label_play));
					return;
				case 10:
				case 16:
				case 48:
				case 64:
				case 65:
					if (isPlaying) {
						playButton.setImageResource(R.drawable.bt_btn_player_pause);
						playButton.setContentDescription(getString(R.string.label_pause));
						if (!device.isRecordFlag() && !device.isDemoOn() && (device.getPosition() != 1 || !device.isPlayFlag())) {
							panelPlayButton.setVisibility(View.VISIBLE);
							panelPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_pause);
							panelPlayButton.setContentDescription(getString(R.string.label_pause));
							return;
						}
						break;
					}
					playButton.setImageResource(R.drawable.bt_btn_player_play);
					playButton.setContentDescription(getString(R.string.label_play));
					if (!device.isRecordFlag() && !device.isDemoOn() && (device.getPosition() != 1 || !device.isPlayFlag())) {
						panelPlayButton.setVisibility(View.VISIBLE);
						panelPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_play);
						panelPlayButton.setContentDescription(getString(R.string.label_play));
						return;
					}
					break;
				default:
					return;
				}
			} else {
				if (isPlaying) {
					playButton.setImageResource(R.drawable.bt_btn_player_pause);
					playButton.setContentDescription(getString(R.string.label_pause));
					panelPlayButton.setVisibility(View.VISIBLE);
					panelPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_pause);
					panelPlayButton.setContentDescription(getString(R.string.label_pause));
				} else {
					playButton.setImageResource(R.drawable.bt_btn_player_play);
					playButton.setContentDescription(getString(R.string.label_play));
					panelPlayButton.setVisibility(View.VISIBLE);
					panelPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_play);
					panelPlayButton.setContentDescription(getString(R.string.label_play));
				}
				if (BasePlaybackService.getCurrentTrack() != null) {
					return;
				}
			}
			// Reached by the radio and input codec types, by the blocked cases of codec types 10,
			// 16, 48, 64 and 65, and by the local path without a current track.
			panelPlayButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Writes shuffle and repeat into BasePlaybackService only when they differ, then redraws both
	 * icons. With a device of codec type other than 7, the icons show the device's modes, not the
	 * values just written.
	 */
	public void setShuffleAndRepeat(boolean shuffleState, BasePlaybackService.RepeatMode repeatMode) {
		if (BasePlaybackService.isShuffle() != shuffleState) {
			BasePlaybackService.setShuffle(shuffleState);
		}
		updateShuffleIcon();
		if (BasePlaybackService.getRepeatMode() != repeatMode) {
			BasePlaybackService.setRepeatMode(repeatMode);
		}
		updateRepeatIcon();
	}

	/**
	 * Long-press action for a mode, run from LongPressRunnable on the handler. Modes 0 and 1
	 * (previous, next) send requests 17 and 15 to a device with codec type other than 7, or scan
	 * the local track on a new ScanRunnable thread. Modes 2 and 3 start a SeekRunnable volume loop
	 * when a device is connected. It returns true for every mode, so longPressFired is set once
	 * the delay expires.
	 */
	public boolean startPressAction(int action) {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		Thread scanThread;
		switch (action) {
		case 0:
			if (btService != null && btService.getConnectedDevice() != null && btService.getConnectedDevice().getCodecType() != 7) {
				btService.sendSppRequest(btService.getConnectedDevice().getCodecType(), 17);
				break;
			}
			scanThread = new Thread(new PlaybackFragment.ScanRunnable(0));
			scanThread.start();
			break;
		case 1:
			if (btService != null && btService.getConnectedDevice() != null && btService.getConnectedDevice().getCodecType() != 7) {
				btService.sendSppRequest(btService.getConnectedDevice().getCodecType(), 15);
				break;
			}
			scanThread = new Thread(new PlaybackFragment.ScanRunnable(1));
			scanThread.start();
			break;
		case 2:
			if (btService != null && btService.getConnectedDevice() != null) {
				scanThread = new Thread(new PlaybackFragment.SeekRunnable(2));
				scanThread.start();
			}
			break;
		case 3:
			if (btService != null && btService.getConnectedDevice() != null) {
				scanThread = new Thread(new PlaybackFragment.SeekRunnable(3));
				scanThread.start();
			}
			break;
		default:
			break;
		}
		Logger.getInstance().log(1, "prev long click");
		return true;
	}

	/**
	 * Rebinds whatever track the service holds, which may be null; bindTrack then shows the
	 * placeholder.
	 */
	public void bindCurrentTrack() {
		if (LgxBoomBaseActivity.getPlaybackService() != null) {
			bindTrack(BasePlaybackService.getCurrentTrack());
		}
	}

	/**
	 * Fills the function selector in the panel header. With a device it shows the device name and
	 * frame tag, picks the icon for the current position, and stays clickable only when the
	 * conditions below hold. Without one it shows the phone label and icon and is disabled.
	 */
	public void setFunctionName(String function) {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		functionNameView.setText(function);
		if (btService != null && btService.getConnectedDevice() != null) {
			String description = getString(R.string.label_home_function_btn, btService.getConnectedDevice().getBluetoothName()) + ", "
					+ getString(R.string.label_home_function_btn_description, btService.getConnectedDevice().getFrameTag());
			functionSelectLayout.setContentDescription(description);
			functionSelectLayout.setOnClickListener(functionClickListener);
			functionSelectLayout.setEnabled(true);
			int iconIndex = -1;
			// BluetoothConstants.sourceIndexOrder and titleIcons are parallel arrays: the index of
			// the device position in the first picks the icon in the second. A position not found
			// falls back to the HDMI icon for codec type -61 and otherwise keeps the current icon.
			for (int i = 0; i < BluetoothConstants.sourceIndexOrder.length; i++) {
				if (btService.getConnectedDevice().getPosition() == BluetoothConstants.sourceIndexOrder[i]) {
					iconIndex = i;
					break;
				}
			}
			if (iconIndex != -1) {
				functionIcon.setImageResource(BluetoothConstants.titleIcons[iconIndex]);
			} else if (btService.getConnectedDevice().getCodecType() == -61) {
				functionIcon.setImageResource(R.drawable.bt_music_btn_title_hdmi);
			}
			// The selector stays enabled only when the flag change count is at least 2 and the
			// device is not recording, in demo mode or locked. In addition, the sound flag must be
			// off, the paired name null, or neither slot flag 42 nor 13 set. Any other case
			// disables it and closes an open chooser.
			if (btService.getConnectedDevice().getFlagChangeCount() >= 2
					&& (!btService.getConnectedDevice().isSoundFlag() || btService.getConnectedDevice().getPairedName() == null || !btService.getConnectedDevice().isSlotGroupFlagSet(42) && !btService.getConnectedDevice().isSlotGroupFlagSet(13))
					&& !btService.getConnectedDevice().isRecordFlag() && !btService.getConnectedDevice().isDemoOn() && !btService.getConnectedDevice().isLocked()) {
				return;
			}
			functionSelectLayout.setOnClickListener(null);
			functionSelectLayout.setEnabled(false);
			dismissFunctionDialog();
			return;
		}
		functionSelectLayout.setOnClickListener(null);
		functionSelectLayout.setEnabled(false);
		dismissFunctionDialog();
		functionSelectLayout.setContentDescription(getString(R.string.label_home_function_btn, "") + ", " + getString(R.string.label_home_function_btn_description, getString(R.string.navigation_my_phone)));
		functionIcon.setImageResource(R.drawable.bt_music_btn_title_phone);
	}

	/**
	 * Redraws the whole panel for the current source, and needs the activity and the playback
	 * service. With a device, the codec type selects the renderer: updateRadioCover,
	 * updateAvFunction, the local track for 7, updateSoundCapsuleView for 10, or applyDeviceCover
	 * for 16, 48, 64 and 65. Codec types in no group get no source redraw. Without a device the
	 * local track is bound and the EQ buttons and REC label are hidden. Volume and sound capsule
	 * buttons refresh in both cases.
	 */
	public void refreshAll() {
		if (activityRef != null && activityRef.get() != null && LgxBoomBaseActivity.getPlaybackService() != null) {
			BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
			if (btService != null && btService.getConnectedDevice() != null) {
				setFunctionName(btService.getConnectedDevice().getFrameTag());
				if (activityRef != null && activityRef.get() != null) {
					activityRef.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
							if (service != null && service.getConnectedDevice() != null) {
								// Any open storage chooser is closed on every refresh while a
								// device is connected.
								StorageLocationFragment dialog = (StorageLocationFragment) activityRef.get().getSupportFragmentManager().findFragmentByTag("record_storage_select_dialog");
								if (dialog != null && dialog.isAdded()) {
									dialog.dismissAllowingStateLoss();
								}
								switch (service.getConnectedDevice().getCodecType()) {
								case -127:
								case -126:
								case -125:
									updateRadioCover();
									break;
								case -112:
								case -80:
								case -79:
								case -64:
								case -63:
								case -62:
								case -61:
								case -48:
								case -47:
								case -32:
								case 8:
								case 9:
								case 80:
								case 81:
								case 82:
								case 96:
									updateAvFunction();
									break;
								case 7:
									bindCurrentTrack();
									updateShuffleRepeatIcons();
									break;
								case 10:
									updateSoundCapsuleView();
									break;
								case 16:
								case 48:
								case 64:
								case 65:
									applyDeviceCover();
									break;
								default:
									break;
								}
							}
						}
					});
				}
			} else {
				bindCurrentTrack();
				updateShuffleRepeatIcons();
				eqButton.setVisibility(View.GONE);
				eq2Button.setVisibility(View.GONE);
				panelRecText.setVisibility(View.GONE);
				setFunctionName(getString(R.string.navigation_my_phone));
			}
			updateVolumeUi();
			updateSoundCapsuleButton();
		}
	}

	/**
	 * Lyrics show only when visible is true and the text is non-empty; otherwise the layout
	 * becomes invisible. While the lyrics show, the cover layout and the more button draw on
	 * hardware layers, which are turned off again when they hide.
	 */
	public void setLyricsVisible(boolean visible) {
		if (!lyricsText.getText().toString().isEmpty() && visible) {
			lyricsLayout.setVisibility(View.VISIBLE);
			AppUtils.setLayerType(coverArtLayout, View.LAYER_TYPE_HARDWARE);
			AppUtils.setLayerType(editCueButton, View.LAYER_TYPE_HARDWARE);
		} else {
			lyricsLayout.setVisibility(View.INVISIBLE);
			AppUtils.setLayerType(coverArtLayout, View.LAYER_TYPE_NONE);
			AppUtils.setLayerType(editCueButton, View.LAYER_TYPE_NONE);
		}
	}

	/**
	 * Fills the panel texts from the device for codec type 10: the name as title, frame tag and
	 * source text as info, and the device time text with its spoken form.
	 */
	public void onPadsChanged() {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null) {
			panelTrackTitle.setText(btService.getConnectedDevice().getBluetoothName());
			panelTrackTitle.setContentDescription(getString(R.string.label_player) + ", " + panelTrackTitle.getText());
			panelTrackInfo.setText(btService.getConnectedDevice().getFrameTag() + " - " + btService.getConnectedDevice().getSourceText());
			controlTrackTitle.setText(btService.getConnectedDevice().getSourceText());
			playtimeText.setText(btService.getConnectedDevice().getTimeText());
			playtimeText.setContentDescription(getString(R.string.label_player_current_time, AppUtils.formatTimeString(activityRef.get(), btService.getConnectedDevice().getTimeText())));
		}
	}

	/**
	 * Binds a track, or a placeholder for null, to every track view. The view work runs only while
	 * the fragment is added and has an activity. The time, progress and updatePlayingState calls
	 * at the end run in every case.
	 */
	protected void bindTrack(final Song track) {
		if (activityRef != null && activityRef.get() != null && isAdded()) {
			Uri coverUri = null;
			if (track != null) {
				Uri songUri = track.getContentUri();
				panelTrackTitle.setText(track.getTitle());
				panelTrackTitle.setContentDescription(getString(R.string.label_player) + ", " + panelTrackTitle.getText());
				panelTrackInfo.setText(track.getArtist());
				controlTrackTitle.setText(track.getTitle());
				controlTrackInfo.setText(track.getArtist() + " - " + track.getAlbum());
				editCueButton.setEnabled(true);
				updateFavoriteIcon();
				final Context context = activityRef.get();
				context.getContentResolver();
				// A song URI that does not start with content is used directly as the cover
				// source. A content URI falls back to the album art URI when the album id is not
				// negative; otherwise the cover stays null and loadCoverUri shows the default.
				if (songUri != null && !songUri.toString().startsWith("content")) {
					coverUri = songUri;
				} else if (track.getAlbumId() >= 0L) {
					coverUri = Song.resolveAlbumArtUri(activityRef.get(), track.getAlbumId());
				}
				loadCoverUri(context, coverUri);
				long duration = track.getDuration();
				// A negative id clears the lyrics. Lyrics are read again only when the track
				// differs from currentTrack under compareTo, so rebinding the same track keeps the
				// lyrics already shown.
				if (track.getId() < 0L && track.getId() < 0L) {
					lyricsText.setText("");
					setLyricsVisible(false);
				} else if (track.compareTo(currentTrack) != 0) {
					lyricsText.setText("");
					final long songId = track.getId();
					// Lyrics are read on a separate thread from the audio file at the track's data
					// path. Without read storage permission or without a data path the thread ends
					// and the lyrics stay empty.
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (PermissionUtils.hasReadStoragePermission(context)) {
								Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
								if (track.getDataPath() != null && !track.getDataPath().isEmpty()) {
									String path = track.getDataPath();
									// The format comes from the MIME type the content resolver
									// reports for the media id; an unknown type or a failed detect
									// hides the lyrics.
									AudioFormat format = AudioFormat.forMimeType(context.getContentResolver().getType(contentUri));
									try {
										if (format != null && format.detect(path)) {
											final String lyrics = format.getLyrics();
											if (activityRef != null && activityRef.get() != null) {
												activityRef.get().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// Back on the UI thread, non-empty lyrics are
														// trimmed and the scroll returns to the top. The
														// layout itself appears only when the user taps the
														// cover.
														if (lyrics != null && !lyrics.isEmpty()) {
															lyricsScroll.scrollTo(0, 0);
															lyricsText.setText(lyrics.trim());
														} else {
															setLyricsVisible(false);
														}
													}
												});
											}
										} else if (activityRef != null && activityRef.get() != null) {
											activityRef.get().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													setLyricsVisible(false);
												}
											});
										}
									} catch (FileNotFoundException e) {
										e.printStackTrace();
										if (activityRef != null && activityRef.get() != null) {
											activityRef.get().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													setLyricsVisible(false);
												}
											});
										}
									} catch (OutOfMemoryError e) {
										// An OutOfMemoryError while reading is caught and logged,
										// and the lyrics stay empty.
										e.printStackTrace();
									}
								}
							}
						}
					}).start();
				}
				durationText.setText(AppUtils.formatDuration(duration));
				// The duration in milliseconds becomes the seek bar max through an int cast:
				// 245000 ms gives a max of 245000.
				progressSeekBar.setMax((int) duration);
				currentTrack = track;
			} else {
				// Placeholder state: share_error text in both title views, the default cover with
				// the album mask, empty lyrics and a max of 0.
				panelTrackTitle.setText(R.string.share_error);
				panelTrackTitle.setContentDescription(getString(R.string.label_player) + ", " + panelTrackTitle.getText());
				panelTrackInfo.setText("");
				controlTrackTitle.setText(R.string.share_error);
				controlTrackInfo.setText("");
				editCueButton.setEnabled(false);
				loadCoverArt(activityRef.get(), R.drawable.bt_img_miniplayer_function_default, R.drawable.bt_music_img_function_default, R.drawable.bt_music_img_album_cover_mask);
				lyricsText.setText("");
				setLyricsVisible(false);
				durationText.setText(AppUtils.formatDuration(0L));
				progressSeekBar.setMax(0);
				currentTrack = null;
			}
			playtimeText.setContentDescription(AppUtils.formatDurationLocalized(activityRef.get(), BasePlaybackService.getPosition()));
		}
		// The position is read from the service even for a null track, so bar and time match the
		// player.
		playtimeText.setText(AppUtils.formatDuration(BasePlaybackService.getPosition()));
		progressSeekBar.setProgress((int) BasePlaybackService.getPosition());
		updatePlayingState();
	}

	/**
	 * Redraws the volume controls, and does nothing without a playback service. With a device, and
	 * unless local volume mode is on, the device level is shown and slot flag 2 selects the slider
	 * with eqButton or the button row with eq2Button. Otherwise the music stream volume from
	 * AudioManager drives the slider.
	 */
	public void updateVolumeUi() {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
		if (playback != null) {
			playback.notifyListenersStopped();
			if (btService != null && btService.getConnectedDevice() != null && !LgxBoomBaseActivity.isLocalVolumeMode()) {
				SpeakerDevice device = btService.getConnectedDevice();
				// Cell 20 gates both EQ buttons; slot flag 37 picks which label they use.
				if (device.isCellSet(device.getPosition(), 20)) {
					if (device.isSlotGroupFlagSet(2)) {
						eqButton.setVisibility(View.VISIBLE);
						eq2Button.setVisibility(View.GONE);
					} else {
						eqButton.setVisibility(View.GONE);
						eq2Button.setVisibility(View.VISIBLE);
					}
					int descRes;
					if (device.isSlotGroupFlagSet(37)) {
						descRes = R.string.label_player_eq_btn;
					} else {
						descRes = R.string.label_player_eq_btn_other;
					}
					eqButton.setContentDescription(getString(descRes));
					eq2Button.setContentDescription(getString(descRes));
				} else {
					eqButton.setVisibility(View.GONE);
					eq2Button.setVisibility(View.GONE);
				}
				if (volumeSeekBar != null) {
					// The slider is offset by the volume step, so progress 0 is the lowest level.
					// Example: maximum 40, step 1, level 15 give a max of 39 and a progress of 14.
					// The slider listeners add the step back.
					volumeSeekBar.setMax(device.getMaxVolume() - device.getVolumeStep());
					volumeSeekBar.setProgress(device.getVolumeLevel() - device.getVolumeStep());
					if (device.isSlotGroupFlagSet(2)) {
						volumeSeekBar.setVisibility(View.VISIBLE);
					} else {
						volumeSeekBar.setVisibility(View.GONE);
					}
				}
				if (volumeText != null) {
					// VOL MAX and VOL MIN replace the number at the two ends, and MUTE replaces
					// all three while muted.
					if (device.getVolumeLevel() == device.getMaxVolume()) {
						volumeText.setText("VOL MAX");
					} else if (device.getVolumeLevel() == 0) {
						volumeText.setText("VOL MIN");
					} else {
						volumeText.setText("VOL " + device.getVolumeLevel());
					}
					if (BasePlaybackService.isMuted()) {
						volumeText.setText("MUTE");
						volumeText.setTextColor(getResources().getColor(R.color.playback_vol_mute_text_color));
						volumeText.setContentDescription(getString(R.string.label_volume_mute, device.getBluetoothName()));
					} else {
						volumeText.setTextColor(getResources().getColor(R.color.xboom_primary_text));
						volumeText.setContentDescription(getString(R.string.label_volume_seekbar, device.getBluetoothName(), Integer.valueOf(device.getMaxVolume()), Integer.valueOf(device.getVolumeLevel())));
					}
					if (device.isSlotGroupFlagSet(2)) {
						volumeButtonLayout.setVisibility(View.GONE);
					} else {
						volumeButtonLayout.setVisibility(View.VISIBLE);
					}
				}
			} else if (activityRef != null && activityRef.get() != null) {
				AudioManager audioManager = (AudioManager) activityRef.get().getSystemService("audio");
				if (volumeSeekBar != null) {
					volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
					// A negative saved volume means none has been saved yet, so the current stream
					// volume is taken once and kept in the service.
					if (BasePlaybackService.getSavedVolume() < 0) {
						BasePlaybackService.setSavedVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
					}
					volumeSeekBar.setProgress(BasePlaybackService.getSavedVolume());
					volumeSeekBar.setVisibility(View.VISIBLE);
				}
				eqButton.setVisibility(View.INVISIBLE);
				if (volumeButtonLayout != null) {
					volumeButtonLayout.setVisibility(View.GONE);
				}
				eq2Button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fills the panel and control titles from the device for the disc and storage codec types.
	 * Position 5 uses the sub name instead of the source text in both places.
	 */
	public void updateDeviceTrackInfo() {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null) {
			SpeakerDevice device = btService.getConnectedDevice();
			panelTrackTitle.setText(device.getBluetoothName());
			panelTrackTitle.setContentDescription(getString(R.string.label_player) + ", " + panelTrackTitle.getText());
			panelTrackInfo.setText(new StringBuilder().append(device.getFrameTag()).append(" - ").append(device.getPosition() == 5 ? device.getSubName() : device.getSourceText()).toString());
			String title;
			if (device.getPosition() == 5) {
				title = device.getSubName();
			} else {
				title = device.getSourceText();
			}
			if (!controlTrackTitle.getText().toString().equals(title)) {
				controlTrackTitle.setText(title);
			}
			// The track count line uses the same condition as updateControls, with the folder
			// index as the count: 12 picks other_tracks with 12, and 1 or less picks one_track.
			if (device.getCodecType() == 16 && device.getDiscType() == 0 && isSourceAvailable((byte) 16) && device.getFileFolderIndex() != -1) {
				Resources res = activityRef.get().getResources();
				String trackCount;
				if (device.getFileFolderIndex() > 1) {
					trackCount = res.getString(R.string.other_tracks, device.getFileFolderIndex());
				} else {
					trackCount = res.getString(R.string.one_track, device.getFileFolderIndex());
				}
				if (!controlTrackInfo.getText().toString().equals(trackCount)) {
					controlTrackInfo.setText(trackCount);
				}
			}
			playtimeText.setText(device.getTimeText());
			playtimeText.setContentDescription(getString(R.string.label_player_current_time, AppUtils.formatTimeString(activityRef.get(), device.getTimeText())));
		}
	}

	/**
	 * Radio texts: positions 10 and 11 use the search text, position 12 the DAB service name. The
	 * info line joins preset text and preset channel with a dash. Preset P1 at station index 3
	 * gives P1 - Preset CH No.3; index 3 with no preset text gives Preset CH No.3; index -1 with
	 * no preset text gives an empty line. Other positions return before touching the info line.
	 */
	public void updateRadioInfo() {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null) {
			SpeakerDevice device = btService.getConnectedDevice();
			panelTrackTitle.setText(device.getBluetoothName());
			panelTrackTitle.setContentDescription(getString(R.string.label_player) + ", " + panelTrackTitle.getText());
			StringBuilder buildString = new StringBuilder();
			switch (device.getPosition()) {
			case 10:
			case 11:
				panelTrackInfo.setText(device.getFrameTag() + " - " + device.getSearchText());
				controlTrackTitle.setText(device.getSearchText());
				if (device.getPresetText() != null && !device.getPresetText().isEmpty()) {
					buildString.append(device.getPresetText());
					if (device.getStationIndex() != -1) {
						buildString.append(" - ");
						buildString.append("Preset CH No.");
						buildString.append(device.getStationIndex());
					}
					break;
				}
				if (device.getStationIndex() != -1) {
					buildString.append("Preset CH No.");
					buildString.append(device.getStationIndex());
				}
				break;
			case 12:
				panelTrackInfo.setText(device.getFrameTag() + " - " + device.getDabServiceName());
				controlTrackTitle.setText(device.getDabServiceName());
				if (device.getStationIndex() != -1) {
					buildString.append("Preset CH No.");
					buildString.append(device.getStationIndex());
				}
				break;
			default:
				return;
			}
			controlTrackInfo.setText(buildString.toString());
		}
	}

	/**
	 * Runs the favorites query on the calling thread each time it is called.
	 */
	public void updateFavoriteIcon() {
		favoriteButton.setImageResource(isFavorite() ? R.drawable.bt_music_btn_more_favorite_sel : R.drawable.bt_music_btn_more_favorite);
	}

	/**
	 * Decides which overflow row is visible (standard, record, copy or TV) and which of their
	 * buttons are enabled. It goes by the device's cells, slot flags, codec type and storage
	 * availability. The sections run in order and later ones overwrite earlier visibility: record,
	 * copy, TV, then recording in progress. Without a device only the standard row shows.
	 */
	public void updateRecordControls() {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null) {
			SpeakerDevice device = btService.getConnectedDevice();
			// For codec type 7 the standard row shows. With cell 6 the REC button is visible while
			// the more menu is open and invisible, still taking its space, while it is closed.
			if (device.getCodecType() == 7) {
				overflowLayout.setVisibility(View.VISIBLE);
				if (editCueButton.isExpended()) {
					if (device.isCellSet(device.getPosition(), 6)) {
						recButton.setVisibility(View.VISIBLE);
					} else {
						recButton.setVisibility(View.GONE);
					}
				} else if (device.isCellSet(device.getPosition(), 6)) {
					recButton.setVisibility(View.INVISIBLE);
				} else {
					recButton.setVisibility(View.GONE);
				}
			}
			// The record section applies when cell 6 is set for the position, or when mix mode is
			// on without slot flag 48 and without cell 5; otherwise the record row is hidden.
			if (device.isCellSet(device.getPosition(), 6) || device.isMixOn() && !device.isSlotGroupFlagSet(48) && !device.isCellSet(device.getPosition(), 5)) {
				byte function = device.getCodecType();
				if (function != 7) {
					if (function == 9) {
						recOverflowLayout.setVisibility(View.GONE);
						overflowLayout.setVisibility(View.GONE);
						filecopyOverflowLayout.setVisibility(View.GONE);
					} else if (function != 16) {
						recOverflowLayout.setVisibility(View.VISIBLE);
						overflowLayout.setVisibility(View.GONE);
						filecopyOverflowLayout.setVisibility(View.GONE);
						if (!device.isRecordFlag()) {
							recEditCueButton.setVisibility(View.VISIBLE);
						}
						recEditCueButton.setImageResource(R.drawable.bt_music_btn_more_rec);
						recEditCueButton.setContentDescription(getString(R.string.label_player_rec_btn));
						recEditCueButton.setSelected(false);
						// The record cue is enabled when the destination exists (66 with flag 38,
						// 64 with flag 9, otherwise 64 or 65), the repeat-all flag is off, and no
						// completion message is showing.
						if (device.isSlotGroupFlagSet(38) ? isSourceAvailable((byte) 66) && !device.isRepeatAllFlag() && !recCompleted
								: device.isSlotGroupFlagSet(9) ? isSourceAvailable((byte) 64) && !device.isRepeatAllFlag() && !recCompleted
								: (isSourceAvailable((byte) 64) || isSourceAvailable((byte) 65)) && !device.isRepeatAllFlag() && !recCompleted) {
							AppUtils.setViewEnabledAlpha(recEditCueButton, true);
						} else {
							AppUtils.setViewEnabledAlpha(recEditCueButton, false);
						}
					} else if (device.getDiscType() != 0 && !device.isPlayFlag()) {
						if (device.getDiscType() == -1 || device.getDiscType() == -2) {
							recOverflowLayout.setVisibility(View.VISIBLE);
							overflowLayout.setVisibility(View.GONE);
							filecopyOverflowLayout.setVisibility(View.GONE);
							if (!device.isRecordFlag()) {
								recEditCueButton.setVisibility(View.VISIBLE);
							}
							recEditCueButton.setImageResource(R.drawable.bt_music_btn_more_rec);
							recEditCueButton.setContentDescription(getString(R.string.label_player_rec_btn));
							recEditCueButton.setSelected(false);
							AppUtils.setViewEnabledAlpha(recEditCueButton, false);
						}
					} else {
						recOverflowLayout.setVisibility(View.VISIBLE);
						overflowLayout.setVisibility(View.GONE);
						filecopyOverflowLayout.setVisibility(View.GONE);
						if (!device.isRecordFlag()) {
							recEditCueButton.setVisibility(View.VISIBLE);
						}
						recEditCueButton.setImageResource(R.drawable.bt_music_btn_more_rec);
						recEditCueButton.setContentDescription(getString(R.string.label_player_rec_btn));
						recEditCueButton.setSelected(false);
						// Codec type 16 also needs the play flag, or an available current source
						// with a folder index above 0. Example: flag 9, source 64 available, play
						// flag off, source 16 available, folder index 3: the cue is enabled.
						if (device.isSlotGroupFlagSet(38)
								? isSourceAvailable((byte) 66) && !recCompleted && (device.isPlayFlag() || isSourceAvailable(device.getCodecType()) && device.getFileFolderIndex() > 0)
								: device.isSlotGroupFlagSet(9)
								? isSourceAvailable((byte) 64) && !recCompleted && (device.isPlayFlag() || isSourceAvailable(device.getCodecType()) && device.getFileFolderIndex() > 0)
								: (isSourceAvailable((byte) 64) || isSourceAvailable((byte) 65)) && !recCompleted
								&& (device.isPlayFlag() || isSourceAvailable(device.getCodecType()) && device.getFileFolderIndex() > 0)) {
							AppUtils.setViewEnabledAlpha(recEditCueButton, true);
						} else {
							AppUtils.setViewEnabledAlpha(recEditCueButton, false);
						}
					}
				} else {
					// For codec type 7 both REC buttons follow the destination rule alone.
					recEditCueButton.setSelected(false);
					if (device.isSlotGroupFlagSet(38) ? isSourceAvailable((byte) 66) && !recCompleted
							: device.isSlotGroupFlagSet(9) ? isSourceAvailable((byte) 64) && !recCompleted : (isSourceAvailable((byte) 64) || isSourceAvailable((byte) 65)) && !recCompleted) {
						AppUtils.setViewEnabledAlpha(recButton, true);
						AppUtils.setViewEnabledAlpha(recEditCueButton, true);
					} else {
						AppUtils.setViewEnabledAlpha(recButton, false);
						AppUtils.setViewEnabledAlpha(recEditCueButton, false);
					}
				}
			} else {
				recOverflowLayout.setVisibility(View.GONE);
			}
			// The copy section is left through labels. break copyControls keeps the copy row as it
			// is. break disableCopyCue greys and collapses the copy menu, resets its label and
			// hides the copy buttons. break hideCopyButtons follows a grey-and-collapse done just
			// before it and only hides the buttons. A plain break out of the switch, or running
			// past the codec type 16 checks, enables the three copy buttons.
			copyControls: {
				if (device.isCellSet(device.getPosition(), 5)) {
					// With cell 8 the copy REC button is enabled in mix mode without flag 48, or
					// when the flag value is off at position 5, or when sound mode is off
					// elsewhere, provided no copy completion is showing.
					if (device.isCellSet(device.getPosition(), 8)) {
						if ((device.isMixOn() && !device.isSlotGroupFlagSet(48)
								|| (device.getPosition() == 5 ? !device.isFlagValue() : !device.isSoundModeEnabled())) && !copyCompleted) {
							AppUtils.setViewEnabledAlpha(filecopyRecButton, true);
						} else {
							AppUtils.setViewEnabledAlpha(filecopyRecButton, false);
						}
					}
					byte function = device.getCodecType();
					hideCopyButtons: {
						disableCopyCue: {
							if (function != 16) {
								switch (function) {
								// Codec types 64 and 65 copy to each other: with flag 38 source 66
								// must be available, otherwise both 64 and 65. A positive folder
								// index and no completion are needed too. In mix mode the cue is
								// enabled but the three copy buttons greyed.
								case 64:
								case 65:
									recOverflowLayout.setVisibility(View.GONE);
									overflowLayout.setVisibility(View.GONE);
									filecopyOverflowLayout.setVisibility(View.VISIBLE);
									if (device.isSlotGroupFlagSet(38)) {
										if (isSourceAvailable((byte) 66) && device.getFileFolderIndex() > 0 && !copyCompleted) {
											AppUtils.setViewEnabledAlpha(filecopyEditCueButton, true);
											if (device.isMixOn()) {
												AppUtils.setViewEnabledAlpha(oneFilecopyButton, false);
												AppUtils.setViewEnabledAlpha(folderFilecopyButton, false);
												AppUtils.setViewEnabledAlpha(allFilecopyButton, false);
												break copyControls;
											}
											break;
										}
										AppUtils.setViewEnabledAlpha(filecopyEditCueButton, false);
										filecopyEditCueButton.setExpended(false);
										break hideCopyButtons;
									}
									if (isSourceAvailable((byte) 64) && isSourceAvailable((byte) 65) && device.getFileFolderIndex() > 0 && !copyCompleted) {
										AppUtils.setViewEnabledAlpha(filecopyEditCueButton, true);
										if (device.isMixOn()) {
											AppUtils.setViewEnabledAlpha(oneFilecopyButton, false);
											AppUtils.setViewEnabledAlpha(folderFilecopyButton, false);
											AppUtils.setViewEnabledAlpha(allFilecopyButton, false);
											break copyControls;
										}
										break;
									}
									break disableCopyCue;
								default:
									break copyControls;
								}
							} else {
								// Codec type 16 allows copying only with disc type 1; other disc
								// types leave the copy row untouched.
								if (device.getDiscType() != 1) {
									break copyControls;
								}
								recOverflowLayout.setVisibility(View.GONE);
								overflowLayout.setVisibility(View.GONE);
								filecopyOverflowLayout.setVisibility(View.VISIBLE);
								if (device.isSlotGroupFlagSet(38)) {
									if (!isSourceAvailable(device.getCodecType()) || !isSourceAvailable((byte) 66) || device.getFileFolderIndex() <= 0 || copyCompleted) {
										break disableCopyCue;
									}
									AppUtils.setViewEnabledAlpha(filecopyEditCueButton, true);
									if (device.isMixOn()) {
										AppUtils.setViewEnabledAlpha(oneFilecopyButton, false);
										AppUtils.setViewEnabledAlpha(folderFilecopyButton, false);
										AppUtils.setViewEnabledAlpha(allFilecopyButton, false);
										break copyControls;
									}
								} else if (!device.isSlotGroupFlagSet(9)) {
									if (!isSourceAvailable(device.getCodecType()) || !isSourceAvailable((byte) 64) && !isSourceAvailable((byte) 65) || device.getFileFolderIndex() <= 0
											|| copyCompleted) {
										break disableCopyCue;
									}
									AppUtils.setViewEnabledAlpha(filecopyEditCueButton, true);
									if (device.isMixOn()) {
										AppUtils.setViewEnabledAlpha(oneFilecopyButton, false);
										AppUtils.setViewEnabledAlpha(folderFilecopyButton, false);
										AppUtils.setViewEnabledAlpha(allFilecopyButton, false);
										break copyControls;
									}
								} else {
									if (!isSourceAvailable(device.getCodecType()) || !isSourceAvailable((byte) 64) || device.getFileFolderIndex() <= 0 || copyCompleted) {
										AppUtils.setViewEnabledAlpha(filecopyEditCueButton, false);
										filecopyEditCueButton.setExpended(false);
										break hideCopyButtons;
									}
									AppUtils.setViewEnabledAlpha(filecopyEditCueButton, true);
									if (device.isMixOn()) {
										AppUtils.setViewEnabledAlpha(oneFilecopyButton, false);
										AppUtils.setViewEnabledAlpha(folderFilecopyButton, false);
										AppUtils.setViewEnabledAlpha(allFilecopyButton, false);
										break copyControls;
									}
								}
							}
							AppUtils.setViewEnabledAlpha(oneFilecopyButton, true);
							AppUtils.setViewEnabledAlpha(folderFilecopyButton, true);
							AppUtils.setViewEnabledAlpha(allFilecopyButton, true);
							break copyControls;
						}
						AppUtils.setViewEnabledAlpha(filecopyEditCueButton, false);
						filecopyEditCueButton.setExpended(false);
						filecopyEditCueButton.setContentDescription(getString(R.string.label_more_btn_open));
					}
					filecopyRecButton.setVisibility(View.GONE);
					oneFilecopyButton.setVisibility(View.GONE);
					folderFilecopyButton.setVisibility(View.GONE);
					allFilecopyButton.setVisibility(View.GONE);
				} else {
					filecopyOverflowLayout.setVisibility(View.GONE);
				}
			}
			// The TV row shows at position 25 unless the color index is 1 or recording or demo
			// mode is on.
			if (device.getPosition() == 25 && device.getColorIndex() != 1 && !device.isRecordFlag() && !device.isDemoOn()) {
				lgtvOverflowLayout.setVisibility(View.VISIBLE);
			} else {
				lgtvOverflowLayout.setVisibility(View.GONE);
			}
			// While recording, or while a finished recording's message shows, the record row is
			// forced visible; the done button is enabled only during the recording itself.
			if (device.isRecordFlag() || recCompleted) {
				recDoneButton.setContentDescription(getString(R.string.label_player_rec_done));
				overflowLayout.setVisibility(View.GONE);
				recOverflowLayout.setVisibility(View.VISIBLE);
				filecopyOverflowLayout.setVisibility(View.GONE);
				if (!recCompleted) {
					AppUtils.setViewEnabledAlpha(recDoneButton, true);
				}
			}
			// Outside demo mode and a copy completion, the copy menu image follows its open state.
			// Otherwise the menu is hidden, and the done button is enabled until a completion
			// shows.
			if (!device.isDemoOn() && !copyCompleted) {
				if (filecopyEditCueButton.isExpended()) {
					filecopyEditCueButton.setImageResource(R.drawable.bt_btn_title_more_sel);
					filecopyEditCueButton.setContentDescription(getString(R.string.label_more_btn_close));
				} else {
					filecopyEditCueButton.setImageResource(R.drawable.bt_btn_title_more);
					filecopyEditCueButton.setContentDescription(getString(R.string.label_more_btn_open));
				}
			} else {
				filecopyEditCueButton.setVisibility(View.GONE);
				copyDoneButton.setContentDescription(getString(R.string.label_player_copy_done));
				if (!copyCompleted) {
					AppUtils.setViewEnabledAlpha(copyDoneButton, true);
				}
			}
			// Counts the available storages among 64 and 65. An open storage chooser is closed
			// when the current source is unavailable or fewer than two storages remain: with only
			// 64 available the count is 1, and the chooser is dismissed.
			int count = 0;
			if (isSourceAvailable((byte) 64)) {
				count = 1;
			}
			int storageCount = isSourceAvailable((byte) 65) ? count + 1 : count;
			if ((!isSourceAvailable(device.getCodecType()) || storageCount < 2) && activityRef != null && activityRef.get() != null) {
				StorageLocationFragment dialog = (StorageLocationFragment) activityRef.get().getSupportFragmentManager().findFragmentByTag("record_storage_select_dialog");
				if (dialog != null && dialog.isAdded()) {
					dialog.dismissAllowingStateLoss();
				}
			}
			return;
		}
		overflowLayout.setVisibility(View.VISIBLE);
		recButton.setVisibility(View.GONE);
		recOverflowLayout.setVisibility(View.GONE);
		filecopyOverflowLayout.setVisibility(View.GONE);
		lgtvOverflowLayout.setVisibility(View.GONE);
	}

	/**
	 * Returns the record UI to idle: clears recCompleted, hides the status and REC label, restores
	 * the cue, and enables EQ again. The cue is enabled by the destination rule. Codec type 16
	 * with disc type 0 also needs the play flag or an available current source, and codec type 16
	 * with another disc type keeps its current look. The device progress and time are reset, then
	 * the layout for the codec type's group is redrawn.
	 */
	public void resetRecordingState() {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		recCompleted = false;
		recStatusLayout.setVisibility(View.GONE);
		recordingIcon.setVisibility(View.GONE);
		recStatusText.setVisibility(View.VISIBLE);
		panelRecText.setVisibility(View.GONE);
		recEditCueButton.setVisibility(View.VISIBLE);
		recEditCueButton.setImageResource(R.drawable.bt_music_btn_more_rec);
		recEditCueButton.setContentDescription(getString(R.string.label_player_rec_btn));
		if (btService != null && btService.getConnectedDevice() != null) {
			SpeakerDevice device = btService.getConnectedDevice();
			if (device.getCodecType() != 16) {
				if (device.isSlotGroupFlagSet(38) ? isSourceAvailable((byte) 66) : device.isSlotGroupFlagSet(9) ? isSourceAvailable((byte) 64) : isSourceAvailable((byte) 64) || isSourceAvailable((byte) 65)) {
					AppUtils.setViewEnabledAlpha(recEditCueButton, true);
				} else {
					AppUtils.setViewEnabledAlpha(recEditCueButton, false);
				}
			} else if (device.getDiscType() == 0) {
				if (device.isSlotGroupFlagSet(38) ? isSourceAvailable((byte) 66) && (device.isPlayFlag() || isSourceAvailable(device.getCodecType()))
						: device.isSlotGroupFlagSet(9) ? isSourceAvailable((byte) 64) && (device.isPlayFlag() || isSourceAvailable(device.getCodecType()))
						: (isSourceAvailable((byte) 64) || isSourceAvailable((byte) 65)) && (device.isPlayFlag() || isSourceAvailable(device.getCodecType()))) {
					AppUtils.setViewEnabledAlpha(recEditCueButton, true);
				} else {
					AppUtils.setViewEnabledAlpha(recEditCueButton, false);
				}
			}
			eqButton.setEnabled(true);
			eq2Button.setEnabled(true);
			device.setRecordingProgress(100);
			device.setRecordingTime("00:00:00");
			// The groups match refreshAll, except that codec type 32 also goes to updateControls
			// here.
			switch (device.getCodecType()) {
			case -127:
			case -126:
			case -125:
				resetPlayerUi();
				break;
			case -112:
			case -80:
			case -79:
			case -64:
			case -63:
			case -62:
			case -61:
			case -48:
			case -47:
			case -32:
			case 8:
			case 9:
			case 80:
			case 81:
			case 82:
			case 96:
				resetPlayer();
				break;
			case 7:
				updatePlayingState();
				break;
			case 16:
			case 32:
			case 48:
			case 64:
			case 65:
				updateControls();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Copy counterpart of resetRecordingState: clears copyCompleted, collapses and shows the copy
	 * menu, hides the buttons and status, and enables EQ again. Codec types 64 and 65 enable the
	 * menu when both ends of a copy are available. Codec type 16 with disc type 1 uses the flag
	 * rules of updateRecordControls. The device folder name, copy progress and percentage are
	 * reset before the group redraw.
	 */
	public void resetFileCopyState() {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		copyCompleted = false;
		filecopyEditCueButton.setExpended(false);
		filecopyEditCueButton.setVisibility(View.VISIBLE);
		filecopyEditCueButton.setContentDescription(getString(R.string.label_more_btn_open));
		filecopyRecButton.setVisibility(View.GONE);
		oneFilecopyButton.setVisibility(View.GONE);
		folderFilecopyButton.setVisibility(View.GONE);
		allFilecopyButton.setVisibility(View.GONE);
		filecopyStatusLayout.setVisibility(View.GONE);
		filecopyStatusText.setVisibility(View.VISIBLE);
		panelRecText.setVisibility(View.GONE);
		if (btService != null && btService.getConnectedDevice() != null) {
			SpeakerDevice device = btService.getConnectedDevice();
			byte function = device.getCodecType();
			if (function != 16) {
				switch (function) {
				case 64:
				case 65:
					if (device.isSlotGroupFlagSet(38) ? isSourceAvailable(device.getCodecType()) && isSourceAvailable((byte) 66) : isSourceAvailable((byte) 64) && isSourceAvailable((byte) 65)) {
						AppUtils.setViewEnabledAlpha(filecopyEditCueButton, true);
						break;
					}
					AppUtils.setViewEnabledAlpha(filecopyEditCueButton, false);
					break;
				default:
					break;
				}
			} else if (device.getDiscType() == 1) {
				if (device.isSlotGroupFlagSet(38) ? !isSourceAvailable(device.getCodecType()) || !isSourceAvailable((byte) 66)
						: device.isSlotGroupFlagSet(9) ? !isSourceAvailable(device.getCodecType()) || !isSourceAvailable((byte) 64)
						: !isSourceAvailable(device.getCodecType()) || !isSourceAvailable((byte) 64) && !isSourceAvailable((byte) 65)) {
					AppUtils.setViewEnabledAlpha(filecopyEditCueButton, false);
				} else {
					AppUtils.setViewEnabledAlpha(filecopyEditCueButton, true);
				}
			}
			eqButton.setEnabled(true);
			eq2Button.setEnabled(true);
			device.setFolderName("");
			device.setCopyProgress(100);
			device.setCopyPercent(0);
			switch (device.getCodecType()) {
			case -127:
			case -126:
			case -125:
				resetPlayerUi();
				break;
			case -112:
			case -80:
			case -79:
			case -64:
			case -63:
			case -62:
			case -61:
			case -48:
			case -47:
			case -32:
			case 8:
			case 9:
			case 80:
			case 81:
			case 82:
			case 96:
				resetPlayer();
				break;
			case 7:
				updatePlayingState();
				break;
			case 16:
			case 32:
			case 48:
			case 64:
			case 65:
				updateControls();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The sound capsule button exists only at position 0 with slot flag 9 under a Korean default
	 * locale. It is shown only while the more menu is open, and enabled when the cache count is
	 * positive and the multi offset is not 2. Every other case hides it.
	 */
	public void updateSoundCapsuleButton() {
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null && btService.getConnectedDevice().getPosition() == 0) {
			String language = Locale.getDefault().getLanguage();
			if (btService.getConnectedDevice().isSlotGroupFlagSet(9) && language.equalsIgnoreCase(Locale.KOREAN.getLanguage())) {
				if (editCueButton.isExpended()) {
					soundCapsuleButton.setVisibility(View.VISIBLE);
				}
				if (btService.getConnectedDevice().getCacheCount() > 0 && btService.getConnectedDevice().getMultiOffset() != 2) {
					soundCapsuleButton.setEnabled(true);
					return;
				}
				soundCapsuleButton.setEnabled(false);
				return;
			}
		}
		soundCapsuleButton.setVisibility(View.GONE);
	}

	/**
	 * Request 113 is the storage chooser. Location -1 ends the waiting record or copy state; any
	 * other location restarts the action with it, with recordLocation as the copy type. Request
	 * 118 is the function chooser, whose target function defaults to 7.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != 113) {
			if (requestCode == 118) {
				setServiceMode(data.getIntExtra("change_target_function", 7));
			}
		} else {
			boolean isRec = data.getBooleanExtra("is_rec", false);
			int location = data.getIntExtra("select_location", -1);
			if (location == -1) {
				if (isRec) {
					resetRecordingState();
				} else {
					resetFileCopyState();
				}
			} else if (isRec) {
				startRecording(location);
			} else {
				sendRecordStart(recordLocation, location);
			}
		}
	}

	/**
	 * The touch slop is read from the activity's ViewConfiguration, scaled for the display.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
	}

	/**
	 * The database helper taken here is released in onDestroy; each getHelper is paired with one
	 * releaseHelper.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		playlistDbHelper = OpenHelperManager.getHelper(activityRef.get(), PlaylistDatabase.class);
	}

	/**
	 * Inflates the panel, looks up every view and wires its listeners. Order matters in two
	 * places. setFunctionName needs the selector layout and icon found above it. The restored
	 * track is bound only after every view lookup, because bindTrack reaches nearly every view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_playback, container, false);
		functionSelectLayout = (LinearLayout) rootView.findViewById(R.id.playback_panel_function_select_layout);
		functionSelectLayout.setOnClickListener(functionClickListener);
		functionIcon = (ImageView) rootView.findViewById(R.id.playback_panel_function_icon);
		coverArt = (ImageView) rootView.findViewById(R.id.playback_panel_cover_art);
		coverArtLayout = rootView.findViewById(R.id.layout_playback_cover_art);
		// Tapping the cover opens the lyrics, and tapping the lyrics text closes them.
		coverArtLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setLyricsVisible(true);
			}
		});
		coverArtBlur = (ImageView) rootView.findViewById(R.id.playback_cover_art);
		coverArtMask = (ImageView) rootView.findViewById(R.id.playback_cover_art_mask);
		lyricsLayout = rootView.findViewById(R.id.playback_lyrics_layout);
		lyricsCoverArt = (ImageView) rootView.findViewById(R.id.playback_lyrics_cover_art);
		lyricsScroll = (ScrollView) rootView.findViewById(R.id.playback_lyrics_scroll);
		lyricsText = (TextView) rootView.findViewById(R.id.playback_lyrics);
		lyricsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setLyricsVisible(false);
			}
		});
		playButton = (ImageButton) rootView.findViewById(R.id.playback_play_button);
		playButton.setOnClickListener(playClickListener);
		// Only accessibility focus, focus-cleared and hover-enter events go through the platform
		// initialization; other events from this button skip that step.
		playButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
				if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED || event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED
						|| event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
					super.onInitializeAccessibilityEvent(host, event);
				}
			}
		});
		prevButton = (ImageButton) rootView.findViewById(R.id.playback_prev_button);
		prevButton.setOnTouchListener(prevTouchListener);
		// Touch taps are consumed by prevTouchListener, so this listener serves performClick, as
		// accessibility services use it.
		prevButton.setOnClickListener(v -> onPrevClickStatic(v));
		nextButton = (ImageButton) rootView.findViewById(R.id.playback_next_button);
		nextButton.setOnTouchListener(nextTouchListener);
		nextButton.setOnClickListener(v -> onNextClickStatic(v));
		repeatButton = (ImageButton) rootView.findViewById(R.id.playback_repeat_button);
		repeatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
				if (playback != null) {
					BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
					// A device with codec type other than 7 cycles its own repeat mode; otherwise
					// the local mode cycles. The icon is redrawn right after.
					if (btService != null && btService.getConnectedDevice() != null && btService.getConnectedDevice().getCodecType() != 7) {
						playback.cycleRepeatDevice();
					} else {
						playback.cycleRepeatMode();
					}
					updateRepeatIcon();
				}
			}
		});
		shuffleButton = (ImageButton) rootView.findViewById(R.id.playback_shuffle_button);
		shuffleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
				if (playback != null) {
					BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
					if (btService != null && btService.getConnectedDevice() != null && btService.getConnectedDevice().getCodecType() != 7) {
						playback.toggleDeviceMode();
					} else {
						playback.toggleShuffle();
					}
					updateShuffleIcon();
				}
			}
		});
		volumeSeekBar = (CustomVolumeSeekBar) rootView.findViewById(R.id.playback_volume_bar);
		volumeSeekBar.setStep(1);
		// The step callbacks move the slider by one level: when muted they only unmute, otherwise
		// the level moves by one within 0 and the maximum. Example: step 1, level 10, increase: 11
		// is allowed, so the progress becomes 10.
		volumeSeekBar.setOnSeekBarChangeListener(new CustomVolumeSeekBar.StepChangeListener() {
			@Override
			public void onStepIncreased(CustomVolumeSeekBar seekBar) {
				BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
				BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
				if (btService != null && btService.getConnectedDevice() != null) {
					int nextVolume;
					if (BasePlaybackService.isMuted()) {
						playback.toggleMute();
						nextVolume = btService.getConnectedDevice().getVolumeLevel();
					} else if (btService.getConnectedDevice().getVolumeLevel() + 1 <= btService.getConnectedDevice().getMaxVolume()) {
						nextVolume = btService.getConnectedDevice().getVolumeLevel() + 1;
					} else {
						nextVolume = btService.getConnectedDevice().getVolumeLevel();
					}
					seekBar.setProgress(nextVolume - btService.getConnectedDevice().getVolumeStep());
				}
			}

			@Override
			public void onStepDecreased(CustomVolumeSeekBar seekBar) {
				BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
				BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
				if (btService != null && btService.getConnectedDevice() != null) {
					int previousVolume;
					if (BasePlaybackService.isMuted()) {
						playback.toggleMute();
						previousVolume = btService.getConnectedDevice().getVolumeLevel();
					} else if (btService.getConnectedDevice().getVolumeLevel() - 1 >= 0) {
						previousVolume = btService.getConnectedDevice().getVolumeLevel() - 1;
					} else {
						previousVolume = btService.getConnectedDevice().getVolumeLevel();
					}
					seekBar.setProgress(previousVolume - btService.getConnectedDevice().getVolumeStep());
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags send volume. The slider value plus the step gives the level:
				// step 1 and progress 14 give 15. Nothing is sent when that equals the level last
				// recorded with setBalanceLevel.
				if (fromUser) {
					BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
					BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
					if (btService != null && btService.getConnectedDevice() != null) {
						int nextVolume = btService.getConnectedDevice().getVolumeStep() + progress;
						if (btService.getConnectedDevice().getBalance() != nextVolume) {
							// A current level outside step to maximum puts the slider back to 0
							// and sends the step value as the level.
							if (btService.getConnectedDevice().getVolumeLevel() >= btService.getConnectedDevice().getVolumeStep() && btService.getConnectedDevice().getVolumeLevel() <= btService.getConnectedDevice().getMaxVolume()) {
								if (BasePlaybackService.isMuted()) {
									playback.toggleMute();
									seekBar.setProgress(btService.getConnectedDevice().getVolumeLevel() - btService.getConnectedDevice().getVolumeStep());
								} else {
									playback.setVolume(nextVolume);
									btService.getConnectedDevice().setBalanceLevel(nextVolume);
								}
							} else {
								seekBar.setProgress(0);
								playback.setVolume(btService.getConnectedDevice().getVolumeStep());
								btService.getConnectedDevice().setBalanceLevel(btService.getConnectedDevice().getVolumeStep());
							}
						}
					} else {
						// Without a device the slider is the stream volume itself and is also kept
						// as the saved volume.
						BasePlaybackService.setSavedVolume(progress);
						seekBar.setProgress(progress);
						playback.setVolume(progress);
					}
				}
				if (Build.VERSION.SDK_INT >= 16) {
					seekBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// While dragging, the device is marked as adjusting, volume sync is off and the
				// status timer runs; onStopTrackingTouch restores all three.
				BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
				if (btService != null && btService.getConnectedDevice() != null) {
					btService.getConnectedDevice().setAdjusting(true);
					btService.getConnectedDevice().setVolumeSyncEnabled(false);
					startStatusTimer();
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
				BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
				if (btService != null && btService.getConnectedDevice() != null) {
					btService.getConnectedDevice().setAdjusting(false);
					btService.getConnectedDevice().setVolumeSyncEnabled(true);
					stopStatusTimer();
					// The released value is offset by the step and sent only when it differs from
					// the last recorded level.
					progress = btService.getConnectedDevice().getVolumeStep() + seekBar.getProgress();
					if (btService.getConnectedDevice().getBalance() == progress) {
						return;
					}
				}
				playback.setVolume(progress);
			}
		});
		volumeSeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
				// Events from the slider are initialized only while the panel is expanded.
				if (activityRef != null && activityRef.get() != null && activityRef.get().isPanelExpanded()) {
					super.onInitializeAccessibilityEvent(host, event);
				}
			}

			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
				String description;
				if (btService != null && btService.getConnectedDevice() != null) {
					// The spoken level is the step plus the slider progress.
					description = getString(R.string.label_volume_seekbar, btService.getConnectedDevice().getBluetoothName(), Integer.valueOf(btService.getConnectedDevice().getMaxVolume()),
							Integer.valueOf(btService.getConnectedDevice().getVolumeStep() + volumeSeekBar.getProgress()));
				} else {
					description = getString(R.string.label_volume_seekbar, getString(R.string.navigation_my_phone), Integer.valueOf(volumeSeekBar.getMax()), Integer.valueOf(volumeSeekBar.getProgress()));
				}
				info.setContentDescription(description);
			}
		});
		muteButton = (ImageButton) rootView.findViewById(R.id.playback_mute_button);
		muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
				if (playback != null) {
					BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
					// Without a device the static muted flag is flipped before toggleMute, then
					// the volume UI is redrawn.
					if (btService == null || btService.getConnectedDevice() == null) {
						BasePlaybackService.toggleMuted();
					}
					playback.toggleMute();
				}
				updateVolumeUi();
			}
		});
		volumeButtonLayout = (LinearLayout) rootView.findViewById(R.id.playback_volume_button_layout);
		volumeText = (TextView) rootView.findViewById(R.id.playback_volume_text);
		volumeMinusButton = (ImageButton) rootView.findViewById(R.id.playback_volume_minus_button);
		volumeMinusButton.setOnTouchListener(volumeMinusTouchListener);
		volumeMinusButton.setOnClickListener(v -> announceVolumeDown(v));
		// The feedback set by announceVolumeDown stays for the click event; any other event
		// restores the plain minus label.
		volumeMinusButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
				super.onInitializeAccessibilityEvent(host, event);
				if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED) {
					host.setContentDescription(getString(R.string.label_volume_minus));
				}
			}
		});
		volumePlusButton = (ImageButton) rootView.findViewById(R.id.playback_volume_plus_button);
		volumePlusButton.setOnTouchListener(volumePlusTouchListener);
		volumePlusButton.setOnClickListener(v -> announceVolumeUp(v));
		volumePlusButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
				super.onInitializeAccessibilityEvent(host, event);
				if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED) {
					host.setContentDescription(getString(R.string.label_volume_plus));
				}
			}
		});
		eqButton = (ImageButton) rootView.findViewById(R.id.playback_eq_button);
		// This service reference is captured once; the copy menu delegate below keeps using it
		// even if the service changes later.
		final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		if (btService != null && btService.getConnectedDevice() != null && btService.getConnectedDevice().isCellSet(btService.getConnectedDevice().getPosition(), 20)) {
			eqButton.setVisibility(View.VISIBLE);
			if (btService.getConnectedDevice().isSlotGroupFlagSet(37)) {
				eqButton.setContentDescription(getString(R.string.label_player_eq_btn));
			} else {
				eqButton.setContentDescription(getString(R.string.label_player_eq_btn_other));
			}
		} else {
			eqButton.setVisibility(View.GONE);
		}
		// Inside DeviceSoundEffectActivity the panel collapses. Inside the device list and
		// now-playing activities the activity finishes with result 10. Anywhere else
		// DeviceSoundEffectActivity starts with request 12.
		eqButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activityRef != null && activityRef.get() != null) {
					if (activityRef.get() instanceof DeviceSoundEffectActivity) {
						if (activityRef.get().isPanelExpanded()) {
							activityRef.get().collapsePanel();
						}
					} else if (!(activityRef.get() instanceof DeviceFolderListActivity) && !(activityRef.get() instanceof DeviceAudioListActivity)
							&& !(activityRef.get() instanceof DeviceFileListActivity) && !(activityRef.get() instanceof NowPlayingListActivity)) {
						Intent openDeviceEqIntent = new Intent(activityRef.get(), DeviceSoundEffectActivity.class);
						activityRef.get().startActivityForResult(openDeviceEqIntent, 12);
					} else {
						Intent returnIntent = new Intent();
						activityRef.get().setResult(10, returnIntent);
						activityRef.get().finish();
					}
				}
			}
		});
		eq2Button = (ImageButton) rootView.findViewById(R.id.playback_eq2_button);
		if (btService != null && btService.getConnectedDevice() != null && btService.getConnectedDevice().isCellSet(btService.getConnectedDevice().getPosition(), 20)) {
			eq2Button.setVisibility(View.VISIBLE);
			if (btService.getConnectedDevice().isSlotGroupFlagSet(37)) {
				eq2Button.setContentDescription(getString(R.string.label_player_eq_btn));
			} else {
				eq2Button.setContentDescription(getString(R.string.label_player_eq_btn_other));
			}
		} else {
			eq2Button.setVisibility(View.GONE);
		}
		eq2Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activityRef != null && activityRef.get() != null) {
					if (activityRef.get() instanceof DeviceSoundEffectActivity) {
						if (activityRef.get().isPanelExpanded()) {
							activityRef.get().collapsePanel();
						}
					} else if (!(activityRef.get() instanceof DeviceFolderListActivity) && !(activityRef.get() instanceof DeviceAudioListActivity)
							&& !(activityRef.get() instanceof DeviceFileListActivity) && !(activityRef.get() instanceof NowPlayingListActivity)) {
						Intent openDeviceEqIntent = new Intent(activityRef.get(), DeviceSoundEffectActivity.class);
						activityRef.get().startActivityForResult(openDeviceEqIntent, 12);
					} else {
						Intent returnIntent = new Intent();
						activityRef.get().setResult(10, returnIntent);
						activityRef.get().finish();
					}
				}
			}
		});
		((ViewGroup) rootView.findViewById(R.id.playback_sliding_panel_layout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the collapsed panel expands it; once expanded, the tap does nothing.
				if (activityRef != null && activityRef.get() != null && !activityRef.get().isPanelExpanded()) {
					activityRef.get().expandPanel();
				}
			}
		});
		panelCloseButton = (ImageButton) rootView.findViewById(R.id.playback_panel_close);
		panelCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activityRef != null && activityRef.get() != null && activityRef.get().isPanelExpanded()) {
					activityRef.get().collapsePanel();
				}
			}
		});
		// An empty listener still makes the root clickable, so taps on empty panel space end here.
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		AppUtils.setLayerType(rootView, View.LAYER_TYPE_HARDWARE);
		playtimeText = (TextView) rootView.findViewById(R.id.playback_playtime);
		// Content-changed events from the time label are dropped. In reading order the label
		// follows the copy REC button when that button is visible.
		playtimeText.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
				if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
					super.onInitializeAccessibilityEvent(host, event);
				}
			}

			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				android.support.v4.view.accessibility.AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(filecopyRecButton.getVisibility() == View.VISIBLE ? filecopyRecButton : null);
			}
		});
		durationText = (TextView) rootView.findViewById(R.id.playback_duration);
		AppUtils.setVisibilityCompat(durationText, false);
		progressSeekBar = (SeekBar) rootView.findViewById(R.id.playback_playtime_seekbar);
		// The thumb starts transparent; onSeekBarTouch shows it only while touched.
		progressSeekBar.getThumb().mutate().setAlpha(0);
		progressSeekBar.setOnSeekBarChangeListener(seekBarListener);
		progressSeekBar.setOnTouchListener((v, event) -> onSeekBarTouch(v, event));
		// Clearing the class name leaves the bar without a widget role. The description speaks
		// total and current time, and in reading order the bar follows the first visible of the
		// capsule, favorite and more buttons.
		progressSeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
				super.onInitializeAccessibilityEvent(host, event);
				event.setClassName(null);
			}

			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				info.setClassName(null);
				info.setContentDescription(getString(R.string.label_player_time, AppUtils.formatDurationLocalized(activityRef.get(), (long) progressSeekBar.getMax()),
						AppUtils.formatDurationLocalized(activityRef.get(), (long) progressSeekBar.getProgress())));
				android.support.v4.view.accessibility.AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(soundCapsuleButton.getVisibility() == View.VISIBLE ? soundCapsuleButton
						: favoriteButton.getVisibility() == View.VISIBLE ? favoriteButton : editCueButton);
			}
		});
		panelPlayButton = (ImageButton) rootView.findViewById(R.id.playback_panel_control_play);
		panelPlayButton.setOnClickListener(playClickListener);
		panelPlayButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
				if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED || event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED
						|| event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
					super.onInitializeAccessibilityEvent(host, event);
				}
			}
		});
		panelRecText = (TextView) rootView.findViewById(R.id.playback_panel_rec);
		panelRecText.setVisibility(View.GONE);
		// Outside the list activities this opens the list for the current source:
		// NowPlayingListActivity for the local source, DeviceAudioListActivity for codec type 16,
		// DeviceFolderListActivity for 64, 65 and 48. Inside DeviceSoundEffectActivity it finishes
		// with result 11, 12 or 13 instead. Inside a list activity it only collapses the panel.
		gotoPlaylistButton = (ImageButton) rootView.findViewById(R.id.playback_panel_goto_playlist);
		gotoPlaylistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activityRef != null && activityRef.get() != null) {
					BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
					if (!(activityRef.get() instanceof DeviceFolderListActivity) && !(activityRef.get() instanceof DeviceAudioListActivity)
							&& !(activityRef.get() instanceof DeviceFileListActivity) && !(activityRef.get() instanceof NowPlayingListActivity)) {
						if (activityRef.get() instanceof DeviceSoundEffectActivity) {
							Intent returnIntent = new Intent();
							if (service == null || service.getConnectedDevice() == null || service.getConnectedDevice().getCodecType() == 7) {
								activityRef.get().setResult(11, returnIntent);
							}
							if (service != null && service.getConnectedDevice() != null) {
								if (service.getConnectedDevice().getCodecType() == 16) {
									activityRef.get().setResult(12, returnIntent);
								}
								if (service.getConnectedDevice().getCodecType() == 64 || service.getConnectedDevice().getCodecType() == 65 || service.getConnectedDevice().getCodecType() == 48) {
									activityRef.get().setResult(13, returnIntent);
								}
							}
							activityRef.get().finish();
						} else {
							if (service == null || service.getConnectedDevice() == null || service.getConnectedDevice().getCodecType() == 7) {
								Intent intent = new Intent(activityRef.get(), NowPlayingListActivity.class);
								activityRef.get().startActivityForResult(intent, 8);
							}
							if (service != null && service.getConnectedDevice() != null) {
								if (service.getConnectedDevice().getCodecType() == 16) {
									Intent intent = new Intent(activityRef.get(), DeviceAudioListActivity.class);
									activityRef.get().startActivityForResult(intent, 14);
								}
								if (service.getConnectedDevice().getCodecType() == 64 || service.getConnectedDevice().getCodecType() == 65 || service.getConnectedDevice().getCodecType() == 48) {
									Intent intent = new Intent(activityRef.get(), DeviceFolderListActivity.class);
									activityRef.get().startActivityForResult(intent, 14);
								}
							}
						}
					} else if (activityRef.get().isPanelExpanded()) {
						activityRef.get().collapsePanel();
					}
				}
			}
		});
		favoriteButton = (ImageButton) rootView.findViewById(R.id.playback_favorite_btn);
		// The initial label needs a favorites query, so the playlist database helper from onCreate
		// must already exist.
		favoriteButton.setContentDescription(getString(isFavorite() ? R.string.label_player_remove_favorite : R.string.label_player_add_favorite));
		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Song song = BasePlaybackService.getCurrentTrack();
				if (song != null && song.getDataPath() != null) {
					try {
						// Finds the track's entry, then reuses the builder sorted by order
						// descending to find the highest order. A new entry gets that plus one (5
						// after a highest of 4) and 0 in an empty table. An existing entry is
						// deleted instead. Either way the favorites broadcast goes out.
						QueryBuilder<FavoriteEntry, Long> queryBuilder = playlistDbHelper.getFavoriteDao().queryBuilder();
						queryBuilder.where().eq("data", new SelectArg(song.getDataPath()));
						FavoriteEntry favEntry = queryBuilder.queryForFirst();
						queryBuilder.reset();
						int order = 0;
						FavoriteEntry lastFavEntry = queryBuilder.orderBy("order", false).queryForFirst();
						if (lastFavEntry != null) {
							order = lastFavEntry.getOrder() + 1;
						}
						if (favEntry == null) {
							playlistDbHelper.getFavoriteDao().create(new FavoriteEntry(BasePlaybackService.getCurrentTrack(), order));
							showToastResource(R.string.added_to_favorites);
							favoriteButton.setImageResource(R.drawable.bt_music_btn_more_favorite_sel);
						} else {
							playlistDbHelper.getFavoriteDao().delete(favEntry);
							showToastResource(R.string.removed_from_favorites);
							favoriteButton.setImageResource(R.drawable.bt_music_btn_more_favorite);
						}
						sendLocalBroadcast("action_update_favorites");
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else {
					showToastResource(R.string.add_playlist_error);
				}
			}
		});
		favoriteButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
				super.onInitializeAccessibilityEvent(host, event);
				Logger.getInstance().log(2, "mFavoriteButton accessibility event type : " + event.getEventType());
				// Every event except a click refreshes the label from the database.
				if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED) {
					host.setContentDescription(getString(isFavorite() ? R.string.label_player_remove_favorite : R.string.label_player_add_favorite));
				}
			}
		});
		addToPlaylistButton = (ImageButton) rootView.findViewById(R.id.playback_add_btn);
		addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Song song = BasePlaybackService.getCurrentTrack();
				if (song != null) {
					onPadUnavailable(song);
				} else {
					showToastResource(R.string.add_playlist_error);
				}
			}
		});
		soundCapsuleButton = (ImageButton) rootView.findViewById(R.id.playback_soundcapsule_btn);
		soundCapsuleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activityRef != null && activityRef.get() != null) {
					Song song = BasePlaybackService.getCurrentTrack();
					if (song != null) {
						activityRef.get().showFileConfirmDialog(song.getDataPath(), 0);
					}
				}
			}
		});
		recButton = (ImageButton) rootView.findViewById(R.id.playback_rec_btn);
		// While recording, REC sends the stop payload (0, codec type); otherwise it starts with
		// the default location, which may open the storage chooser.
		recButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
				if (service != null && service.getConnectedDevice() != null) {
					if (service.getConnectedDevice().isRecordFlag()) {
						byte[] params = new byte[3];
						params[0] = 0;
						params[1] = service.getConnectedDevice().getCodecType();
						service.sendSppData(0, 16, 3, params);
					} else {
						service.getConnectedDevice().getCodecType();
						startRecording(-1);
					}
				}
			}
		});
		editCueButton = (ExpendableImageButton) rootView.findViewById(R.id.playback_edit_cue);
		editCueButton.setImageResources(R.drawable.bt_btn_title_more, R.drawable.bt_btn_title_more_sel);
		// The more button toggles favorite, add, sound capsule and, with cell 6, REC. Closing
		// makes them invisible so the row keeps its width. Opening announces the count, 2 or 3
		// with REC. updateSoundCapsuleButton then hides the capsule button unless its own
		// conditions hold.
		editCueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
				if (editCueButton.isExpended()) {
					editCueButton.setExpended(false);
					favoriteButton.setVisibility(View.INVISIBLE);
					addToPlaylistButton.setVisibility(View.INVISIBLE);
					soundCapsuleButton.setVisibility(View.INVISIBLE);
					if (service != null && service.getConnectedDevice() != null && service.getConnectedDevice().isCellSet(service.getConnectedDevice().getPosition(), 6)) {
						recButton.setVisibility(View.INVISIBLE);
					} else {
						recButton.setVisibility(View.GONE);
					}
					editCueButton.announceForAccessibility(getString(R.string.label_player_more_btn_hidden));
				} else {
					editCueButton.setExpended(true);
					int shownCount = 2;
					favoriteButton.setVisibility(View.VISIBLE);
					addToPlaylistButton.setVisibility(View.VISIBLE);
					soundCapsuleButton.setVisibility(View.VISIBLE);
					if (service != null && service.getConnectedDevice() != null && service.getConnectedDevice().isCellSet(service.getConnectedDevice().getPosition(), 6)) {
						recButton.setVisibility(View.VISIBLE);
						shownCount = 3;
					} else {
						recButton.setVisibility(View.GONE);
					}
					editCueButton.announceForAccessibility(getString(R.string.label_player_more_btn_unfold, Integer.valueOf(shownCount)));
					updateSoundCapsuleButton();
				}
			}
		});
		editCueButton.setExpended(false);
		editCueButton.setContentDescription(editCueButton.isExpended() ? getString(R.string.label_more_btn_close) : getString(R.string.label_more_btn_open));
		editCueButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
				super.onInitializeAccessibilityEvent(host, event);
				Logger.getInstance().log(2, "mPlaybackEditCueButton accessibility event type : " + event.getEventType());
				// Clicks and announcements keep the current label; any other event refreshes it
				// from the open state.
				if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED && event.getEventType() != AccessibilityEvent.TYPE_ANNOUNCEMENT) {
					host.setContentDescription(editCueButton.isExpended() ? getString(R.string.label_more_btn_close) : getString(R.string.label_more_btn_open));
				}
			}

			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				android.support.v4.view.accessibility.AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(coverArtLayout);
			}
		});
		recordingIcon = (ImageView) rootView.findViewById(R.id.recording_icon);
		recStatusLayout = (LinearLayout) rootView.findViewById(R.id.rec_status_layout);
		// The status layouts drop content-changed events and follow the playlist button in reading
		// order.
		recStatusLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
				if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
					super.onInitializeAccessibilityEvent(host, event);
				}
			}

			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				android.support.v4.view.accessibility.AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(gotoPlaylistButton);
			}
		});
		recStatusText = (TextView) rootView.findViewById(R.id.rec_status_text);
		recEditCueButton = (ImageButton) rootView.findViewById(R.id.rec_edit_cue);
		recEditCueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
				// Starts with the default location unless a recording is already running.
				if (service != null && service.getConnectedDevice() != null && !service.getConnectedDevice().isRecordFlag()) {
					service.getConnectedDevice().getCodecType();
					startRecording(-1);
				}
			}
		});
		recEditCueButton.setSelected(false);
		recEditCueButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
				if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
					super.onInitializeAccessibilityEvent(host, event);
				}
				Logger.getInstance().log(2, "mRecEditCueButton event type : " + event.getEventType());
			}

			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				android.support.v4.view.accessibility.AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(gotoPlaylistButton);
			}
		});
		recDoneButton = (Button) rootView.findViewById(R.id.rec_done_btn);
		recDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
				// Stops only a recording that is running.
				if (service != null && service.getConnectedDevice() != null && service.getConnectedDevice().isRecordFlag()) {
					byte[] params = new byte[3];
					params[0] = 0;
					params[1] = service.getConnectedDevice().getCodecType();
					service.sendSppData(0, 16, 3, params);
				}
			}
		});
		filecopyStatusLayout = (LinearLayout) rootView.findViewById(R.id.filecopy_status_layout);
		filecopyStatusLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
				if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
					super.onInitializeAccessibilityEvent(host, event);
				}
			}

			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				android.support.v4.view.accessibility.AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(gotoPlaylistButton);
			}
		});
		filecopyStatusText = (TextView) rootView.findViewById(R.id.filecopy_status_text);
		filecopyRecButton = (ImageButton) rootView.findViewById(R.id.filecopy_rec_btn);
		// Position 4 records to location 1 (source 65), position 5 to location 0 (source 64), and
		// other positions use the default choice.
		filecopyRecButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
				if (service != null && service.getConnectedDevice() != null) {
					int location;
					if (service.getConnectedDevice().getPosition() == 4) {
						location = 1;
					} else if (service.getConnectedDevice().getPosition() == 5) {
						location = 0;
					} else {
						location = -1;
					}
					startRecording(location);
				}
			}
		});
		oneFilecopyButton = (ImageButton) rootView.findViewById(R.id.one_filecopy_btn);
		oneFilecopyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copy types 0, 1 and 3 go out with the default location, so sendRecordStart may
				// still ask for a storage.
				sendRecordStart(0, -1);
			}
		});
		folderFilecopyButton = (ImageButton) rootView.findViewById(R.id.folder_filecopy_btn);
		folderFilecopyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendRecordStart(1, -1);
			}
		});
		allFilecopyButton = (ImageButton) rootView.findViewById(R.id.all_filecopy_btn);
		allFilecopyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendRecordStart(3, -1);
			}
		});
		filecopyEditCueButton = (ExpendableImageButton) rootView.findViewById(R.id.filecopy_edit_cue);
		filecopyEditCueButton.setImageResources(R.drawable.bt_btn_title_more, R.drawable.bt_btn_title_more_sel);
		// Ignored in demo mode. Opening shows the three copy buttons, plus REC with cell 8, and
		// announces 3 or 4; closing hides all four.
		filecopyEditCueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
				if (service != null && service.getConnectedDevice() != null && !service.getConnectedDevice().isDemoOn()) {
					String announcement;
					if (filecopyEditCueButton.isExpended()) {
						filecopyEditCueButton.setExpended(false);
						filecopyRecButton.setVisibility(View.GONE);
						oneFilecopyButton.setVisibility(View.GONE);
						folderFilecopyButton.setVisibility(View.GONE);
						allFilecopyButton.setVisibility(View.GONE);
						announcement = getString(R.string.label_player_more_btn_hidden);
					} else {
						filecopyEditCueButton.setExpended(true);
						int shownCount = 3;
						oneFilecopyButton.setVisibility(View.VISIBLE);
						folderFilecopyButton.setVisibility(View.VISIBLE);
						allFilecopyButton.setVisibility(View.VISIBLE);
						if (service.getConnectedDevice().isCellSet(service.getConnectedDevice().getPosition(), 8)) {
							filecopyRecButton.setVisibility(View.VISIBLE);
							shownCount = 4;
						}
						announcement = getString(R.string.label_player_more_btn_unfold, Integer.valueOf(shownCount));
					}
					filecopyRecButton.announceForAccessibility(announcement);
				}
			}
		});
		filecopyEditCueButton.setExpended(false);
		filecopyEditCueButton.setContentDescription(filecopyEditCueButton.isExpended() ? getString(R.string.label_more_btn_close) : getString(R.string.label_more_btn_open));
		filecopyEditCueButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
				super.onInitializeAccessibilityEvent(host, event);
				Logger.getInstance().log(2, "mFilecopyCueButton accessibility event type : " + event.getEventType());
				if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED && event.getEventType() != AccessibilityEvent.TYPE_ANNOUNCEMENT) {
					// In demo mode the label is left as is; the check uses the service captured in
					// onCreateView.
					if (btService == null || btService.getConnectedDevice() == null || !btService.getConnectedDevice().isDemoOn()) {
						host.setContentDescription(filecopyEditCueButton.isExpended() ? getString(R.string.label_more_btn_close) : getString(R.string.label_more_btn_open));
					}
				}
			}

			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				android.support.v4.view.accessibility.AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(gotoPlaylistButton);
			}
		});
		copyDoneButton = (Button) rootView.findViewById(R.id.copy_done_btn);
		copyDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
				if (service != null && service.getConnectedDevice() != null && service.getConnectedDevice().isDemoOn()) {
					// Only in demo mode: sends command 17 with four zero bytes.
					service.sendSppData(0, 17, 4, new byte[4]);
				}
			}
		});
		functionNameView = (TextView) rootView.findViewById(R.id.playback_panel_function_name);
		// Selected state lets these single-line text views run their marquee.
		functionNameView.setSelected(true);
		setFunctionName(btService != null && btService.getConnectedDevice() != null ? btService.getConnectedDevice().getFrameTag() : getResources().getString(R.string.navigation_my_phone));
		panelTrackTitle = (TextView) rootView.findViewById(R.id.playback_panel_track_title);
		panelTrackTitle.setSelected(true);
		panelTrackInfo = (TextView) rootView.findViewById(R.id.playback_panel_track_info);
		panelTrackInfo.setSelected(true);
		controlTrackTitle = (TextView) rootView.findViewById(R.id.playback_control_track_title);
		controlTrackTitle.setSelected(true);
		controlTrackInfo = (TextView) rootView.findViewById(R.id.playback_control_track_info);
		controlTrackInfo.setSelected(true);
		panelCollapsedLayout = (LinearLayout) rootView.findViewById(R.id.playback_panel_collapsed);
		panelExpandedLayout = (LinearLayout) rootView.findViewById(R.id.playback_panel_expanded);
		overflowLayout = (LinearLayout) rootView.findViewById(R.id.playback_overflow_layout);
		recOverflowLayout = rootView.findViewById(R.id.rec_overflow_layout);
		filecopyOverflowLayout = rootView.findViewById(R.id.filecopy_overflow_layout);
		lgtvOverflowLayout = (LinearLayout) rootView.findViewById(R.id.lgtv_overflow_layout);
		// A saved track is rebound once every view exists; bindTrack reaches nearly every view
		// through updatePlayingState.
		if (savedInstanceState != null) {
			Song track = (Song) savedInstanceState.getParcelable("playback_fragment_current_track");
			if (track != null) {
				bindTrack(track);
			}
		}
		// Removed in onDestroyView.
		layoutListener = () -> updateCoverSize();
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Releases the helper taken in onCreate.
		OpenHelperManager.releaseHelper();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
	}

	@Override
	public void onPause() {
		// Ends any scan or volume loop and cancels a pending long press before the fragment
		// pauses.
		onPressRelease(-1, false);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
		// The local player is asked to refresh only for the local source. The panel layout follows
		// the activity's current state, and the full UI refreshes when the playback service
		// exists.
		if ((btService == null || btService.getConnectedDevice() == null || btService.getConnectedDevice().getCodecType() == 7) && playback != null) {
			playback.refreshPlayer();
		}
		setPanelExpanded(activityRef.get().isPanelExpanded());
		if (playback != null) {
			refreshUi();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (LgxBoomBaseActivity.getPlaybackService() != null) {
			// Saved as a parcel and restored in onCreateView.
			outState.putParcelable("playback_fragment_current_track", BasePlaybackService.getCurrentTrack());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Panel and playback listeners are added here and removed in onStop, so events reach the
		// fragment only while it is started.
		if (activityRef != null && activityRef.get() != null && activityRef.get().getSlidingPanel() != null) {
			activityRef.get().getSlidingPanel().addPanelSlideListener(panelSlideListener);
		}
		BasePlaybackService.addListener(this, playbackListener);
	}

	@Override
	public void onStop() {
		if (activityRef != null && activityRef.get() != null && activityRef.get().getSlidingPanel() != null) {
			activityRef.get().getSlidingPanel().removePanelSlideListener(panelSlideListener);
		}
		BasePlaybackService.removeListener(this);
		super.onStop();
	}

	// Repeats volume steps on the device while a volume key is held.
	class SeekRunnable implements Runnable {
		/**
		 * Captured when the runnable is created.
		 */
		final BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
		private int mode;

		public SeekRunnable(int mode) {
			this.mode = mode;
		}

		@Override
		public void run() {
			try {
				int maxVolume = service.getConnectedDevice().getMaxVolume();
				int seekStepSize;
				// A maximum of 100 uses steps of 4; any other maximum uses 1.
				if (maxVolume != 40 && maxVolume == 100) {
					seekStepSize = 4;
				} else {
					seekStepSize = 1;
				}
				BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
				// When a repeat loop is already running, no second loop starts.
				if (!service.getConnectedDevice().isVolumeRepeating()) {
					service.getConnectedDevice().setVolumeRepeating(true);
					service.getConnectedDevice().setVolumeKeyHeld(true);
					// Loops until onPressRelease clears the held flag, sending one step every 300
					// ms; at level 50 on a maximum of 100, volume up sends 54 on the first pass.
					// While muted, a pass only unmutes.
					while (service.getConnectedDevice().isVolumeKeyHeld()) {
						int nextVol;
						switch (mode) {
						case 2:
							if (BasePlaybackService.isMuted()) {
								playback.toggleMute();
								break;
							}
							// Down clamps at 0: level 2 with a step of 4 gives -2, so 0 is sent.
							nextVol = service.getConnectedDevice().getVolumeLevel() - seekStepSize;
							if (nextVol <= 0) {
								nextVol = 0;
							}
							playback.setVolume(nextVol);
							break;
						case 3:
							if (BasePlaybackService.isMuted()) {
								playback.toggleMute();
								break;
							}
							nextVol = service.getConnectedDevice().getVolumeLevel() + seekStepSize;
							if (nextVol >= service.getConnectedDevice().getMaxVolume()) {
								nextVol = service.getConnectedDevice().getMaxVolume();
							}
							playback.setVolume(nextVol);
							break;
						default:
							break;
						}
						Thread.sleep(300L);
					}
				}
				service.getConnectedDevice().setVolumeRepeating(false);
			} catch (Exception e) {
				// Any exception, for example from the device disappearing, clears both flags if a
				// device is still reachable.
				BTControllerService btService = service;
				if (btService != null && btService.getConnectedDevice() != null) {
					service.getConnectedDevice().setVolumeRepeating(false);
					service.getConnectedDevice().setVolumeKeyHeld(false);
				}
			}
		}
	}

	/**
	 * Posted to the UI thread by ScanRunnable to move the seek bar and time to the position it
	 * just sought to.
	 */
	private class ProgressRunnable implements Runnable {
		private long position;

		public ProgressRunnable(long position) {
			this.position = position;
		}

		@Override
		public void run() {
			progressSeekBar.setProgress((int) position);
			playtimeText.setText(AppUtils.formatDuration(position));
			playtimeText.setContentDescription(AppUtils.formatDurationLocalized(activityRef.get(), position));
		}
	}

	// Seeks the local player backward or forward in 4 second steps while a key is held.
	class ScanRunnable implements Runnable {
		private int mode;

		public ScanRunnable(int mode) {
			this.mode = mode;
		}

		@Override
		public void run() {
			BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
			// isActive keeps a second scan thread from starting; isPaused serves as the
			// keep-running flag, which onPressRelease clears through setPaused(false).
			if (!BasePlaybackService.isActive()) {
				BasePlaybackService.setActive(true);
				BasePlaybackService.setPaused(true);
				while (BasePlaybackService.isPaused()) {
					switch (mode) {
					case 0: {
						// Backward steps floor at 0: a position of 2500 ms gives -1500, so 0.
						long target = BasePlaybackService.getPosition() - 4000;
						long position = 0L;
						if (target > 0L) {
							position = target;
						}
						playback.seekTo(position);
						if (activityRef != null && activityRef.get() != null) {
							activityRef.get().runOnUiThread(new ProgressRunnable(position));
						}
						break;
					}
					case 1: {
						// Forward steps stay within the track. Past the duration the player skips
						// to the next track, or stops when skipTrack returns false, and the loop
						// goes on.
						long position = BasePlaybackService.getPosition() + 4000;
						if (position <= BasePlaybackService.getCurrentTrack().getDuration()) {
							playback.seekTo(position);
							if (activityRef != null && activityRef.get() != null) {
								activityRef.get().runOnUiThread(new ProgressRunnable(position));
							}
							break;
						}
						if (!playback.skipTrack(true)) {
							playback.stop();
						}
						break;
					}
					default:
						break;
					}
					try {
						// 4000 ms every 300 ms scans about 13 times faster than playback.
						Thread.sleep(300L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			BasePlaybackService.setActive(false);
		}
	}

	/**
	 * Runs on the handler after the long-press delay and marks the press as long once
	 * startPressAction accepts the mode.
	 */
	class LongPressRunnable implements Runnable {
		private int mode;

		public LongPressRunnable(int mode) {
			this.mode = mode;
		}

		@Override
		public void run() {
			if (PlaybackFragment.this.startPressAction(mode)) {
				PlaybackFragment.this.longPressFired = true;
			}
		}
	}

	/**
	 * Reacts to the sliding panel settling. Collapsed resets the mini-player button and layout,
	 * expanded switches to the full layout, and hidden hides the fragment's view. collapseAction
	 * and expandAction run once on the next matching state and are then cleared.
	 */
	private class PanelStateListener extends SlidingUpPanelLayout.SimplePanelSlideListener {
		private Runnable collapseAction = null;
		private Runnable expandAction = null;

		@Override
		public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
			switch (newState) {
			case COLLAPSED: {
				BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();
				BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
				if (service != null && service.getConnectedDevice() != null) {
					// The radio and input codec types hide the mini-player button. Codec type 7
					// shows it only with a current track and no recording. Codec types 16, 48, 64
					// and 65 hide it only while recording or in demo mode.
					switch (service.getConnectedDevice().getCodecType()) {
					case -127:
					case -126:
					case -125:
					case -112:
					case -80:
					case -79:
					case -64:
					case -63:
					case -62:
					case -61:
					case -48:
					case -47:
					case -32:
					case 8:
					case 9:
					case 80:
					case 81:
					case 82:
					case 96:
						panelPlayButton.setVisibility(View.GONE);
						break;
					case 7: {
						String desc;
						if (playback != null && playback.isPlaying()) {
							if (BasePlaybackService.getCurrentTrack() == null || service.getConnectedDevice().isRecordFlag()) {
								panelPlayButton.setVisibility(View.GONE);
								break;
							}
							panelPlayButton.setVisibility(View.VISIBLE);
							panelPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_pause);
							desc = getString(R.string.label_pause);
						} else {
							if (BasePlaybackService.getCurrentTrack() == null || service.getConnectedDevice().isRecordFlag()) {
								panelPlayButton.setVisibility(View.GONE);
								break;
							}
							panelPlayButton.setVisibility(View.VISIBLE);
							panelPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_play);
							desc = getString(R.string.label_play);
						}
						panelPlayButton.setContentDescription(desc);
						break;
					}
					case 16:
					case 48:
					case 64:
					case 65:
						if (!service.getConnectedDevice().isRecordFlag() && !service.getConnectedDevice().isDemoOn()) {
							break;
						}
						panelPlayButton.setVisibility(View.GONE);
						break;
					default:
						break;
					}
				} else {
					// No device: the icon follows the local play state, and the button is hidden
					// without a current track.
					String desc;
					if (playback != null && playback.isPlaying()) {
						panelPlayButton.setVisibility(View.VISIBLE);
						panelPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_pause);
						desc = getString(R.string.label_pause);
					} else {
						panelPlayButton.setVisibility(View.VISIBLE);
						panelPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_play);
						desc = getString(R.string.label_play);
					}
					panelPlayButton.setContentDescription(desc);
					if (BasePlaybackService.getCurrentTrack() == null) {
						panelPlayButton.setVisibility(View.GONE);
					}
				}
				setPanelExpanded(false);
				Runnable action = collapseAction;
				if (action != null) {
					action.run();
					collapseAction = null;
				}
				break;
			}
			case EXPANDED: {
				setPanelExpanded(true);
				Runnable action = expandAction;
				if (action != null) {
					action.run();
					expandAction = null;
				}
				break;
			}
			case HIDDEN:
				// A hidden panel hides the whole fragment view.
				getView().setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}
}
