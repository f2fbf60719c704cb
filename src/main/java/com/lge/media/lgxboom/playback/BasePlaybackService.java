/*
 * Keeps a process-wide playback queue and mirrors it into a media session, a notification
 * controller and two playlist-history tables, while subclasses supply the actual player through
 * the abstract play, seek and skip methods. Queue state (tracks, current index, position, shuffle
 * order, repeat mode) lives in static fields, so every instance and the static helpers read the
 * same values. save_queue hands snapshots of that state to a PlaybackStateStore, and restoreState
 * reads one back on the first onCreate in the process. Queue edits reseed the shuffle order
 * through shuffleFrom and then persist. A track start flows through playTrack into listener
 * callbacks, history records, updateMetadata and reportPlaybackState. When a connected Bluetooth
 * device drives playback, skip, mute, shuffle and repeat requests go to it as SPP commands instead
 * of touching the local queue, and updateMediaMetadata builds the session metadata from the
 * device's reported source.
 */
package com.lge.media.lgxboom.playback;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaItemStatus;
import android.view.KeyEvent;
import android.widget.Toast;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.lge.media.lgxboom.MediaActionReceiver;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MediaApplication;
import com.lge.media.lgxboom.PlaybackStateStore;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.BleSeamlessClient;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.multijukebox.MultiJukeboxInfo;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playlists.PlaylistDatabase;
import com.lge.media.lgxboom.playlists.mostplayed.MostPlayedItem;
import com.lge.media.lgxboom.playlists.timeline.TimelineItem;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.util.ImageLoader;
import com.lge.media.lgxboom.util.PermissionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BasePlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener, PlaybackListener {
	private static final String SESSION_TAG = "PlaybackService";
	/**
	 * Static and shared by every instance. setPlaylist and restoreState replace the list object
	 * itself, so a reference obtained earlier from getPlaylist may no longer be the live queue.
	 */
	protected static List<Song> playlist = Collections.synchronizedList(new LinkedList<Song>());
	/**
	 * -1 means no current track. getCurrentTrackFromList returns null for -1 and for any index
	 * past the end.
	 */
	protected static int currentIndex = -1;
	/**
	 * Playback position in milliseconds, as the 3000 check in playPrevious treats it. It is set
	 * from MediaItemStatus updates and from restored snapshots.
	 */
	protected static long position = 0;

	protected static boolean shuffle = false;
	private static RepeatMode repeatMode = RepeatMode.NONE;
	private static boolean muted = false;
	/**
	 * Stays -1 until toggleMute records the music-stream volume on the local, non-Bluetooth path.
	 */
	protected static int savedVolume = -1;

	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Permutation of queue indices. The first shuffleRemaining slots hold tracks not yet picked in
	 * this round and the tail holds picked ones. shuffleFrom and nextShuffleIndex maintain this
	 * split. The array is null until shuffle is first seeded.
	 */
	protected static int[] shuffleOrder = null;
	protected static int shuffleRemaining = 0;
	/**
	 * Set explicitly through setCurrentTrack, so it can differ from the entry at currentIndex
	 * until someone refreshes it.
	 */
	private static Song currentTrack = null;
	private static boolean active = false;
	private static boolean paused = false;

	protected SharedPreferences preferences = null;
	private int savedIndex = -1;
	private List<Song> pendingPlaylist = null;
	/**
	 * Last metadata published. updateMetadata and updateMediaMetadata diff against it, and
	 * onPlaybackEnded nulls it so the next update rebuilds every field.
	 */
	private MediaMetadataCompat metadata = null;
	/**
	 * Created once by initMediaSession and nulled by releaseMediaSession. The static callbacks and
	 * helpers read it directly.
	 */
	protected static MediaSessionCompat mediaSession = null;
	protected static PlaybackStateStore queueStore;
	protected static MediaNotificationController notifier = null;
	protected AudioManager audioManager;
	/**
	 * Installed on the session again each time metadata is published.
	 */
	protected MediaSessionCallback sessionCallback = new MediaSessionCallback();
	/**
	 * Holds the progress flag and also serves as the lock object in startProgressUpdates and
	 * stopProgressUpdates.
	 */
	protected static AtomicBoolean progressRunning = new AtomicBoolean(false);

	private static PlaylistDatabase database;
	/**
	 * Keys are held weakly, so a fragment that has been garbage collected drops out without a
	 * removeListener call. The map itself is not synchronized.
	 */
	protected static WeakHashMap<Fragment, PlaybackListener> listeners = new WeakHashMap<Fragment, PlaybackListener>();
	private LocalBinder binder = new LocalBinder(this);

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the service.
	 */
	private Handler handler = new Handler();
	/**
	 * Each post runs refreshPlayer once. Within this class, only startProgressUpdates posts it.
	 */
	private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() { BasePlaybackService.this.refreshPlayer(); }
    };
	protected int progressIntervalMs = 250;
	protected static long pendingSeekPosition = -1;

	protected static BleSeamlessClient seamlessManager = null;
	/**
	 * Set by deferPlaybackStop and consumed by finishDeferredStop when the next playing status
	 * arrives.
	 */
	private static boolean deferredStop = false;
	private static boolean seamlessSupported = false;
	protected static boolean seamlessActive = false;
	/**
	 * When true, resetPendingStop only cancels pending seamless work while the Bluetooth SPP state
	 * is 2.
	 */
	private static boolean bluetoothRequired = false;
	/**
	 * Created during class initialization, so it uses the looper of the thread that first loads
	 * this class.
	 */
	private static PlaybackMessageHandler messageHandler = new PlaybackMessageHandler();

	/**
	 * Only message code 1 does anything. scheduleSeamlessUpdate posts that code after a delay, and
	 * it ends in handleSeamlessMessage.
	 */
	static class PlaybackMessageHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 1:
				BasePlaybackService.handleSeamlessMessage();
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Each mode's value is the code accepted by fromValue. The enabled flag is stored on the
	 * shared enum constant, so setting it for one caller changes it for every user in the process.
	 */
	public enum RepeatMode {
		NONE(0), ONE(1), FOLDER(2), ALL(3);

		int value = 0;
		boolean enabled = false;

		RepeatMode(int value) {
			this.value = value;
		}

		/**
		 * Unknown codes fall back to NONE, so fromValue(7) returns NONE, the same as fromValue(0).
		 */
		public static RepeatMode fromValue(int value) {
			switch (value) {
			case 0:
				return NONE;
			case 1:
				return ONE;
			case 2:
				return FOLDER;
			case 3:
				return ALL;
			default:
				return NONE;
			}
		}

		public int getValue() {
			return value;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isEnabled() {
			return enabled;
		}
	}

	/**
	 * Gives in-process clients a direct reference to the running service through getService.
	 */
	public class LocalBinder extends Binder {
		private BasePlaybackService service;

		public LocalBinder(BasePlaybackService service) {
			this.service = service;
		}

		public BasePlaybackService getService() {
			return this.service;
		}
	}

	public abstract void playIndex(int index, long position);

	@Override
	public void onPlaying(long position) {
		save_queue(false);
	}

	/**
	 * Audio content URIs become a one-track queue right away. Any other URI is scanned first, and
	 * the queue is built only once the duration callback fires.
	 */
	public void playUri(Uri uri) {
		if (AppUtils.isMediaAudioUri(uri)) {
			Song song = new Song(this.getApplicationContext(), uri);
			ArrayList<Song> tracks = new ArrayList<Song>(1);
			tracks.add(song);
			playTracks(tracks, 0);
		} else {
			// This Song is built from the duration with a null second argument rather than from
			// the URI.
			AppUtils.scanMediaFile(getApplicationContext(), uri,
					new AppUtils.DurationCallback() {
						@Override
						public void onDuration(long duration) {
							Song song = new Song(BasePlaybackService.this
									.getApplicationContext(), duration, null);
							ArrayList<Song> tracks = new ArrayList<Song>(1);
							tracks.add(song);
							BasePlaybackService.this.playTracks(tracks, 0);
						}
					});
		}
	}

	/**
	 * Translates a MediaItemStatus into listener callbacks, local hooks and session state. The
	 * playing case returns early, while paused and ended share the report and reset steps at the
	 * end.
	 */
	protected void updateFromStatus(MediaItemStatus status) {
		int state;
		switch (status.getPlaybackState()) {
		// Codes 0 and 3 (pending and buffering) leave all state untouched and report nothing.
		case 0:
		case 3:
			return;
		// Playing does not reach reportPlaybackState or resetPendingStop. Instead
		// finishDeferredStop may schedule a seamless start.
		case 1:
			// A content position of -1 means none is known, so the last position is kept.
			if (status.getContentPosition() != -1)
				position = status.getContentPosition();
			if (listeners != null) {
				for (PlaybackListener listener : listeners.values()) {
					listener.onPlaying(position);
				}
			}
			onPlaying(position);
			finishDeferredStop();
			return;
		// Paused reports state 2, which reportPlaybackState passes through as session state 2.
		case 2:
			if (status.getContentPosition() != -1)
				position = status.getContentPosition();
			if (listeners != null) {
				for (PlaybackListener listener : listeners.values()) {
					listener.onPaused();
				}
			}
			onPaused();
			state = 2;
			break;
		// Finished resets the position to 0 and then shares the ended handling below.
		case 4:
			position = 0;
			// falls through
		default:
			if (listeners != null) {
				for (PlaybackListener listener : listeners.values()) {
					listener.onPlaybackEnded(status.getPlaybackState());
				}
			}
			onPlaybackEnded(status.getPlaybackState());
			state = 4;
			break;
		}

		// Clears the deferred-stop flag and, when the Bluetooth condition allows, cancels a
		// pending seamless start and sends a seamless stop.
		reportPlaybackState(state, position);
		resetPendingStop();
	}

	/**
	 * If the song is already the current track, playback is only resumed. Otherwise the song is
	 * appended, played from 0, and made the fixed point of a new shuffle round.
	 */
	public void addTrack(Song song) {
		// This local variable shadows the static currentTrack field. It is read from the list at
		// currentIndex.
		Song currentTrack = getCurrentTrackFromList();
		if (currentTrack != null
				&& currentTrack.compareTo(song) == 0) {
			if (!isPlaying())
				play();
		} else {
			playlist.add(song);
			playIndex(playlist.size() - 1, 0);
			// Runs after playIndex, so the shuffle is seeded from whatever currentIndex the
			// subclass has set.
			shuffleFrom(currentIndex);
		}
	}

	@Override
	public void onStateChanged(Song track, int index, long position) {}

	/**
	 * Listeners are told before the local hooks run. A null track does nothing at all.
	 */
	protected void playTrack(Song track, long position) {
		if (track != null) {
			if (listeners != null) {
				for (PlaybackListener listener : listeners.values()) {
					listener.onStateChanged(track, currentIndex, position);
				}
			}
			// Only a start at position 0 counts as a play, so resuming mid-track adds nothing to
			// the recent or most-played tables.
			if (position == 0) {
				saveToRecent(track);
				recordMostPlayed(track);
			}
			updateMetadata(track);
			onStateChanged(track, currentIndex, position);
			// Input 1 maps to session state 3 in reportPlaybackState.
			reportPlaybackState(1, position);
			// Arms the deferred flag, so the next playing status handled by updateFromStatus can
			// schedule a seamless start.
			deferPlaybackStop();
		}
	}

	/**
	 * Cancels any toast still showing so messages do not queue up. It then shows whatever getToast
	 * returns after styleToast.
	 */
	protected void showToast(CharSequence message) {
		if (LgxBoomBaseActivity.getToast() != null) {
			LgxBoomBaseActivity.getToast().cancel();
		}
		LgxBoomBaseActivity
				.styleToast(
						Toast.makeText(getApplicationContext(), message,
								Toast.LENGTH_SHORT),
						this.getApplicationContext());
		LgxBoomBaseActivity.getToast().show();
	}

	/**
	 * Copies the given tracks into a new list. currentIndex is reset only when the list is empty;
	 * otherwise callers set it, for example through playIndex. The shuffle order is not touched
	 * here.
	 */
	public void setPlaylist(List<Song> newPlaylist) {
		playlist = new LinkedList<Song>(newPlaylist);
		if ((newPlaylist == null) || (newPlaylist.isEmpty())) {
			currentIndex = -1;
			setCurrentTrack(null);
		}
		save_queue(true);
	}

	/**
	 * Empties the queue and forgets the current track and the saved queue.
	 */
	public static void clearPlaybackQueue() {
		playlist.clear();
		currentIndex = -1;
		position = 0;
		shuffleOrder = null;
		shuffleRemaining = 0;
		setCurrentTrack(null);
		// queueStore is null until some instance has run onCreate or save_queue.
		if (queueStore != null) {
			queueStore.clear();
		}
	}

	/**
	 * Compares the tracks with the current queue using Song.listsEqual. For the same list,
	 * starting at the current index while paused resumes through play; any other start goes
	 * through skipToIndex at position 0.
	 */
	public void playTracks(List<Song> tracks, int startAt) {
		if (Song.listsEqual(tracks, playlist)) {
			if ((currentIndex == startAt) && (!isPlaying()))
				play();
			else
				skipToIndex(startAt, 0);
		} else {
			// setPlaylist saves the new queue before shuffleFrom marks startAt as already picked
			// and playIndex starts it.
			setPlaylist(tracks);
			shuffleFrom(startAt);
			playIndex(startAt, 0);
		}
	}

	@Override
	public void onMuteChanged() {}

	public abstract void setVolume(int index);

	public abstract void skipToIndex(int index, long position);

	/**
	 * Null or empty input is ignored. When the queue is non-empty, the songs go right after the
	 * current track; for example, [A,B,C] with current 1 plus [X,Y] gives [A,B,X,Y,C], and the
	 * current index stays 1.
	 */
	public void insertTracks(List<Song> songs) {
		if (songs == null || songs.isEmpty()) {
			return;
		}

		// For an empty queue, a connected device whose getPosition is non-zero only receives the
		// queue, and local playback is not started. Otherwise playTracks starts at index 0.
		if (playlist.isEmpty()) {
			BTControllerService btControllerService = LgxBoomBaseActivity
					.getBluetoothService();

			if (btControllerService != null && btControllerService.getConnectedDevice() != null
					&& btControllerService.getConnectedDevice().getPosition() != 0) {

				setPlaylist(songs);
				shuffleFrom(0);

			} else {
				playTracks(songs, 0);
			}
		} else {
			// With currentIndex -1 the insert lands at index 0.
			if (currentIndex < playlist.size()) {
				playlist.addAll(currentIndex + 1, songs);
				shuffleFrom(currentIndex);
			}
		}

		// Runs on every path, including after playTracks, which has already saved once through
		// setPlaylist.
		save_queue(true);
	}

	public abstract boolean seekTo(long position);

	public abstract void skipNext();

	/**
	 * Maps MediaItemStatus-style codes to session states before publishing. For example, 1 becomes
	 * 3, 2 stays 2, 0 and 3 become 6, 6 and 7 become 7, and 4 or 5 fall to the default, 1.
	 */
	public void reportPlaybackState(int state, long position) {
		switch (state) {
		case 0:
		case 3:
			state = 6; // buffering
			break;
		case 1:
			state = 3; // playing
			break;
		case 2:
			state = 2; // paused
			break;
		case 6:
		case 7:
			state = 7; // error
			break;
		default:
			state = 1; // stopped
			break;
		}
		applyPlaybackState(state, position);
	}

	/**
	 * Behaves like insertTracks for a single song, except that on the non-device path of an empty
	 * queue addTrack starts playing it immediately.
	 */
	public void insertTrack(Song song) {
		if (song == null) {
			return;
		}

		if (playlist.isEmpty()) {
			BTControllerService btControllerService = LgxBoomBaseActivity
					.getBluetoothService();

			if (btControllerService != null && btControllerService.getConnectedDevice() != null
					&& btControllerService.getConnectedDevice().getPosition() != 0) {

				playlist.add(song);

			} else {
				addTrack(song);
			}

			if (shuffle) {
				shuffleFrom(currentIndex);
			}
		} else {
			if (currentIndex < playlist.size()) {
				playlist.add(currentIndex + 1, song);
				if (shuffle) {
					shuffleFrom(currentIndex);
				}
			}
		}
		save_queue(true);
	}

	/**
	 * Adds the songs at the end without changing currentIndex, then reseeds the shuffle order
	 * around the current track.
	 */
	public void appendTracks(List<Song> songs) {
		if (songs == null || songs.isEmpty()) {
			return;
		}

		playlist.addAll(songs);
		shuffleFrom(currentIndex);
		save_queue(true);
	}

	/**
	 * Returns false only on the local path when there is no current track or no track to move to.
	 * The device path always returns true once the command is sent.
	 */
	public boolean skipTrack(boolean forward) {
		BTControllerService btControllerService = LgxBoomBaseActivity
				.getBluetoothService();

		// Commands go to the device when its codec type is not 0x07, or whenever multi-jukebox
		// mode is on.
		if (btControllerService != null
				&& btControllerService.getConnectedDevice() != null
				&& (btControllerService.getConnectedDevice().getCodecType() != 0x07 || LgxBoomBaseActivity
						.isMultiJukeboxMode())) {

			// Audio focus is requested before the command in both branches. The multi-jukebox
			// payload differs from playPrevious only in its third byte, 5 here and 6 there.
			if (LgxBoomBaseActivity.isMultiJukeboxMode()) {
				audioManager.requestAudioFocus(this,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
				btControllerService.sendSppData(btControllerService.getConnectedDevice().getCodecType(),
						62, 0x06,
						new byte[] {3, 1, 5, (byte) 0xff, (byte) 0xff, (byte) 0xff});
			} else {
				audioManager.requestAudioFocus(this,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
				btControllerService.sendSppRequest(btControllerService.getConnectedDevice().getCodecType(),
						5);
			}
		} else {
			if (currentIndex < 0)
				return false;
			// Moving forward ignores repeatMode and wraps at the end. For example, with 3 tracks
			// and current index 2 it plays index 0.
			if (forward) {
				if (shuffle) {
					playIndex(nextShuffleIndex(), 0);

				} else {
					if (currentIndex + 1 < playlist.size())
						playIndex(currentIndex + 1, 0);
					else
						playIndex(0, 0);
				}
			} else {
				// This branch applies the repeat rules. ONE replays the current track, otherwise
				// the next index is played, and at the end of the queue only ALL wraps to 0; any
				// other mode returns false.
				if (!shuffle) {
					if (repeatMode == RepeatMode.ONE) {
						playIndex(currentIndex, 0);
					} else if (currentIndex + 1 < playlist.size()) {
						playIndex(currentIndex + 1, 0);
					} else if (repeatMode == RepeatMode.ALL) {
						playIndex(0, 0);
					} else {
						return false;
					}
				} else {
					// Replaying under ONE also reseeds the order, so only the current track counts
					// as picked.
					if (repeatMode == RepeatMode.ONE) {
						playIndex(currentIndex, 0);
						shuffleFrom(currentIndex);
					} else {
						// With repeat NONE and the shuffle round used up, the order is reseeded
						// around the current track and false is returned without playing anything.
						if (repeatMode == RepeatMode.NONE
								&& shuffleRemaining < 1) {
							shuffleFrom(currentIndex);
							return false;
						} else {
							playIndex(nextShuffleIndex(), 0);
						}
					}
				}
			}
			deferPlaybackStop();
		}
		return true;
	}

	/**
	 * Adds the song at the end and reseeds the shuffle order around the current track.
	 */
	public void appendTrack(Song song) {
		if (song == null) {
			return;
		}

		playlist.add(song);
		shuffleFrom(currentIndex);
		save_queue(true);
	}

	/**
	 * Counts the removed entries that lie before the current one to keep currentIndex on the same
	 * song. For example, with 5 tracks, current 3, and indexes [1,3] removed, the index drops to
	 * 2, which now holds the former track 4.
	 */
	public void removeTracks(List<Integer> indexList) {
		Iterator<Song> trackIterator = playlist.iterator();
		int index = currentIndex;
		for (int iterator = 0; trackIterator.hasNext(); ++iterator) {
			trackIterator.next();
			if (indexList.contains(iterator)) {
				trackIterator.remove();
				if (iterator < currentIndex)
					--index;
			}
		}
		// If the current track itself was removed, the index now points at the track that followed
		// it, or at the new last track if it was at the end.
		if (playlist.isEmpty()) {
			currentIndex = -1;
		} else if (playlist.size() - 1 >= index) {
			currentIndex = index;
		} else
			currentIndex = playlist.size() - 1;
		shuffleFrom(currentIndex);
		save_queue(true);
	}

	public abstract boolean pause();

	/**
	 * An out-of-range index removes nothing, but the index is still clamped and the queue is still
	 * saved.
	 */
	public void removeTrack(int trackIndex) {

		if (trackIndex >= 0 && trackIndex < playlist.size()) {
			playlist.remove(trackIndex);
		}

		if (playlist.isEmpty()) {
			currentIndex = -1;
		} else {
			// For example, with 5 tracks and current 3, removing index 1 moves current to 2.
			// Removing index 3 keeps current at 3, which is the old track 4.
			if ((playlist.size() - 1) >= currentIndex) {
				if (trackIndex < currentIndex) {
					currentIndex--;
				}

			} else {
				// Reached when the last track was current and was removed. For example, 5 tracks
				// with current 4 becomes 4 tracks with current 3.
				currentIndex = playlist.size() - 1;
			}
		}

		setCurrentTrack(getCurrentTrackFromList());
		shuffleFrom(currentIndex);
		save_queue(true);
	}

	/**
	 * Inserts a timeline row and then trims the table to the 30 newest rows by play_time.
	 */
	protected void saveToRecent(Song song) {
		try {
			final long numRecentSongsSaved = 30L;
			// The count is taken after the insert, so the new row is included.
			Dao<TimelineItem, Long> trackTimeDao = database.getTimelineDao();

			// add current song to the timeline
			trackTimeDao.create(new TimelineItem(song));

			QueryBuilder<TimelineItem, Long> mediumQueryBuilder = trackTimeDao
					.queryBuilder();
			// get the number of entries in the table after our insert
			long recentSongCount = mediumQueryBuilder.selectColumns("_id").countOf();
			
			// if there's more than the configured number
			if (recentSongCount >= numRecentSongsSaved) {  
				// build a query for the newest entries
				QueryBuilder<TimelineItem, Long> statementBuilder = mediumQueryBuilder;
				// Reuses the counting builder after reset() to build the subquery of the 30 newest
				// ids. Every row whose id is not in that subquery is deleted; for example, 31 rows
				// lose the single oldest one, and exactly 30 rows lose none.
				statementBuilder.reset();
				statementBuilder.selectColumns("_id");
				// descending order
				statementBuilder.orderBy("play_time", false);
				// limit to the number we want
				statementBuilder.limit(numRecentSongsSaved);
				// now build a delete statement
				DeleteBuilder<TimelineItem, Long> deleteBuilder = trackTimeDao
						.deleteBuilder();
				// delete everything NOT IN the previous query
				deleteBuilder.where().notIn("_id", statementBuilder);
				// now delete
				deleteBuilder.delete();
			}

			// let anyone know we have a new recent-list
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent("action_update_timeline"));
		} catch (SQLException e) {
			// A failure anywhere in the try block also skips the timeline broadcast.
			e.printStackTrace();
		}
	}

	public void setPendingPlaylist(List<Song> newPlaylist) {
		this.pendingPlaylist = newPlaylist;
	}

	public abstract boolean play();

	public abstract void closeMedia();

	/**
	 * Uses the same mapping as reportPlaybackState, but the state is always published with
	 * position 0.
	 */
	public void reportStateCode(int code) {
		switch (code) {
		case 0:
		case 3:
			// buffering
			code = 6;
			break;
		case 1:
			// playing
			code = 3;
			break;
		case 2:
			// paused
			code = 2;
			break;
		case 6:
		case 7:
			// error
			code = 7;
			break;
		default:
			// stopped
			code = 1;
			break;
		}
		applyPlaybackStateSimple(code);
	}

	protected void recordMostPlayed(Song song) {

		try {
			// check if this song is already in the most played db
			QueryBuilder<MostPlayedItem, Long> mediumMostPlayedQb = database
					.getMostPlayedDao().queryBuilder();
			// Matches on the song's data URI string, bound through SelectArg as a query argument.
			mediumMostPlayedQb.where().eq("data",
					new SelectArg(song.getDataUri().toString()));

			// query
			MostPlayedItem mediumMostPlayed = mediumMostPlayedQb
					.queryForFirst();

			// if this medium has already been recorded
			if (mediumMostPlayed != null) {
				// An existing row is incremented and updated, while a new row is created with a
				// count of 1.
				mediumMostPlayed.incrementPlayCount();
				database.getMostPlayedDao().update(mediumMostPlayed);

			} else {
				database.getMostPlayedDao().create(new MostPlayedItem(song, 1));
			}

			// Sent only when the database calls succeed.
			LocalBroadcastManager
					.getInstance(this)
					.sendBroadcast(
							new Intent(
									"action_update_most_played"));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void save_queue(boolean force_save) {
		PlaybackStateStore.QueueSnapshot snapshot = null;

		// Only a forced save includes the track list. Otherwise null is passed in its place, with
		// the same index, position and shuffle order.
		if(force_save)
			snapshot = new PlaybackStateStore.QueueSnapshot(getPlaylist(), getCurrentIndex(),
				getPosition(), getShuffleOrder());
		else
			snapshot = new PlaybackStateStore.QueueSnapshot(null, getCurrentIndex(),
			getPosition(), getShuffleOrder());

		// Created lazily, so saving works even before onCreate has created the store.
		if (queueStore == null)
			queueStore = new PlaybackStateStore(this);

		queueStore.save(snapshot);
	}

	public abstract void stop();

	/**
	 * Restarts the shuffle round with the given track marked as already picked. When shuffle is
	 * off, or the queue is empty, the old order is left as it is.
	 */
	public void shuffleFrom(int track) {

		if (shuffle) {
			if (playlist.size() > 0) {
				shuffleOrder = new int[playlist.size()];
				for (int i = 0; i < shuffleOrder.length; i++)
					shuffleOrder[i] = i;
				shuffleRemaining = playlist.size();
				// With no current track (-1) every track is still to come.
				if (track < 0)
					return;
				// The identity fill means slot track holds track itself, so this swaps track to
				// the end. For example, 4 tracks from track 1 give [0,3,2,1] with shuffleRemaining
				// 3.
				shuffleOrder[track] = shuffleOrder[shuffleRemaining - 1];
				shuffleOrder[shuffleRemaining - 1] = track;
				shuffleRemaining--;
			}
		}
	}

	/**
	 * Without a song, the title, artist and album become empty and the art is cleared. Only fields
	 * that differ from the last metadata are rebuilt, and new art is published with a null bitmap
	 * until loadAlbumArt fills it in.
	 */
	public void updateMetadata(Song song) {
		Uri nextArtworkUri = null;
		String title = "";
		String artist = "";
		String album = "";

		if (song != null) {
			title = song.getTitle();
			artist = song.getArtist();
			album = song.getAlbum();
			// scoped storage from API 29 on
			if(Build.VERSION.SDK_INT<29)
				nextArtworkUri = ImageLoader.resolveUri(getApplicationContext(), song.getContentUri());
			else
				nextArtworkUri = song.getContentUri();
		}

		MediaMetadataCompat.Builder update = null;
		boolean artworkLoaded = false;
		// First build: every field is set. A non-null art URI is stored with an empty bitmap and
		// marks the art for loading.
		if (metadata == null) {
			update = new MediaMetadataCompat.Builder();
			update.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
					.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
					.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
			if (nextArtworkUri == null) {
				update.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
						(String) null).putBitmap(
						MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
						(Bitmap) null);
			} else {
				update.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
						nextArtworkUri.toString()).putBitmap(
						MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
						(Bitmap) null);
				artworkLoaded = true;
			}
		} else {
			// A builder is created only when some field differs, so an unchanged song leaves
			// update null and the existing metadata is republished.
			update = (title.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))) ? null
					: new MediaMetadataCompat.Builder(metadata)
							.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
			if (!artist.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))) {
				if (update == null)
					update = new MediaMetadataCompat.Builder(metadata);
				update.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
			}

			if (!album.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))) {
				if (update == null)
					update = new MediaMetadataCompat.Builder(metadata);
				update.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
			}

			String artworkKey = MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI;
			String last = metadata.getString(artworkKey);
			// A new art URI clears the bitmap, so the previous song's picture is not shown while
			// the new one loads.
			if (nextArtworkUri != null
					&& !nextArtworkUri.toString().equals(last)) {
				if (update == null)
					update = new MediaMetadataCompat.Builder(metadata);
				update.putString(artworkKey, nextArtworkUri.toString()).putBitmap(
						MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
						(Bitmap) null);
				artworkLoaded = true;
			} else if (nextArtworkUri == null && last != null && !last.isEmpty()) {
				if (update == null)
					update = new MediaMetadataCompat.Builder(metadata);
				update.putString(artworkKey, (String) null).putBitmap(
						MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
						(Bitmap) null);
			}
		}
		// Without a session nothing is published, and the metadata field is not updated either.
		if (mediaSession != null) {
			mediaSession.setCallback(sessionCallback);
			if (update != null) {
				metadata = update.build();
			}
			// A session with no token is published through the notifier instead of the session.
			if (mediaSession.getSessionToken() == null) {
				notifier.setMetadata(metadata, this);
			} else {
				mediaSession.setMetadata(metadata);
			}
			if (!mediaSession.isActive()) {
				mediaSession.setActive(true);
			}

			// Loading starts only after publishing, so the target's callback finds the new
			// metadata to copy.
			if (artworkLoaded) {
				loadAlbumArt(nextArtworkUri);
			}
		}
	}

	public abstract void releasePlayer();

	public abstract void prepareNextTrack();

	public void setSavedIndex(int index) {
		this.savedIndex = index;
	}

	/**
	 * Same as showToast, but the text comes from a string resource.
	 */
	protected void showToastResource(int resource) {
		if (LgxBoomBaseActivity.getToast() != null) {
			LgxBoomBaseActivity.getToast().cancel();
		}
		LgxBoomBaseActivity
				.styleToast(
						Toast.makeText(getApplicationContext(), resource,
								Toast.LENGTH_SHORT),
						this.getApplicationContext());
		LgxBoomBaseActivity.getToast().show();
	}

	public abstract void refreshPlayer();

	public abstract boolean isPlaying();

	/**
	 * The player's own state: 0 idle, 1 preparing, 2 prepared.
	 */
	public abstract int getPlayState();
	
	/**
	 * The device path sends the previous command. Otherwise, within the first 3000 ms the previous
	 * track is played, and later the current one restarts.
	 */
	public void playPrevious() {
		BTControllerService btControllerService = LgxBoomBaseActivity
				.getBluetoothService();

		if (btControllerService != null
				&& btControllerService.getConnectedDevice() != null
				&& (btControllerService.getConnectedDevice().getCodecType() != 0x07 || LgxBoomBaseActivity
						.isMultiJukeboxMode())) {

			// The payload differs from skipTrack's only in its third byte, 6 instead of 5.
			if (LgxBoomBaseActivity.isMultiJukeboxMode()) {
				audioManager.requestAudioFocus(this,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
				btControllerService.sendSppData(btControllerService.getConnectedDevice().getCodecType(),
						62, 0x06,
						new byte[] {3, 1, 6, (byte) 0xff, (byte) 0xff, (byte) 0xff});
			} else {
				audioManager.requestAudioFocus(this,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
				btControllerService.sendSppRequest(btControllerService.getConnectedDevice().getCodecType(),
						6);
			}
		} else {
			if (currentIndex < 0)
				return;

			int target = currentIndex;
			// within the first 3 seconds go to the previous track, else restart the current one
			if (3000 > position) {
				// In shuffle mode this draws a new random pick rather than returning to an earlier
				// track.
				if (shuffle) {
					target = nextShuffleIndex();
				} else {
					target = (target == 0 ? playlist.size() : target) - 1;
				}
			}
			playIndex(target, 0);

			deferPlaybackStop();
		}
	}

	/**
	 * Flips only the stored flag. Nothing is applied to audio or sent to a device here.
	 */
	public static void toggleMuted() {
		muted = !muted;
	}

	public static boolean isMuted() {
		return muted;
	}

	public static MediaSessionCompat.Token getSessionToken() {
		if (mediaSession != null) {
			return mediaSession.getSessionToken();
		}
		return null;
	}

	public static int getShuffleRemaining() {
		return shuffleRemaining;
	}

	public static int[] getShuffleOrder() {
		return shuffleOrder;
	}

	protected static boolean isSeamlessSupported() {
		return seamlessSupported;
	}

	/**
	 * Posts message 1 after 3000 ms unless one is already pending, so repeated calls within that
	 * window do not postpone it.
	 */
	public static synchronized void scheduleSeamlessUpdate() {
		if (!messageHandler.hasMessages(1)) {
			messageHandler.sendEmptyMessageDelayed(1, 3000);
		}
	}

	/**
	 * Always clears the deferred flag. When Bluetooth is not required, or the SPP state is 2, it
	 * also drops every pending message, including a scheduled seamless start, and sends a seamless
	 * stop.
	 */
	public static synchronized void resetPendingStop() {
		deferredStop = false;
		BTControllerService source = LgxBoomBaseActivity.getBluetoothService();
		if (!bluetoothRequired
				|| (source != null && source.getSppState() == 2)) {

			messageHandler.removeCallbacksAndMessages(null);
			pauseSeamless();
		}
	}

	/**
	 * Resets first and sets the flag last, so the flag is always true on return.
	 */
	public static synchronized void deferPlaybackStop() {
		resetPendingStop();
		deferredStop = true;
	}

	public static boolean isBluetoothRequired() {
		return bluetoothRequired;
	}

	/**
	 * Throws for a null key. Removing a key that is not registered does nothing.
	 */
	public static void removeListener(Fragment activity) {
		if (activity == null)
			throw new IllegalArgumentException();
		if (listeners.containsKey(activity)) {
			listeners.remove(activity);
		}
	}

	/**
	 * A fragment already registered keeps its first listener, and a later call for it is ignored.
	 */
	public static void addListener(Fragment activity,
			PlaybackListener playbackListener) {
		if (activity == null || playbackListener == null)
			throw new IllegalArgumentException();
		if (!listeners.containsKey(activity)) {
			listeners.put(activity, playbackListener);
		}
	}

	/**
	 * Creates a partial wake lock that is not reference-counted, so one release frees it however
	 * many times it was acquired.
	 */
	private void createWakeLock(String tag) {
		PowerManager pm = ((PowerManager) this
				.getSystemService(Context.POWER_SERVICE));
		// instantiate a new wakelock
		this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		this.wakeLock.setReferenceCounted(false);
	}

	public static void setActive(boolean active) {
		BasePlaybackService.active = active;
	}

	/**
	 * Runs when the delayed message fires, and re-checks at that moment that seamless is
	 * supported, the location permission is held, seamless is active and the service is playing. A
	 * RemoteException from the start call is ignored.
	 */
	private static void handleSeamlessMessage() {
		if (isSeamlessSupported()) {
			BasePlaybackService pc = LgxBoomBaseActivity.getPlaybackService();
			if (pc != null) {
				boolean hasClientLocationPerm = PermissionUtils
						.hasCoarseLocationPermission(pc);
				if (hasClientLocationPerm && seamlessActive && pc.isPlaying())
					try {
						seamlessManager.sendStart();
					} catch (RemoteException e) {
					}
			}
		}
	}

	/**
	 * Sends a stop only on devices with Bluetooth LE support. A RemoteException is ignored.
	 */
	private static void pauseSeamless() {
		if (isSeamlessSupported())
			try {
				seamlessManager.sendStop();
			} catch (RemoteException e) {
			}
	}

	/**
	 * Fires when a stop was deferred, or when the seamless manager exists and is not detecting.
	 * The flag is cleared either way, but a start is scheduled only while the app is in the
	 * foreground.
	 */
	private static synchronized void finishDeferredStop() {
		if ((deferredStop)
				|| (seamlessManager != null && !seamlessManager.isDetecting())) {
			deferredStop = false;
			if (MediaApplication.isForeground()) {
				scheduleSeamlessUpdate();
			}
		}
	}

	private void initMediaSession() {
		if (notifier == null) {
			// Notification channels exist from API 26. This one is given no sound.
			if (Build.VERSION.SDK_INT >= 26) {
				String appName = getString(R.string.app_name);
				String CHANNEL_ID = "music_flow_bluetooth_notification";
				NotificationChannel channel = new NotificationChannel(
						CHANNEL_ID, appName,
						NotificationManager.IMPORTANCE_DEFAULT);
				NotificationManager manager = getSystemService(NotificationManager.class);
				if (manager != null) {
					channel.setSound(null, null);
					manager.createNotificationChannel(channel);
				}
			}
			// The notifier is static and built once per process. connectSession runs on every
			// call.
			notifier = new MediaNotificationController(
					getApplicationContext());
		}
		if (mediaSession == null) {
			// The MediaActionReceiver component is passed as the session's media-button receiver.
			mediaSession = new MediaSessionCompat(this.getApplicationContext(),
					SESSION_TAG,
					new ComponentName(this, MediaActionReceiver.class), null);
			mediaSession.setFlags(3);
			// Input 4 maps to session state 1, so a new session starts out stopped.
			reportPlaybackState(4, getPosition());
		}
		notifier.connectSession();
	}

	/**
	 * Nulling the static field lets the next initMediaSession create a fresh session.
	 */
	private void releaseMediaSession() {
		if (mediaSession != null) {
			mediaSession.release();
			mediaSession = null;
		}
	}

	/**
	 * Always allowed without a device or when its position is 0. Otherwise every check must pass:
	 * cell 12 set for the player type, not position 1 combined with disc type -2, player type not
	 * 10, 11 or 12, and type 9 only with a non-zero color index.
	 */
	private static boolean canTogglePlayback() {
		BTControllerService btControllerService = LgxBoomBaseActivity
				.getBluetoothService();

		if (btControllerService == null || btControllerService.getConnectedDevice() == null
				|| btControllerService.getConnectedDevice().getPosition() == 0x00) {

			return true;
		} else {

			int playerType = btControllerService.getConnectedDevice().getPosition();

			// the connected player has to support the play/pause command
			return btControllerService.getConnectedDevice().isCellSet(playerType, 12)
					&& (btControllerService.getConnectedDevice().getPosition() != 0x01
							|| btControllerService.getConnectedDevice().getDiscType() != -2)
					&& playerType != 10 && playerType != 11 && playerType != 12
					&& (playerType != 9 || btControllerService.getConnectedDevice().getColorIndex() != 0);
		}
	}
	

	/**
	 * Uses the same device checks as canTogglePlayback, except that type 9 is always refused here
	 * and types 10 to 12 are allowed.
	 */
	private static boolean canSkipTrack() {
		BTControllerService btControllerService = LgxBoomBaseActivity
				.getBluetoothService();

		if (btControllerService == null || btControllerService.getConnectedDevice() == null
				|| btControllerService.getConnectedDevice().getPosition() == 0x00) {

			return true;
		} else {

			int playerType = btControllerService.getConnectedDevice().getPosition();

			if (btControllerService.getConnectedDevice().isCellSet(playerType, 12)
					&& (btControllerService.getConnectedDevice().getPosition() != 0x01
							|| btControllerService.getConnectedDevice().getDiscType() != -2)) {
				return playerType != 9;
			}

			return false;
		}
	}

	private void applyPlaybackState(int state, long position) {
		PlaybackStateCompat.Builder playState = new PlaybackStateCompat.Builder();
		// The larger action mask is used when MediaNotificationController reports a supported
		// source.
		playState.setActions(MediaNotificationController.isSupportedSource() ? 1078L : 1030L);

		// The speed is 0.0F in every state, so clients do not extrapolate the position.
		playState.setState(state, position, 0.0F);

		if (mediaSession != null) {
			// Routed the same way as metadata: to the notifier when the session has no token,
			// otherwise to the session.
			if (mediaSession.getSessionToken() == null) {
				notifier.setPlaybackState(playState.build(), this);
			} else {
				mediaSession.setPlaybackState(playState.build());
			}
		}
	}

	/**
	 * Identical to applyPlaybackState, except that the position is always 0.
	 */
	private void applyPlaybackStateSimple(int state) {
		long position = 0;

		PlaybackStateCompat.Builder playState = new PlaybackStateCompat.Builder();
		playState.setActions(MediaNotificationController.isSupportedSource() ? 1078L : 1030L);
		playState.setState(state, position, 0.0F);

		if (mediaSession != null) {
			if (mediaSession.getSessionToken() == null) {
				notifier.setPlaybackState(playState.build(), this);
			} else {
				mediaSession.setPlaybackState(playState.build());
			}
		}
	}

	/**
	 * A null or empty URI is ignored. On error, Picasso delivers the default drawable, and either
	 * way the result reaches albumArtTarget.
	 */
	private void loadAlbumArt(Uri artUri) {
		if ((artUri != null) && (!artUri.toString().isEmpty())) {
			Picasso.with(this)
					.load(artUri)
					.error(R.drawable.bt_music_img_function_default)
					.into(this.albumArtTarget);
		}
	}

	public static void setPaused(boolean paused) {
		BasePlaybackService.paused = paused;
	}

	public static boolean isActive() {
		return active;
	}

	public static boolean isPaused() {
		return paused;
	}

	/**
	 * Reads the list by index rather than the stored currentTrack field.
	 */
	public static Song getCurrentTrackFromList() {
		if (currentIndex >= 0 && currentIndex < playlist.size())
			return playlist.get(currentIndex);
		else
			return null;
	}

	public static int getCurrentIndex() {
		return currentIndex;
	}

	public static long getPosition() {
		return position;
	}

	public static Song getCurrentTrack() {
		return currentTrack;
	}

	public static List<Song> getPlaylist() {
		return playlist;
	}

	public static boolean isShuffle() {
		return shuffle;
	}

	public static RepeatMode getRepeatMode() {
		return repeatMode;
	}

	/**
	 * With a connected device, the opposite of the stored flag is sent as command 29; for example,
	 * muted true sends 0. Without one, the music stream is muted to match the flag, and the flag
	 * itself is not changed here.
	 */
	public void toggleMute() {
		BTControllerService btControllerService = LgxBoomBaseActivity
				.getBluetoothService();

		if (btControllerService != null
				&& btControllerService.getConnectedDevice() != null) {
			int mute = isMuted() ? 1 : 0;
			mute = mute ^ 1;
			btControllerService
					.sendSppCommand(
							btControllerService.getConnectedDevice().getCodecType(),
							29,
							mute);
		} else {
			AudioManager audioManager = (AudioManager) this
					.getApplicationContext().getSystemService(
							Context.AUDIO_SERVICE);

			// remember the volume before muting the music stream
			if (isMuted()) {
				savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			}
			// Applies the current flag value as it stands: true mutes the stream and false unmutes
			// it.
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, isMuted());
		}
	}

	/**
	 * Receives the bitmaps requested by loadAlbumArt and rewrites only the art bitmap of the
	 * current metadata.
	 */
	private Target albumArtTarget = new Target() {
		@Override
		public void onBitmapLoaded(Bitmap arg0, Picasso.LoadedFrom arg1) {
			try {
				// When onPlaybackEnded has cleared the metadata, a late result is dropped rather
				// than publishing art for a finished track.
				if (BasePlaybackService.this.metadata != null) {

					if (arg0 == null || arg0.getConfig() == null) {
						metadata = new MediaMetadataCompat.Builder(
								metadata)
								.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
										(Bitmap) null).build();
					} else {
						// copy(config, true) gives the session its own mutable bitmap instead of
						// the instance Picasso delivered. A null bitmap or config clears the art
						// instead.
						metadata = new MediaMetadataCompat.Builder(
								metadata)
								.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
										arg0.copy(arg0.getConfig(), true))
								.build();
					}
					// This result goes to the session only, even when the session has no token.
					if (mediaSession != null) {
						mediaSession.setMetadata(metadata);
					}
				}
			} catch (OutOfMemoryError ex) {
				// An OutOfMemoryError from the copy is logged, and the metadata is left unchanged.
				Logger.getInstance().logInfo(1, ex.toString());
			}
		}

		@Override
		public void onBitmapFailed(Drawable arg0) {
			// A failed load keeps the art URI but clears the bitmap.
			if (BasePlaybackService.this.metadata != null) {
				metadata = new MediaMetadataCompat.Builder(
						metadata)
						.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
								(Bitmap) null).build();
				if (mediaSession != null) {
					mediaSession.setMetadata(metadata);
				}
			}
		}

		@Override
		public void onPrepareLoad(Drawable arg0) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Preferences are read before MediaSessionCallback.setPreferences is handed them.
		this.preferences = this.getApplicationContext().getSharedPreferences(
				"shared_prefs", 0);
		this.audioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);

		MediaSessionCallback.setPreferences(this.preferences);
		this.createWakeLock(this.getClass().getSimpleName());
		this.initMediaSession();

		// Opened once per process, because the helper is kept in a static field.
		if (database == null) {
			database = OpenHelperManager.getHelper(this,
					PlaylistDatabase.class);
		}

		// The store is static, so the saved queue is restored only on the first creation in the
		// process; later creations keep the live queue.
		if (queueStore == null) {
			queueStore = new PlaybackStateStore(this);
			restoreState();
		}

		// Seamless support depends on Bluetooth LE, and the client is fetched only when it is
		// present.
		seamlessSupported = AppUtils.hasBluetoothLe(this);

		if (seamlessSupported) {
			seamlessManager = BleSeamlessClient.getInstance();
		}
		// Registered here and unregistered first in onDestroy, so the two calls stay paired.
		registerReceiver(closeReceiver, new IntentFilter(
				"com.lge.media.lgxboom.action.MEDIA_CLOSE"));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Focus changes are ignored. The focus requests in skipTrack and playPrevious register this
	 * service as the listener.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
	}

	/**
	 * Releases the session, the wake lock and the notification. The static queue fields survive
	 * for the next instance.
	 */
	@Override
	public void onDestroy() {
		unregisterReceiver(closeReceiver);
		this.releaseMediaSession();
		this.releaseWakeLock();
		this.releaseResources();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// The system is not asked to recreate the service after it is killed.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Removes any pending post before adding one, so at most one refresh is queued at a time.
	 */
	protected synchronized void startProgressUpdates() {
		synchronized (progressRunning) {
			progressRunning.set(true);
			handler.removeCallbacks(progressRunnable);
			handler.postDelayed(progressRunnable, progressIntervalMs);
		}
	}

	protected synchronized void stopProgressUpdates() {
		synchronized (progressRunning) {
			progressRunning.set(false);
			handler.removeCallbacks(progressRunnable);
		}
	}

	/**
	 * Without a driving device, the local track is published with state 1 or 2, which
	 * reportPlaybackState maps to 3 or 2. With a device, its metadata is published with position
	 * 0. In both cases the notification starts only while the app is in the background.
	 */
	public void resumePlayback() {
		BTControllerService btControllerService = LgxBoomBaseActivity
				.getBluetoothService();

		// no bluetooth device is driving playback, use the local queue
		if ((btControllerService == null)
				|| btControllerService.getConnectedDevice() == null
				|| (btControllerService.getConnectedDevice().getCodecType() == 0x07 && !LgxBoomBaseActivity
						.isMultiJukeboxMode())) {

			// Fills the static track from the list when nothing has set it yet.
			if (currentTrack == null) {
				currentTrack = getCurrentTrackFromList();
			}
			this.updateMetadata(currentTrack);
			this.reportPlaybackState(isPlaying() ? 1 : 2, position);
			if (MediaApplication.isForeground()) {
				return;
			}
		} else {
			this.updateMediaMetadata();
			this.reportPlaybackState(isPlaying() ? 1 : 2, 0);
			if (MediaApplication.isForeground()) {
				return;
			}
		}
		notifier.start(this);
	}

	/**
	 * Stops the notifier and leaves the foreground state, removing the notification.
	 */
	public void releaseResources() {
		notifier.stop();
		this.stopForeground(true);
	}

	public static void setShuffleRemaining(int shuffleRemaining) {
		BasePlaybackService.shuffleRemaining = shuffleRemaining;
	}

	public static void setRepeatMode(RepeatMode repeatMode) {
		BasePlaybackService.repeatMode = repeatMode;
	}

	public static void setCurrentIndex(int position) {
		BasePlaybackService.currentIndex = position;
	}

	public static void setShuffle(boolean shuffle) {
		BasePlaybackService.shuffle = shuffle;
	}

	public static void setMuted(boolean muted) {
		BasePlaybackService.muted = muted;
	}

	public static void setSeamlessActive(boolean seamlessActive) {
		BasePlaybackService.seamlessActive = seamlessActive;
	}

	public static void setBluetoothRequired(boolean bluetoothRequired) {
		BasePlaybackService.bluetoothRequired = bluetoothRequired;
	}

	/**
	 * Calls the local state hook with no track, then reports code 1, which reportStateCode
	 * publishes as session state 3 at position 0.
	 */
	protected void resetPlayer() {
		onStateChanged(null, 0, 0);
		reportStateCode(1);
	}

	/**
	 * Acts only when a device is connected. Position 0x05 reads isDjStarted and any other position
	 * reads isPlaying; listeners then receive the device's last-seen time as the playing position,
	 * or a pause.
	 */
	protected void handleTrackEnd() {
		BTControllerService btControllerService = LgxBoomBaseActivity
				.getBluetoothService();

		if (btControllerService != null
				&& btControllerService.getConnectedDevice() != null) {

			if (btControllerService.getConnectedDevice().getPosition() == 0x05
					? btControllerService.getConnectedDevice().isDjStarted()
					: btControllerService.getConnectedDevice().isPlaying()) {
				if (listeners != null) {
					for (PlaybackListener listener : listeners.values()) {
						listener.onPlaying(btControllerService.getConnectedDevice().getLastSeenTime());
					}
				}

				this.onPlaying(0L);
			} else {
				if (listeners != null) {
					for (PlaybackListener listener : listeners.values()) {
						listener.onPaused();
					}
				}
				this.onPaused();
			}

		}
	}

	/**
	 * Notifies every listener through onMuteChanged.
	 */
	public void notifyListenersStopped() {
		if (listeners != null) {
			for (PlaybackListener listener : listeners.values()) {
				listener.onMuteChanged();
			}
		}
	}

	/**
	 * Loads the saved queue only when there is no usable current track, so a live queue is never
	 * overwritten. A missing snapshot clears the store.
	 */
	public void restoreState() {

		if (getPlaylist().isEmpty() || getCurrentTrackFromList() == null) {

			PlaybackStateStore.QueueSnapshot snapshot = queueStore
					.load();

			if (snapshot == null) {
				queueStore.clear();

			} else {
				// The index is set before currentTrack is read from the list, and the track list
				// itself comes straight from the snapshot.
				BasePlaybackService.setCurrentIndex(snapshot.currentTrack);
				BasePlaybackService.setPosition(snapshot.position);
				BasePlaybackService.playlist = snapshot.tracks;
				BasePlaybackService.setCurrentTrack(getCurrentTrackFromList());

				BasePlaybackService.shuffleOrder = snapshot.shuffleOrder;
			}
		}
	}

	public static int getSavedVolume() {
		return savedVolume;
	}

	public static void setCurrentTrack(Song currentTrack) {
		BasePlaybackService.currentTrack = currentTrack;
	}

	public static void setSavedVolume(int savedVoluee) {
		BasePlaybackService.savedVolume = savedVoluee;
	}

	public static void setPosition(long mediaPosition) {
		BasePlaybackService.position = mediaPosition;
	}

	/**
	 * Checks isHeld, so calling release when the lock is not held, or more than once, does
	 * nothing.
	 */
	protected void releaseWakeLock() {
		if (this.wakeLock != null && this.wakeLock.isHeld())
			this.wakeLock.release();
	}

	protected void acquireWakeLock() {
		if (this.wakeLock != null && !this.wakeLock.isHeld())
			this.wakeLock.acquire();
	}

	/**
	 * Builds session metadata from the connected device's current source, only while the app is in
	 * the background and a device other than local codec 0x07 (outside multi-jukebox mode) is
	 * connected.
	 */
	public void updateMediaMetadata() {
		BTControllerService btControllerService = LgxBoomBaseActivity
				.getBluetoothService();
		if (MediaApplication.isForeground()
				|| btControllerService == null
				|| btControllerService.getConnectedDevice() == null
				|| (btControllerService.getConnectedDevice().getCodecType() == 0x07 && !LgxBoomBaseActivity.isMultiJukeboxMode())) {
			return;
		} else {

			// The device's source text becomes the title. Every source case below requires it to
			// be non-empty.
			String title = btControllerService.getConnectedDevice().getSourceText();
			String artist = "";
			String album = "";
			Uri artUri = null;

			if (!LgxBoomBaseActivity.isMultiJukeboxMode()) {
				boolean matched = false;
				// The codec type chooses the artwork and which device strings fill the artist and
				// album. Some cases also require non-empty search, FM or artist text before they
				// match.
				switch (btControllerService.getConnectedDevice().getCodecType()) {
				case -127:
					if (title != null && !title.isEmpty()
							&& btControllerService.getConnectedDevice().getSearchText() != null
							&& !btControllerService.getConnectedDevice().getSearchText().isEmpty()) {
						// The album becomes the preset text followed by " - Preset CH No." and the
						// station index, or just the channel part when there is no preset text.
						// For example, station 5 alone gives "Preset CH No.5", and a station index
						// of -1 adds no channel part.
						StringBuilder stringBuilder = new StringBuilder();
						if (btControllerService.getConnectedDevice().getPresetText() != null
								&& !btControllerService.getConnectedDevice().getPresetText().isEmpty()) {
							stringBuilder.append(btControllerService.getConnectedDevice()
									.getPresetText());
							if (btControllerService.getConnectedDevice().getStationIndex() != -1) {
								stringBuilder.append(" - ");
								stringBuilder.append("Preset CH No.");
								stringBuilder.append(btControllerService.getConnectedDevice()
										.getStationIndex());
							}
						} else if (btControllerService.getConnectedDevice().getStationIndex() != -1) {
							stringBuilder.append("Preset CH No.");
							stringBuilder.append(btControllerService.getConnectedDevice()
									.getStationIndex());
						}
						artist = btControllerService.getConnectedDevice().getSearchText();
						album = stringBuilder.toString();
						artUri = AppUtils.getResourceUri(this.getResources(),
								R.drawable.bt_music_img_function_radiofm);
						matched = true;
					}
					break;
				case -126:
					if (title != null && !title.isEmpty()
							&& btControllerService.getConnectedDevice().getSearchText() != null
							&& !btControllerService.getConnectedDevice().getSearchText().isEmpty()) {
						StringBuilder stringBuilder = new StringBuilder();
						if (btControllerService.getConnectedDevice().getPresetText() != null
								&& !btControllerService.getConnectedDevice().getPresetText().isEmpty()) {
							stringBuilder.append(btControllerService.getConnectedDevice()
									.getPresetText());
							if (btControllerService.getConnectedDevice().getStationIndex() != -1) {
								stringBuilder.append(" - ");
								stringBuilder.append("Preset CH No.");
								stringBuilder.append(btControllerService.getConnectedDevice()
										.getStationIndex());
							}
						} else if (btControllerService.getConnectedDevice().getStationIndex() != -1) {
							stringBuilder.append("Preset CH No.");
							stringBuilder.append(btControllerService.getConnectedDevice()
									.getStationIndex());
						}
						artist = btControllerService.getConnectedDevice().getSearchText();
						album = stringBuilder.toString();
						artUri = AppUtils.getResourceUri(this.getResources(),
								R.drawable.bt_music_img_function_radioam);
						matched = true;
					}
					break;
				case -125:
					if (title != null && !title.isEmpty()
							&& btControllerService.getConnectedDevice().getFmText() != null
							&& !btControllerService.getConnectedDevice().getFmText().isEmpty()) {
						StringBuilder stringBuilder = new StringBuilder();
						// This case has no preset text, so the album holds only the channel part.
						if (btControllerService.getConnectedDevice().getStationIndex() != -1) {
							stringBuilder.append("Preset CH No.");
							stringBuilder.append(btControllerService.getConnectedDevice()
									.getStationIndex());
						}
						artist = btControllerService.getConnectedDevice().getFmText();
						album = stringBuilder.toString();
						artUri = AppUtils.getResourceUri(this.getResources(),
								R.drawable.bt_music_img_function_radiodabplus);
						matched = true;
					}
					break;
				case -64:
				case -63:
				case -62:
				case -61:
					if (title != null && !title.isEmpty()) {
						artist = "";
						album = "";
						artUri = AppUtils.getResourceUri(this.getResources(),
								R.drawable.bt_music_img_function_hdmi);
						matched = true;
					}
					break;
				case -48:
				case -47:
				case -32:
					if (title != null && !title.isEmpty()) {
						artist = "";
						album = "";
						artUri = AppUtils.getResourceUri(this.getResources(),
								R.drawable.bt_music_img_function_optical);
						matched = true;
					}
					break;
				case 0x08:
					if (title != null && !title.isEmpty()) {
						artist = "";
						album = "";
						artUri = AppUtils.getResourceUri(getResources(),
								R.drawable.bt_music_img_function_bluetooth);
						matched = true;
					}
					break;
				case 0x09:
					if (title != null && !title.isEmpty()) {
						artist = "";
						album = "";
						artUri = AppUtils.getResourceUri(this.getResources(),
								R.drawable.bt_music_img_function_lgtv);
						matched = true;
					}
					break;
				case 0x0A:
					if (title != null && !title.isEmpty()) {
						// The artist name is used here without a non-empty check, unlike the 0x10,
						// 0x30 and 0x40 cases.
						artist = btControllerService.getConnectedDevice().getArtistName();
						album = "";
						artUri = AppUtils.getResourceUri(this.getResources(),
								R.drawable.bt_music_img_function_soundcapsule2);
						matched = true;
					}
					break;
				case 0x10:
					if (title != null && !title.isEmpty()
							&& btControllerService.getConnectedDevice().getArtistName() != null
							&& !btControllerService.getConnectedDevice().getArtistName().isEmpty()) {
						artist = btControllerService.getConnectedDevice().getArtistName();
						album = "";
						artUri = AppUtils.getResourceUri(this.getResources(),
								R.drawable.bt_music_img_function_cd);
						matched = true;
					}
					break;
				case 0x30:
					if (title != null && !title.isEmpty()
							&& btControllerService.getConnectedDevice().getArtistName() != null
							&& !btControllerService.getConnectedDevice().getArtistName().isEmpty()) {
						artist = btControllerService.getConnectedDevice().getArtistName();
						album = "";
						artUri = AppUtils.getResourceUri(this.getResources(),
								R.drawable.bt_music_img_function_microsd);
						matched = true;
					}
					break;
				case 0x40:
					if (title != null && !title.isEmpty()
							&& btControllerService.getConnectedDevice().getArtistName() != null
							&& !btControllerService.getConnectedDevice().getArtistName().isEmpty()) {
						artist = btControllerService.getConnectedDevice().getArtistName();
						album = "";
						artUri = AppUtils.getResourceUri(this.getResources(),
								R.drawable.bt_music_img_function_usb);
						matched = true;
					}
					break;
				case 0x41:
					if (title != null && !title.isEmpty()
							&& btControllerService.getConnectedDevice().getUsb2ArtistName() != null
							&& !btControllerService.getConnectedDevice().getUsb2ArtistName().isEmpty()) {
						artist = btControllerService.getConnectedDevice().getUsb2ArtistName();
						album = "";
						artUri = AppUtils.getResourceUri(this.getResources(),
								R.drawable.bt_music_img_function_usb);
						matched = true;
					}
					break;
				case 0x50:
				case 0x51:
				case 0x52:
					if (title != null && !title.isEmpty()) {
						artist = "";
						album = "";
						artUri = AppUtils.getResourceUri(this.getResources(),
								R.drawable.bt_music_img_function_aux);
						matched = true;
					}
					break;
				case 0x60:
					if (title != null && !title.isEmpty()) {
						artist = "";
						album = "";
						artUri = AppUtils.getResourceUri(this.getResources(),
								R.drawable.bt_music_img_function_portable);
						matched = true;
					}
					break;
				default:
					break;
				}
				// An unmatched source publishes an empty title and no art, and the artist and
				// album remain empty.
				if (!matched) {
					title = "";
					artUri = null;
				}
			} else {
				MultiJukeboxInfo multiJukeboxTrackInfo;
				// Multi-jukebox shows a fixed title. A missing track at the current jukebox index
				// falls back to a new MultiJukeboxInfo with its default subtitle and duration.
				title = getString(R.string.function_multijukebox);

				if (btControllerService.getConnectedDevice().getJukeTrack(
						btControllerService.getConnectedDevice().getJukeIndex()) != null) {
					multiJukeboxTrackInfo = btControllerService.getConnectedDevice()
							.getJukeTrack(btControllerService.getConnectedDevice().getJukeIndex());
				} else {
					multiJukeboxTrackInfo = new MultiJukeboxInfo();
				}

				artist = multiJukeboxTrackInfo.subtitle;
				album = multiJukeboxTrackInfo.duration;
				artUri = AppUtils.getResourceUri(getResources(),
						R.drawable.bt_music_img_function_bluetooth);
			}

			// Diffs against the last metadata the same way updateMetadata does.
			MediaMetadataCompat.Builder update = null;
			boolean artworkLoaded = false;
			if (metadata == null) {
				update = new MediaMetadataCompat.Builder();
				update.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
						.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
						.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);

				if (artUri == null) {
					update.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
							(String) null).putBitmap(
							MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
							(Bitmap) null);
				} else {
					update.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
							artUri.toString()).putBitmap(
							MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
							(Bitmap) null);
					artworkLoaded = true;
				}

			} else {
				update = (metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
						.equals(title)) ? null
						: new MediaMetadataCompat.Builder(
								metadata)
								.putString(MediaMetadataCompat.METADATA_KEY_TITLE,
										title);
				if (!metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
						.equals(artist)) {
					if (update == null)
						update = new MediaMetadataCompat.Builder(
								metadata);
					update.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
				}

				if (!metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
						.equals(album)) {
					if (update == null)
						update = new MediaMetadataCompat.Builder(
								metadata);
					update.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
				}

				String artworkKey = MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI;
				String last = metadata.getString(artworkKey);
				// The art is replaced only when a different URI arrives. A null URI leaves the
				// stored art entries unchanged.
				if (artUri != null && !artUri.toString().equals(last)) {
					if (update == null)
						update = new MediaMetadataCompat.Builder(
								metadata);
					update.putString(artworkKey, artUri.toString()).putBitmap(
							MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
							(Bitmap) null);
					artworkLoaded = true;
				}
			}

			// Publishing follows the same routing as updateMetadata, and the art loads only after
			// publishing.
			if (mediaSession != null) {
				mediaSession.setCallback(sessionCallback);
				if (update != null) {
					metadata = update.build();
				}
				if (mediaSession.getSessionToken() == null) {
					notifier.setMetadata(metadata, this);
				} else {
					mediaSession.setMetadata(metadata);
				}
				if (!mediaSession.isActive()) {
					mediaSession.setActive(true);
				}

				if (artworkLoaded) {
					loadAlbumArt(artUri);
				}
			}
		}
	}

	/**
	 * Draws a random unpicked track and moves it to the picked tail. For example, with order
	 * [0,3,2,1], shuffleRemaining 3, current 1 and a draw of slot 1, the value 3 swaps with slot
	 * 2, giving [0,2,3,1] and shuffleRemaining 2, and 3 is returned.
	 */
	protected int nextShuffleIndex() {
		// Once every track has been picked, a fresh round begins in which all tracks, including
		// the current one, are unpicked.
		if (shuffleRemaining < 1) {
			// all tracks were played, start a new shuffle round
			shuffleOrder = new int[playlist.size()];

			for (int i = 0; i < shuffleOrder.length; i++)
				shuffleOrder[i] = i;

			shuffleRemaining = playlist.size();
		}

		// pick a random track among the remaining ones
		Random rand = new Random();
		int nextShuffleIndex = rand.nextInt(shuffleRemaining);
		int nextIndex = shuffleOrder[nextShuffleIndex];

		// With more than one track, the draw is repeated until it lands on something other than
		// the current track.
		while ((shuffleOrder.length > 1) && (nextIndex == currentIndex)) {
			nextShuffleIndex = rand.nextInt(shuffleRemaining);
			nextIndex = shuffleOrder[nextShuffleIndex];
		}

		shuffleOrder[nextShuffleIndex] = shuffleOrder[shuffleRemaining - 1];
		shuffleOrder[shuffleRemaining - 1] = nextIndex;
		shuffleRemaining--;
		return nextIndex;
	}

	public int getSavedIndex() {
		return savedIndex;
	}

	public List<Song> getPendingPlaylist() {
		return pendingPlaylist;
	}

	/**
	 * Walks the device's repeat modes cyclically, starting after the given one, and returns the
	 * device code of the first enabled mode. For example, from ONE with 4 modes it tries FOLDER
	 * (2), then ALL (4), then NONE (0), and stops before reaching ONE again; with none enabled it
	 * returns 0.
	 */
	public int getRepeatModeCode(RepeatMode repeatMode) {
		BTControllerService btControllerService = LgxBoomBaseActivity
				.getBluetoothService();

		if (btControllerService != null
				&& btControllerService.getConnectedDevice() != null) {

			for (int index = (repeatMode.getValue() + 1)
					% btControllerService.getConnectedDevice().getRepeatModeCount(); index != repeatMode.getValue(); index = (++index)
					% btControllerService.getConnectedDevice().getRepeatModeCount()) {

				// check if current player supports the next setting in the cycle
				if (btControllerService.getConnectedDevice().isRepeatModeEnabled(
						RepeatMode.fromValue(index))) {
					switch (RepeatMode.fromValue(index)) {
					case NONE:
						// repeat off
						return 0;
					case ONE:
						// repeat single
						return 1;
					case ALL:
						// repeat all
						return 4;
					case FOLDER:
						// repeat folder
						return 2;
					default:
						break;
					}
				}
			}
		}
		return 0;
	}

	@Override
	public void onPaused() {

	}
	
	@Override
	public void onPlaybackEnded(int state) {
		// Nulling the metadata forces the next update to rebuild every field, and also makes late
		// album-art results get dropped.
		metadata = null;
		if (mediaSession != null) {
			mediaSession.setMetadata(new MediaMetadataCompat.Builder().build());
			if (mediaSession.isActive()) {
				mediaSession.setActive(false);
			}
		}
	}

	/**
	 * Turning shuffle off leaves the old order in place. The save omits the track list.
	 */
	public void toggleShuffle() {
		shuffle = !shuffle;
		if (shuffle)
			shuffleFrom(currentIndex);
		this.save_queue(false);
	}

	/**
	 * Sends command 38 with 0 when the device reports jukebox shuffle on, and 1 otherwise. Both
	 * branches use the device's codec type.
	 */
	public void toggleDeviceMode() {
		BTControllerService btControllerService = LgxBoomBaseActivity
				.getBluetoothService();

		if (btControllerService != null
				&& btControllerService.getConnectedDevice() != null) {

			byte device;
			int shuffleMode;

			if (btControllerService.getConnectedDevice().isJukeShuffle()) {
				device = btControllerService.getConnectedDevice().getCodecType();
				shuffleMode = 0;
			} else {
				device = btControllerService.getConnectedDevice().getCodecType();
				shuffleMode = 1;
			}

			btControllerService.sendSppCommand(device,
					38, shuffleMode);
		}

	}

	/**
	 * Cycles NONE to ONE to ALL and back to NONE. FOLDER is left unchanged.
	 */
	public void cycleRepeatMode() {

		switch (repeatMode) {
		case NONE:
			repeatMode = RepeatMode.ONE;
			break;
		case ONE:
			repeatMode = RepeatMode.ALL;
			break;
		case ALL:
			repeatMode = RepeatMode.NONE;
			break;
		default:
			break;
		}
		this.save_queue(false);
	}

	/**
	 * Sends command 37 with the code of the next enabled repeat mode after the device's current
	 * one.
	 */
	public void cycleRepeatDevice() {
		BTControllerService btControllerService = LgxBoomBaseActivity
				.getBluetoothService();

		if (btControllerService != null
				&& btControllerService.getConnectedDevice() != null) {

			btControllerService
					.sendSppCommand(
							btControllerService.getConnectedDevice().getCodecType(),
							37,
							this.getRepeatModeCode(btControllerService.getConnectedDevice()
									.getRepeatMode()));
		}
	}

	/**
	 * Holds no service reference. Each callback fetches the service from LgxBoomBaseActivity and
	 * does nothing when it is null.
	 */
	private final static class MediaSessionCallback extends
			MediaSessionCompat.Callback {

		private static SharedPreferences preferences;

		public static void setPreferences(SharedPreferences preferences) {
			MediaSessionCallback.preferences = preferences;
		}

		@Override
		public void onCommand(String command, Bundle extras, ResultReceiver cb) {
		}

		@Override
		public void onSetRating(RatingCompat rating) {
		}

		/**
		 * Only key-down events are handled. While the app is in the foreground they are consumed
		 * without any action, and every other down event returns true even for unlisted keys.
		 */
		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

			if (mediaButtonEvent.getExtras() != null) {

				KeyEvent keyEvent = (KeyEvent) mediaButtonEvent.getExtras()
						.get(Intent.EXTRA_KEY_EVENT);

				if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					if (MediaApplication.isForeground())
						return true;

					switch (keyEvent.getKeyCode()) {
					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						// Toggles from the service's isPlaying result, but only when the connected
						// device allows play/pause.
						if (BasePlaybackService.canTogglePlayback()) {
							BasePlaybackService playbackController = LgxBoomBaseActivity
									.getPlaybackService();
							if (playbackController != null) {
								if (playbackController.isPlaying()) {
									playbackController.pause();
								} else {
									playbackController.play();
								}
							}
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_PLAY:
						onPlay();
						break;
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						onPause();
						break;
					case KeyEvent.KEYCODE_MEDIA_STOP:
					case KeyEvent.KEYCODE_MEDIA_CLOSE:
						onStop();
						break;
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						onSkipToNext();
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						onSkipToPrevious();
						break;
					default:
						break;
					}
					return true;
				}
			}
			return false;
		}

		/**
		 * Activates the session only when toggling is allowed.
		 */
		@Override
		public void onPlay() {

			if (BasePlaybackService.canTogglePlayback()) {
				BasePlaybackService playbackController = LgxBoomBaseActivity
						.getPlaybackService();
				if (playbackController != null) {

					if (!playbackController.isPlaying()) {
						playbackController.play();
					}
				}

				if (mediaSession != null && !mediaSession.isActive()) {
					mediaSession.setActive(true);
				}
			}
		}

		@Override
		public void onFastForward() {
		}

		@Override
		public void onRewind() {
		}

		@Override
		public void onPause() {

			if (BasePlaybackService.canTogglePlayback()) {
				BasePlaybackService playbackController = LgxBoomBaseActivity
						.getPlaybackService();
				if (playbackController != null) {

					if (playbackController.isPlaying()) {
						playbackController.pause();
					}
				}
			}
		}

		/**
		 * A false result from skipTrack stops playback. On the local path, skipTrack(true) returns
		 * false only when there is no current track.
		 */
		@Override
		public void onSkipToNext() {
			if (BasePlaybackService.canSkipTrack()) {
				BasePlaybackService playbackController = LgxBoomBaseActivity
						.getPlaybackService();
				if (playbackController != null) {
					if (!playbackController.skipTrack(true))
						playbackController.stop();
				}
			}
		}

		@Override
		public void onSkipToPrevious() {
			if (BasePlaybackService.canSkipTrack()) {
				BasePlaybackService playbackController = LgxBoomBaseActivity
						.getPlaybackService();
				if (playbackController != null) {
					playbackController.playPrevious();
				}
			}
		}

		/**
		 * Stop is not gated by the device checks. It always deactivates an active session.
		 */
		@Override
		public void onStop() {
			BasePlaybackService playbackController = LgxBoomBaseActivity
					.getPlaybackService();
			if (playbackController != null) {

				playbackController.stop();
			}
			if (mediaSession != null) {

				if (mediaSession.isActive()) {
					mediaSession.setActive(false);
				}
			}
		}

		@Override
		public void onSeekTo(long pos) {
			BasePlaybackService playbackController = LgxBoomBaseActivity
					.getPlaybackService();
			if (playbackController != null) {
				playbackController.seekTo(pos);
			}
		}
	}

	/**
	 * Calls the subclass's closeMedia when the close action arrives.
	 */
	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.lge.media.lgxboom.action.MEDIA_CLOSE".equals(intent.getAction())) {
				closeMedia();
			}
		}
	};
}
