/*
 * Keeps a foreground media notification built from custom RemoteViews in step with a media
 * session, and turns the app's own media broadcast actions into session transport calls.
 * connectSession binds a controller to the playback service's session token, start registers the
 * session callback and the broadcast receiver and posts the first notification, and stop undoes
 * both. Metadata and playback-state changes, whether pushed through the setters or reported by the
 * session callback, go through postNotification. That method rebuilds the views, picks album art
 * and posts under id 444. buildNotification lays the views out one way when no speaker is
 * connected and another way by the connected device's codec type; several of its branches return
 * null, and then nothing is posted.
 */
package com.lge.media.lgxboom.playback;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MainActivity;
import com.lge.media.lgxboom.MediaActionReceiver;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.bluetooth.controller.BluetoothConstants;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.util.ImageLoader;

/**
 * Receives the five media actions through a dynamic registration made in start and removed in
 * stop, so it gets broadcasts only while started. One instance holds the context, the session
 * controller, the latest metadata and playback state, and the RemoteViews of the last build.
 */
public class MediaNotificationController extends BroadcastReceiver {
    private Context context = null;
    /**
     * Keeps start and stop idempotent. While it is false, setPlaybackState and setMetadata only
     * store their values, and connectSession does not register the session callback.
     */
    protected boolean started = false;
    /**
     * Keyed by drawable resource id instead of by action, so updatePlayPauseAction can fetch a
     * broadcast just by knowing which icon it chose; the pause and play icon ids map to the
     * MEDIA_PAUSE and MEDIA_PLAY broadcasts.
     */
    protected final SparseArray<PendingIntent> pendingIntents =
            new SparseArray<PendingIntent>();

    /**
     * Created on the first updatePlayPauseAction call and then changed in place, so its icon,
     * title and intent always reflect the most recent playback state seen.
     */
    private NotificationCompat.Action playPauseAction;

    /**
     * Read by buildNotification for title, album and artist. postNotification builds nothing while
     * this or playbackState is null.
     */
    private MediaMetadataCompat metadata;
    /**
     * Its state int drives the play/pause icon, the content descriptions and whether the session
     * callback reposts. start fills in a synthesized value when it is null.
     */
    private PlaybackStateCompat playbackState;
    /**
     * Replaced by connectSession whenever a new session token appears. The same instance is used
     * to register and unregister mediaCallback.
     */
    private MediaControllerCompat mediaController;
    /**
     * Taken from the current controller. dispatchAction sends the play, pause and skip commands
     * through it.
     */
    private MediaControllerCompat.TransportControls transportControls;

    /**
     * The token last connected successfully. connectSession compares against it to skip rebuilding
     * a controller for a session it already follows.
     */
    private MediaSessionCompat.Token sessionToken;
    private NotificationManager notificationManager;
    private NotificationManagerCompat notificationManagerCompat;
    /**
     * Recreated on every build and kept afterwards so the next build or art load can cancel
     * Picasso requests still aimed at the old views before they are replaced.
     */
    private RemoteViews smallRemoteViews;
    /**
     * Stays null until the first build that reaches the expanded layout; buildNotification returns
     * before assigning it below API level 16.
     */
    private RemoteViews largeRemoteViews;
    /**
     * postNotification sets a fresh builder just before it calls buildNotification, which
     * dereferences this field in every branch. buildNotification therefore depends on that call
     * order, and each post starts from a clean builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Taken from the theme's colorPrimary attribute in the constructor, with dark gray as the
     * fallback when the theme does not resolve it.
     */
    protected int accentColor;

    /**
     * Attaches to whatever session the playback service currently exposes. A null token, or the
     * token already held, leaves every field unchanged, so repeated calls are cheap and do not
     * register the callback twice.
     */
    public void connectSession() {
        MediaSessionCompat.Token token = BasePlaybackService.getSessionToken();
        if (token != null && (sessionToken == null || !sessionToken.equals(token))) {
            try {
                // The new controller is built before the old one is touched. A RemoteException
                // thrown here therefore leaves the previous controller and its callback
                // registration fully intact.
                MediaControllerCompat controller = new MediaControllerCompat(context, token);
                if (mediaController != null) {
                    // Detaches the callback from the old session first, so events from two
                    // sessions never reach this receiver at the same time.
                    mediaController.unregisterCallback(mediaCallback);
                }
                sessionToken = token;
                mediaController = controller;
                transportControls = mediaController.getTransportControls();

                // Before start, only the controller is swapped; start registers the callback
                // itself when it finds a non-null controller.
                if (started) {
                    mediaController.registerCallback(mediaCallback);
                }
            } catch (RemoteException e) {
                // On failure the old token, controller, callback and transport controls are kept,
                // so a later call with the new token tries again.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action may be null. dispatchAction returns at once in that case, so an action-less
        // intent is ignored.
        final String action = intent.getAction();
        dispatchAction(action);
    }

    /**
     * Prepares everything that does not depend on a session: theme color, notification managers
     * and the broadcast PendingIntents that updatePlayPauseAction later looks up by icon id.
     */
    public MediaNotificationController(Context context) {
        this.context = context;
        accentColor = AppUtils.getThemeColor(this.context, R.attr.colorPrimary, Color.DKGRAY);
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManagerCompat = NotificationManagerCompat.from(this.context);
        String pkg = this.context.getPackageName();
        // The four media intents share request code 100 but differ in action, so each yields its
        // own PendingIntent. FLAG_CANCEL_CURRENT replaces any PendingIntent with the same action
        // left from an earlier instance, and setPackage limits delivery to this app.
        pendingIntents.put(R.drawable.bt_btn_noti_ex_pause, PendingIntent.getBroadcast(this.context, 100,
                new Intent("com.lge.media.lgxboom.action.MEDIA_PAUSE").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT));
        pendingIntents.put(R.drawable.bt_btn_noti_ex_play, PendingIntent.getBroadcast(this.context, 100,
                new Intent("com.lge.media.lgxboom.action.MEDIA_PLAY").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT));
        pendingIntents.put(R.drawable.bt_btn_noti_ex_prev, PendingIntent.getBroadcast(this.context, 100,
                new Intent("com.lge.media.lgxboom.action.MEDIA_PREV").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT));
        pendingIntents.put(R.drawable.bt_btn_noti_ex_next, PendingIntent.getBroadcast(this.context, 100,
                new Intent("com.lge.media.lgxboom.action.MEDIA_NEXT").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT));
        // The close intent uses request code 104 and, like the others, is stored under its
        // drawable id.
        pendingIntents.put(R.drawable.bt_btn_noti_close, PendingIntent.getBroadcast(this.context, 104,
                new Intent("com.lge.media.lgxboom.action.MEDIA_CLOSE").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Does nothing when already started. The first call wires the session callback and the
     * receiver, ensures metadata and playback state are non-null, then posts. Calling
     * connectSession first lets the current session's values be used instead of the synthesized
     * defaults.
     */
    public void start(BasePlaybackService service) {
        if (!started) {
            // With a controller present, its current metadata and state overwrite anything stored
            // earlier through the setters. Either may come back null and then fall through to the
            // defaults below.
            if (mediaController != null) {
                mediaController.registerCallback(mediaCallback);
                metadata = mediaController.getMetadata();
                playbackState = mediaController.getPlaybackState();
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lge.media.lgxboom.action.MEDIA_NEXT");
            filter.addAction("com.lge.media.lgxboom.action.MEDIA_PAUSE");
            filter.addAction("com.lge.media.lgxboom.action.MEDIA_PLAY");
            filter.addAction("com.lge.media.lgxboom.action.MEDIA_PREV");
            filter.addAction("com.lge.media.lgxboom.action.MEDIA_CLOSE");
            // From here until stop, broadcasts carrying any of these five actions reach onReceive
            // on this instance.
            context.registerReceiver(this, filter);

            // An empty metadata object makes the getString calls in buildNotification return null
            // instead of failing on a null reference, and it also satisfies the non-null check in
            // postNotification.
            if (metadata == null) {
                metadata = new MediaMetadataCompat.Builder().build();
            }

            if (playbackState == null) {
                PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
                // The action mask is chosen by isSupportedSource(): 1078L when it returns true,
                // 1030L otherwise. These bits describe the synthesized state only; the
                // notification views do not read them.
                builder.setActions(isSupportedSource() ? 1078L : 1030L);
                // The play state follows the service's current isPlaying flag, with position 0 and
                // normal speed 1, because no real session state is available yet.
                builder.setState(service.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, 0L, 1f);
                playbackState = builder.build();
            }
            // Set before the first post, so any setter calls or session callbacks that arrive
            // during or after this post repost normally.
            started = true;
            postNotification(service);
        }
    }

    /**
     * Only acts after a successful start. It removes the session callback, the posted notification
     * and the receiver, in that order.
     */
    public void stop() {
        if (started) {
            if (mediaController != null) {
                mediaController.unregisterCallback(mediaCallback);
            }
            try {
                // The cancel and the unregister share one try block. An IllegalArgumentException
                // from unregisterReceiver, thrown when the receiver is not registered, is
                // swallowed, and started is still reset below.
                notificationManagerCompat.cancel(444);
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
            }
            started = false;
        }
    }

    /**
     * The state is always stored, even before start, but it is posted only while started. A value
     * stored before start survives only when start finds no controller or the controller reports
     * null.
     */
    public void setPlaybackState(PlaybackStateCompat state, BasePlaybackService service) {
        playbackState = state;

        if (started) {
            postNotification(service);
        }
    }

    /**
     * Same storage-then-post rule as setPlaybackState. A null value stored here makes
     * postNotification skip building until non-null metadata arrives.
     */
    public void setMetadata(MediaMetadataCompat metadata, BasePlaybackService service) {
        this.metadata = metadata;

        if (started) {
            postNotification(service);
        }
    }


    /**
     * Button intents target MediaActionReceiver by explicit component, so taps on the custom views
     * go there rather than to this receiver's dynamic registration. All share request code 100 yet
     * stay distinct because their actions differ, and FLAG_UPDATE_CURRENT keeps one PendingIntent
     * per action.
     */
    private PendingIntent createActionIntent(final String action) {
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(context.getPackageName(), MediaActionReceiver.class.getName()));
        return PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Shows a drawable resource as the album art in both views. Picasso is given notification id
     * 444 and the Notification itself, so when a load finishes it reposts that notification with
     * the image applied; a failed load shows the default art instead.
     */
    protected void loadAlbumArt(int resource, Notification notification) {
        if (smallRemoteViews != null) {
            // Any request still pending on the previous views is cancelled first, so a slow
            // earlier load cannot overwrite the art chosen now.
            Picasso.with(context).cancelRequest(smallRemoteViews, R.id.noti_small_image_albumart);
        }

        if (largeRemoteViews != null) {
            Picasso.with(context).cancelRequest(largeRemoteViews, R.id.noti_large_image_albumart);
        }

        Picasso.with(context)
                .load(resource)
                .error(R.drawable.bt_music_img_function_default)
                .resizeDimen(R.dimen.notification_normal_icon_size, R.dimen.notification_normal_icon_size)
                .into(notification.contentView, R.id.noti_small_image_albumart, 444, notification);

        // The expanded view exists only from Jelly Bean on, and buildNotification leaves it null
        // below API level 16, so both conditions guard the dereference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && notification.bigContentView != null) {
            Picasso.with(context)
                    .load(resource)
                    .error(R.drawable.bt_music_img_function_default)
                    .resizeDimen(R.dimen.notification_expanded_icon_size, R.dimen.notification_expanded_icon_size)
                    .into(notification.bigContentView, R.id.noti_large_image_albumart, 444, notification);
        }
    }

    /**
     * Loads track art from a content Uri. A null or empty Uri, including one that resolveUri turns
     * into null, falls back to loadAlbumArt with the default drawable, which cancels the pending
     * requests again before loading.
     */
    protected void loadAlbumArtFromUri(Uri uri, Notification notification) {
        if (smallRemoteViews != null) {
            Picasso.with(context).cancelRequest(smallRemoteViews, R.id.noti_small_image_albumart);
        }

        if (largeRemoteViews != null) {
            Picasso.with(context).cancelRequest(largeRemoteViews, R.id.noti_large_image_albumart);
        }

        // Below API level 29 the Uri goes through ImageLoader.resolveUri first, and the later null
        // check covers its result; from 29 on the Uri is handed to Picasso unchanged.
        if( Build.VERSION.SDK_INT < 29 ) {
            uri = ImageLoader.resolveUri(context, uri);
        }

        if (uri != null && !uri.toString().isEmpty()) {
            // The collapsed image is center-cropped to the normal icon size, while the expanded
            // load below only resizes, so the two views can frame the same image differently.
            Picasso.with(context)
                    .load(uri)
                    .error(R.drawable.bt_music_img_function_default)
                    .resizeDimen(R.dimen.notification_normal_icon_size, R.dimen.notification_normal_icon_size)
                    .centerCrop()
                    .into(notification.contentView, R.id.noti_small_image_albumart, 444, notification);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && notification.bigContentView != null) {
                Picasso.with(context)
                        .load(uri)
                        .error(R.drawable.bt_music_img_function_default)
                        .resizeDimen(R.dimen.notification_expanded_icon_size, R.dimen.notification_expanded_icon_size)
                        .into(notification.bigContentView, R.id.noti_large_image_albumart, 444, notification);
            }
        } else {
            loadAlbumArt(R.drawable.bt_music_img_function_default, notification);
        }
    }

    /**
     * Builds a Notification for the given state int. Its shape depends on whether a speaker is
     * connected, on multi-jukebox mode and on the device's codec type. A null return means the
     * current metadata lacks the text a branch requires, and postNotification then posts nothing.
     */
    private Notification buildNotification(int currentPlayState) {

        Notification notification = null;
        // A null service or a null connected device selects the phone layout below. Otherwise
        // every later call goes through getConnectedDevice, which is assumed to stay non-null for
        // the rest of this build.
        BTControllerService btcs = LgxBoomBaseActivity.getBluetoothService();

        // These four intents are created on every build; FLAG_UPDATE_CURRENT means the existing
        // PendingIntent for each action is reused rather than multiplied.
        final PendingIntent prevIntent = createActionIntent("com.lge.media.lgxboom.action.MEDIA_PREV");
        final PendingIntent playPauseIntent = createActionIntent("com.lge.media.lgxboom.action.MEDIA_PLAY_PAUSE");
        final PendingIntent nextIntent = createActionIntent("com.lge.media.lgxboom.action.MEDIA_NEXT");
        final PendingIntent closeIntent = createActionIntent("com.lge.media.lgxboom.action.MEDIA_CLOSE");

        // Keys missing from the metadata come back as null. Later branches test title and artist
        // for null or empty before laying out source-specific text.
        String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        String album = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
        String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);

        String pkg = context.getPackageName();
        // Only STATE_PLAYING counts as playing, so states such as buffering or paused all show the
        // play icon and the play label.
        boolean isPlaying = currentPlayState == PlaybackStateCompat.STATE_PLAYING;

        // The views are recreated on every build instead of being patched, so no visibility or
        // text from the previous source carries over into the new layout.
        smallRemoteViews = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                ? new RemoteViews(pkg, R.layout.notification_normal)
                : new RemoteViews(pkg, R.layout.notification_normal_compat);

        // Phone playback: the collapsed view gets title, artist with optional album, and
        // play/pause, next and exit buttons; the expanded view adds previous and a fixed phone
        // source label.
        if (btcs == null || btcs.getConnectedDevice() == null) {
            // The current track is used only to decide whether the album is shown.
            // Song.createEmpty() stands in for a missing track so getAlbum is always called on an
            // object.
            Song song = BasePlaybackService.getCurrentTrack();
            if (song == null) {
                song = Song.createEmpty();
            }

            smallRemoteViews.setTextViewText(R.id.noti_small_text1, title);
            // The choice follows the track's album, while the displayed album text comes from
            // metadata. For example, a track with an empty album gives text2 = artist, and a
            // non-empty one gives artist + " / " + album.
            if (song.getAlbum().isEmpty()) {
                smallRemoteViews.setTextViewText(R.id.noti_small_text2, artist);
            } else {
                smallRemoteViews.setTextViewText(R.id.noti_small_text2, artist + " / " + album);
            }
            smallRemoteViews.setViewVisibility(R.id.noti_small_text1, View.VISIBLE);
            smallRemoteViews.setViewVisibility(R.id.noti_small_text2, View.VISIBLE);

            smallRemoteViews.setImageViewResource(R.id.noti_small_button_playpause, R.drawable.bt_btn_noti_play);
            // The final icon is pause while playing and play otherwise, matching the content
            // description set a few lines below.
            smallRemoteViews.setImageViewResource(R.id.noti_small_button_playpause, (isPlaying)
                    ? R.drawable.bt_btn_noti_pause
                    : R.drawable.bt_btn_noti_play);
            smallRemoteViews.setViewVisibility(R.id.noti_small_button_playpause, View.VISIBLE);
            smallRemoteViews.setViewVisibility(R.id.noti_small_button_next, View.VISIBLE);
            smallRemoteViews.setViewVisibility(R.id.noti_small_button_exit, View.VISIBLE);
            smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_playpause, playPauseIntent);
            smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_next, nextIntent);
            smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_exit, closeIntent);
            smallRemoteViews.setContentDescription(R.id.noti_small_button_next, context.getString(R.string.label_next_skip));
            smallRemoteViews.setContentDescription(R.id.noti_small_button_playpause, context.getString((isPlaying)
                    ? R.string.label_pause
                    : R.string.label_play));

            // Visibility is set only on Lollipop and later; older platforms keep the builder
            // default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setVisibility(1);
            }
            // setShowWhen(false) and setWhen(0L) keep a timestamp out of the custom layout; the
            // content intent opens MainActivity and asks it to show playback.
            NotificationCompat.Builder builder = notificationBuilder.setSmallIcon(R.drawable.bt_ic_xboom_stat)
                    .setShowWhen(false)
                    .setWhen(0L)
                    .setContent(smallRemoteViews)
                    .setContentIntent(createContentIntent(true));

            notification = builder.build();
            // Below API level 16 there is no expanded view, so the collapsed-only notification is
            // returned as built.
            if(Build.VERSION.SDK_INT < 16) {
                return notification;
            }

            largeRemoteViews = new RemoteViews(pkg, R.layout.notification_expanded);
            largeRemoteViews.setImageViewResource(R.id.noti_large_icon1, R.drawable.bt_ic_noti_drawer_mobile);
            largeRemoteViews.setTextViewText(R.id.noti_large_text1, context.getString(R.string.navigation_my_phone));
            largeRemoteViews.setTextViewText(R.id.noti_large_text2, title);
            // The expanded view joins artist and album with " - ", while the collapsed view uses "
            // / " and may drop the album.
            largeRemoteViews.setTextViewText(R.id.noti_large_text3, artist + " - " + album);

            largeRemoteViews.setViewVisibility(R.id.noti_large_text1, View.VISIBLE);
            largeRemoteViews.setViewVisibility(R.id.noti_large_text2, View.VISIBLE);
            largeRemoteViews.setViewVisibility(R.id.noti_large_text3, View.VISIBLE);
            largeRemoteViews.setViewVisibility(R.id.noti_large_button_playpause, View.VISIBLE);
            largeRemoteViews.setViewVisibility(R.id.noti_large_button_previous, View.VISIBLE);
            largeRemoteViews.setViewVisibility(R.id.noti_large_button_next, View.VISIBLE);

            largeRemoteViews.setImageViewResource(R.id.noti_large_button_playpause, (isPlaying)
                    ? R.drawable.bt_btn_noti_ex_pause
                    : R.drawable.bt_btn_noti_ex_play);
            largeRemoteViews.setOnClickPendingIntent(R.id.noti_large_button_previous, prevIntent);
            largeRemoteViews.setOnClickPendingIntent(R.id.noti_large_button_playpause, playPauseIntent);
            largeRemoteViews.setOnClickPendingIntent(R.id.noti_large_button_next, nextIntent);
            largeRemoteViews.setOnClickPendingIntent(R.id.noti_large_button_exit, closeIntent);
            largeRemoteViews.setContentDescription(R.id.noti_large_button_previous, context.getString(R.string.label_prev_skip));
            largeRemoteViews.setContentDescription(R.id.noti_large_button_next, context.getString(R.string.label_next_skip));
            largeRemoteViews.setContentDescription(R.id.noti_large_button_playpause, context.getString((isPlaying)
                    ? R.string.label_pause
                    : R.string.label_play));

            // Assigned after build(), which means the expanded layout is attached to the
            // Notification object directly rather than through the builder.
            notification.bigContentView = largeRemoteViews;
        } else {

            // Position of the current function in the source order table; defaults to the first entry
            int indexOfSequence = 0;
            // A linear search stops at the first match. If the position is absent from the table,
            // the default first entry stays in use for the featureIcons lookup below.
            for (int i = 0; i < BluetoothConstants.sourceIndexOrder.length; ++i) {
                if (btcs.getConnectedDevice().getPosition() == BluetoothConstants.sourceIndexOrder[i]) {
                    indexOfSequence = i;
                    break;
                }
            }
            Song song = BasePlaybackService.getCurrentTrack();
            int currentFunction = 0;
            if (song == null) {
                song = Song.createEmpty();
            }

            // The device position serves as the current function for isCellSet(currentFunction,
            // 12) and for the later checks against 9, 10, 11 and 12 in the expanded view.
            currentFunction = btcs.getConnectedDevice().getPosition();

            // In multi-jukebox mode the collapsed view always builds and never returns null; it
            // shows title and artist without album, whatever the codec type.
            if (LgxBoomBaseActivity.isMultiJukeboxMode()) {
                smallRemoteViews.setTextViewText(R.id.noti_small_text1, title);
                smallRemoteViews.setTextViewText(R.id.noti_small_text2, artist);
                smallRemoteViews.setViewVisibility(R.id.noti_small_text1, View.VISIBLE);
                smallRemoteViews.setViewVisibility(R.id.noti_small_text2, View.VISIBLE);

                smallRemoteViews.setImageViewResource(R.id.noti_small_button_playpause, R.drawable.bt_btn_noti_play);
                smallRemoteViews.setImageViewResource(R.id.noti_small_button_playpause, (isPlaying)
                        ? R.drawable.bt_btn_noti_pause
                        : R.drawable.bt_btn_noti_play);
                smallRemoteViews.setViewVisibility(R.id.noti_small_button_playpause, View.VISIBLE);
                smallRemoteViews.setViewVisibility(R.id.noti_small_button_next, View.VISIBLE);
                smallRemoteViews.setViewVisibility(R.id.noti_small_button_exit, View.VISIBLE);
                smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_playpause, playPauseIntent);
                smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_next, nextIntent);
                smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_exit, closeIntent);
                smallRemoteViews.setContentDescription(R.id.noti_small_button_next, context.getString(R.string.label_next_skip));
                smallRemoteViews.setContentDescription(R.id.noti_small_button_playpause, context.getString((isPlaying)
                        ? R.string.label_pause
                        : R.string.label_play));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notificationBuilder.setVisibility(1);
                }
                notification = notificationBuilder.setSmallIcon(R.drawable.bt_ic_xboom_stat)
                        .setShowWhen(false)
                        .setWhen(0L)
                        .setContent(smallRemoteViews)
                        .setContentIntent(createContentIntent(true)).build();
            } else {
                // Outside multi-jukebox mode the collapsed view depends on the codec type. Every
                // case except 7 returns null when its required text is missing, and an empty title
                // alone is enough for that.
                switch (btcs.getConnectedDevice().getCodecType()) {
                    // Codec type 7 uses the same collapsed layout as phone playback, with optional
                    // album and all three buttons visible, and it has no text precondition.
                    case 7:
                        smallRemoteViews.setTextViewText(R.id.noti_small_text1, title);
                        if (song.getAlbum().isEmpty()) {
                            smallRemoteViews.setTextViewText(R.id.noti_small_text2, artist);
                        } else {
                            smallRemoteViews.setTextViewText(R.id.noti_small_text2, artist + " / " + album);
                        }
                        smallRemoteViews.setViewVisibility(R.id.noti_small_text1, View.VISIBLE);
                        smallRemoteViews.setViewVisibility(R.id.noti_small_text2, View.VISIBLE);

                        smallRemoteViews.setImageViewResource(R.id.noti_small_button_playpause, R.drawable.bt_btn_noti_play);
                        smallRemoteViews.setImageViewResource(R.id.noti_small_button_playpause, (isPlaying)
                                ? R.drawable.bt_btn_noti_pause
                                : R.drawable.bt_btn_noti_play);
                        smallRemoteViews.setViewVisibility(R.id.noti_small_button_playpause, View.VISIBLE);
                        smallRemoteViews.setViewVisibility(R.id.noti_small_button_next, View.VISIBLE);
                        smallRemoteViews.setViewVisibility(R.id.noti_small_button_exit, View.VISIBLE);
                        smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_playpause, playPauseIntent);
                        smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_next, nextIntent);
                        smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_exit, closeIntent);
                        smallRemoteViews.setContentDescription(R.id.noti_small_button_next, context.getString(R.string.label_next_skip));
                        smallRemoteViews.setContentDescription(R.id.noti_small_button_playpause, context.getString((isPlaying)
                                ? R.string.label_pause
                                : R.string.label_play));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            notificationBuilder.setVisibility(1);
                        }
                        notification = notificationBuilder.setSmallIcon(R.drawable.bt_ic_xboom_stat)
                                .setShowWhen(false)
                                .setWhen(0L)
                                .setContent(smallRemoteViews)
                                .setContentIntent(createContentIntent(true)).build();
                        break;

                    // Requires only a title. The next button is always hidden here, and play/pause
                    // is shown only when isCellSet(currentFunction, 12) holds; the click intents
                    // are wired either way.
                    case 10:
                        if (title != null && !title.isEmpty()) {
                            smallRemoteViews.setTextViewText(R.id.noti_small_text1, title);
                            smallRemoteViews.setTextViewText(R.id.noti_small_text2, artist);
                            smallRemoteViews.setViewVisibility(R.id.noti_small_text1, View.VISIBLE);
                            smallRemoteViews.setViewVisibility(R.id.noti_small_text2, View.VISIBLE);
                            smallRemoteViews.setImageViewResource(R.id.noti_small_button_playpause, R.drawable.bt_btn_noti_play);
                            // isCellSet(currentFunction, 12) decides whether any transport button
                            // appears for the current function; when it is false the button stays
                            // hidden but its click intent is still set.
                            if (btcs.getConnectedDevice().isCellSet(currentFunction, 12)) {
                                smallRemoteViews.setViewVisibility(R.id.noti_small_button_playpause, View.VISIBLE);
                                smallRemoteViews.setImageViewResource(R.id.noti_small_button_playpause, (isPlaying) ? R.drawable.bt_btn_noti_pause : R.drawable.bt_btn_noti_play);
                            } else {
                                smallRemoteViews.setViewVisibility(R.id.noti_small_button_playpause, View.INVISIBLE);
                            }
                            smallRemoteViews.setViewVisibility(R.id.noti_small_button_next, View.INVISIBLE);
                            smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_playpause, playPauseIntent);
                            smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_exit, closeIntent);
                            smallRemoteViews.setContentDescription(R.id.noti_small_button_playpause, context.getString((isPlaying)
                                    ? R.string.label_pause
                                    : R.string.label_play));

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                notificationBuilder.setVisibility(1);
                            }
                            notification = notificationBuilder.setSmallIcon(R.drawable.bt_ic_xboom_stat)
                                    .setShowWhen(false)
                                    .setWhen(0L)
                                    .setContent(smallRemoteViews)
                                    .setContentIntent(createContentIntent(true)).build();
                        } else {
                            return null;
                        }

                        break;

                    // These codec types require both title and artist. For example, a title with
                    // an empty artist returns null at once and nothing is posted.
                    case 16:
                    case 48:
                    case 64:
                    case 65:
                        if (title != null && !title.isEmpty() && artist != null && !artist.isEmpty()) {
                            smallRemoteViews.setTextViewText(R.id.noti_small_text1, title);
                            smallRemoteViews.setTextViewText(R.id.noti_small_text2, artist);
                            smallRemoteViews.setViewVisibility(R.id.noti_small_text1, View.VISIBLE);
                            smallRemoteViews.setViewVisibility(R.id.noti_small_text2, View.VISIBLE);
                            smallRemoteViews.setImageViewResource(R.id.noti_small_button_playpause, R.drawable.bt_btn_noti_play);
                            if (btcs.getConnectedDevice().isCellSet(currentFunction, 12)) {
                                smallRemoteViews.setViewVisibility(R.id.noti_small_button_playpause, View.VISIBLE);
                                smallRemoteViews.setImageViewResource(R.id.noti_small_button_playpause, (isPlaying) ? R.drawable.bt_btn_noti_pause : R.drawable.bt_btn_noti_play);
                                // Next appears together with play/pause, and both depend on the
                                // same isCellSet check; they are hidden as a pair otherwise.
                                smallRemoteViews.setViewVisibility(R.id.noti_small_button_next, View.VISIBLE);
                                smallRemoteViews.setContentDescription(R.id.noti_small_button_next, context.getString(R.string.label_next_skip));
                                smallRemoteViews.setContentDescription(R.id.noti_small_button_playpause, context.getString((isPlaying)
                                        ? R.string.label_pause
                                        : R.string.label_play));
                            } else {
                                smallRemoteViews.setViewVisibility(R.id.noti_small_button_playpause, View.INVISIBLE);
                                smallRemoteViews.setViewVisibility(R.id.noti_small_button_next, View.INVISIBLE);
                            }
                            smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_playpause, playPauseIntent);
                            smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_next, nextIntent);
                            smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_exit, closeIntent);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                notificationBuilder.setVisibility(1);
                            }
                            notification = notificationBuilder.setSmallIcon(R.drawable.bt_ic_xboom_stat)
                                    .setShowWhen(false)
                                    .setWhen(0L)
                                    .setContent(smallRemoteViews)
                                    .setContentIntent(createContentIntent(true)).build();
                        } else {
                            return null;
                        }

                        break;

                    // For these codec types the play/pause slot shows the previous image and fires
                    // prevIntent, and its description uses the radio labels. Both title and artist
                    // are required.
                    case -126:
                    case -127:
                    case -125:
                        if (title != null && !title.isEmpty() && artist != null && !artist.isEmpty()) {
                            smallRemoteViews.setTextViewText(R.id.noti_small_text1, title);
                            smallRemoteViews.setTextViewText(R.id.noti_small_text2, artist);
                            smallRemoteViews.setViewVisibility(R.id.noti_small_text1, View.VISIBLE);
                            smallRemoteViews.setViewVisibility(R.id.noti_small_text2, View.VISIBLE);
                            smallRemoteViews.setImageViewResource(R.id.noti_small_button_playpause, R.drawable.bt_btn_noti_pre);
                            if (btcs.getConnectedDevice().isCellSet(currentFunction, 12)) {
                                smallRemoteViews.setViewVisibility(R.id.noti_small_button_playpause, View.VISIBLE);
                                smallRemoteViews.setViewVisibility(R.id.noti_small_button_next, View.VISIBLE);
                                smallRemoteViews.setContentDescription(R.id.noti_small_button_next, context.getString(R.string.label_radio_next));
                                smallRemoteViews.setContentDescription(R.id.noti_small_button_playpause, context.getString(R.string.label_radio_prev));
                            } else {
                                smallRemoteViews.setViewVisibility(R.id.noti_small_button_playpause, View.INVISIBLE);
                                smallRemoteViews.setViewVisibility(R.id.noti_small_button_next, View.INVISIBLE);
                            }
                            // The play/pause view is wired to prevIntent, so in these cases the
                            // two collapsed buttons step backward and forward instead of toggling
                            // playback.
                            smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_playpause, prevIntent);
                            smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_next, nextIntent);
                            smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_exit, closeIntent);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                notificationBuilder.setVisibility(1);
                            }
                            notification = notificationBuilder.setSmallIcon(R.drawable.bt_ic_xboom_stat)
                                    .setShowWhen(false)
                                    .setWhen(0L)
                                    .setContent(smallRemoteViews)
                                    .setContentIntent(createContentIntent(true)).build();
                        } else {
                            return null;
                        }

                        break;

                    // Any other codec type needs only a title. The second text line is hidden, and
                    // the buttons follow the same isCellSet rule as the cases above.
                    default:
                        if (title != null && !title.isEmpty()) {
                            smallRemoteViews.setTextViewText(R.id.noti_small_text1, title);
                            smallRemoteViews.setViewVisibility(R.id.noti_small_text1, View.VISIBLE);
                            smallRemoteViews.setViewVisibility(R.id.noti_small_text2, View.INVISIBLE);

                            smallRemoteViews.setImageViewResource(R.id.noti_small_button_playpause, R.drawable.bt_btn_noti_play);
                            if (btcs.getConnectedDevice().isCellSet(currentFunction, 12)) {
                                smallRemoteViews.setViewVisibility(R.id.noti_small_button_playpause, View.VISIBLE);
                                smallRemoteViews.setImageViewResource(R.id.noti_small_button_playpause, (isPlaying)
                                        ? R.drawable.bt_btn_noti_pause
                                        : R.drawable.bt_btn_noti_play);
                                smallRemoteViews.setViewVisibility(R.id.noti_small_button_next, View.VISIBLE);
                                smallRemoteViews.setContentDescription(R.id.noti_small_button_next, context.getString(R.string.label_next_skip));
                                smallRemoteViews.setContentDescription(R.id.noti_small_button_playpause, context.getString((isPlaying)
                                        ? R.string.label_pause
                                        : R.string.label_play));
                            } else {
                                smallRemoteViews.setViewVisibility(R.id.noti_small_button_playpause, View.INVISIBLE);
                                smallRemoteViews.setViewVisibility(R.id.noti_small_button_next, View.INVISIBLE);
                            }
                            smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_playpause, playPauseIntent);
                            smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_next, nextIntent);
                            smallRemoteViews.setOnClickPendingIntent(R.id.noti_small_button_exit, closeIntent);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                notificationBuilder.setVisibility(1);
                            }
                            notification = notificationBuilder.setSmallIcon(R.drawable.bt_ic_xboom_stat)
                                    .setShowWhen(false)
                                    .setWhen(0L)
                                    .setContent(smallRemoteViews)
                                    .setContentIntent(createContentIntent(true)).build();
                        } else {
                            return null;
                        }
                        break;
                }
            }

            // Below API level 16 the connected-device path also stops at the collapsed view.
            if(Build.VERSION.SDK_INT < 16) {
                return notification;
            }

            if (notification != null) {
                largeRemoteViews = new RemoteViews(pkg, R.layout.notification_expanded);

                // Multi-jukebox mode: the icon comes from featureIcons at the matched order index,
                // and the three lines show title, artist and album. Button visibility is left as
                // the layout defines it; only images, intents and descriptions are set.
                if (LgxBoomBaseActivity.isMultiJukeboxMode()) {
                    largeRemoteViews.setImageViewResource(R.id.noti_large_icon1, BluetoothConstants.featureIcons[indexOfSequence]);
                    largeRemoteViews.setTextViewText(R.id.noti_large_text1, title);
                    largeRemoteViews.setTextViewText(R.id.noti_large_text2, artist);
                    largeRemoteViews.setTextViewText(R.id.noti_large_text3, album);

                    largeRemoteViews.setViewVisibility(R.id.noti_large_text1, View.VISIBLE);
                    largeRemoteViews.setViewVisibility(R.id.noti_large_text2, View.VISIBLE);
                    largeRemoteViews.setViewVisibility(R.id.noti_large_text3, View.VISIBLE);
                    largeRemoteViews.setImageViewResource(R.id.noti_large_button_playpause, (isPlaying)
                            ? R.drawable.bt_btn_noti_ex_pause
                            : R.drawable.bt_btn_noti_ex_play);
                    largeRemoteViews.setOnClickPendingIntent(R.id.noti_large_button_previous, prevIntent);
                    largeRemoteViews.setOnClickPendingIntent(R.id.noti_large_button_playpause, playPauseIntent);
                    largeRemoteViews.setOnClickPendingIntent(R.id.noti_large_button_next, nextIntent);
                    largeRemoteViews.setOnClickPendingIntent(R.id.noti_large_button_exit, closeIntent);
                    largeRemoteViews.setContentDescription(R.id.noti_large_button_previous, context.getString(R.string.label_prev_skip));
                    largeRemoteViews.setContentDescription(R.id.noti_large_button_next, context.getString(R.string.label_next_skip));
                    largeRemoteViews.setContentDescription(R.id.noti_large_button_playpause, context.getString((isPlaying)
                            ? R.string.label_pause
                            : R.string.label_play));
                } else {
                    // The expanded view has its own codec-type rules. A case here can return null
                    // even after the collapsed view was built, which discards the whole
                    // notification.
                    switch (btcs.getConnectedDevice().getCodecType()) {
                        // Unlike the collapsed case for 10, which needs only a title, this group
                        // also needs an artist. So codec type 10 with a title but an empty artist
                        // returns null here and nothing is posted.
                        case 10:
                        case 16:
                        case 48:
                        case 64:
                        case 65:
                            if (title != null && !title.isEmpty() && artist != null && !artist.isEmpty()) {
                                largeRemoteViews.setImageViewResource(R.id.noti_large_icon1, BluetoothConstants.featureIcons[indexOfSequence]);
                                largeRemoteViews.setTextViewText(R.id.noti_large_text1, title);
                                largeRemoteViews.setTextViewText(R.id.noti_large_text2, artist);
                                largeRemoteViews.setTextViewText(R.id.noti_large_text3, "");

                                largeRemoteViews.setViewVisibility(R.id.noti_large_text1, View.VISIBLE);
                                largeRemoteViews.setViewVisibility(R.id.noti_large_text2, View.VISIBLE);
                                largeRemoteViews.setViewVisibility(R.id.noti_large_text3, View.INVISIBLE);
                            } else {
                                return null;
                            }
                            break;

                        // Title-only groups hide the second and third lines and clear their text,
                        // so text from an earlier source cannot show through.
                        case -80:
                        case -79:
                        case 32:
                        case 80:
                        case 81:
                        case 82:
                            if (title != null && !title.isEmpty()) {
                                largeRemoteViews.setImageViewResource(R.id.noti_large_icon1, BluetoothConstants.featureIcons[indexOfSequence]);
                                largeRemoteViews.setTextViewText(R.id.noti_large_text1, title);
                                largeRemoteViews.setTextViewText(R.id.noti_large_text2, "");
                                largeRemoteViews.setTextViewText(R.id.noti_large_text3, "");

                                largeRemoteViews.setViewVisibility(R.id.noti_large_text1, View.VISIBLE);
                                largeRemoteViews.setViewVisibility(R.id.noti_large_text2, View.INVISIBLE);
                                largeRemoteViews.setViewVisibility(R.id.noti_large_text3, View.INVISIBLE);
                            } else {
                                return null;
                            }

                            break;
                        case -112:
                        case -64:
                        case -63:
                        case -62:
                        case -48:
                        case -47:
                        case -32:
                        case 9:
                        case 96:
                            if (title != null && !title.isEmpty()) {
                                largeRemoteViews.setImageViewResource(R.id.noti_large_icon1, BluetoothConstants.featureIcons[indexOfSequence]);
                                largeRemoteViews.setTextViewText(R.id.noti_large_text1, title);
                                largeRemoteViews.setTextViewText(R.id.noti_large_text2, "");
                                largeRemoteViews.setTextViewText(R.id.noti_large_text3, "");

                                largeRemoteViews.setViewVisibility(R.id.noti_large_text1, View.VISIBLE);
                                largeRemoteViews.setViewVisibility(R.id.noti_large_text2, View.INVISIBLE);
                                largeRemoteViews.setViewVisibility(R.id.noti_large_text3, View.INVISIBLE);
                            } else {
                                return null;
                            }

                            break;

                        // Uses the Bluetooth drawer icon instead of the featureIcons entry; the
                        // text rules match the title-only groups.
                        case -61:
                            if (title != null && !title.isEmpty()) {
                                largeRemoteViews.setImageViewResource(R.id.noti_large_icon1, R.drawable.bt_ic_noti_drawer_bluetooth);
                                largeRemoteViews.setTextViewText(R.id.noti_large_text1, title);
                                largeRemoteViews.setTextViewText(R.id.noti_large_text2, "");
                                largeRemoteViews.setTextViewText(R.id.noti_large_text3, "");

                                largeRemoteViews.setViewVisibility(R.id.noti_large_text1, View.VISIBLE);
                                largeRemoteViews.setViewVisibility(R.id.noti_large_text2, View.INVISIBLE);
                                largeRemoteViews.setViewVisibility(R.id.noti_large_text3, View.INVISIBLE);
                            } else {
                                return null;
                            }

                            break;

                        // Codec type 7 has no text precondition. The first line shows the device's
                        // frame tag, the third joins artist and album with " - ", and its buttons
                        // are made visible in the else branch further down.
                        case 7:
                            largeRemoteViews.setImageViewResource(R.id.noti_large_icon1, BluetoothConstants.featureIcons[indexOfSequence]);
                            largeRemoteViews.setTextViewText(R.id.noti_large_text1, btcs.getConnectedDevice().getFrameTag());
                            largeRemoteViews.setTextViewText(R.id.noti_large_text2, title);
                            largeRemoteViews.setTextViewText(R.id.noti_large_text3, artist + " - " + album);

                            largeRemoteViews.setViewVisibility(R.id.noti_large_text1, View.VISIBLE);
                            largeRemoteViews.setViewVisibility(R.id.noti_large_text2, View.VISIBLE);
                            largeRemoteViews.setViewVisibility(R.id.noti_large_text3, View.VISIBLE);
                            largeRemoteViews.setImageViewResource(R.id.noti_large_button_playpause, (isPlaying)
                                    ? R.drawable.bt_btn_noti_ex_pause
                                    : R.drawable.bt_btn_noti_ex_play);
                            largeRemoteViews.setOnClickPendingIntent(R.id.noti_large_button_previous, prevIntent);
                            largeRemoteViews.setOnClickPendingIntent(R.id.noti_large_button_playpause, playPauseIntent);
                            largeRemoteViews.setOnClickPendingIntent(R.id.noti_large_button_next, nextIntent);
                            largeRemoteViews.setOnClickPendingIntent(R.id.noti_large_button_exit, closeIntent);
                            largeRemoteViews.setContentDescription(R.id.noti_large_button_previous, context.getString(R.string.label_prev_skip));
                            largeRemoteViews.setContentDescription(R.id.noti_large_button_next, context.getString(R.string.label_next_skip));
                            largeRemoteViews.setContentDescription(R.id.noti_large_button_playpause, context.getString((isPlaying)
                                    ? R.string.label_pause
                                    : R.string.label_play));
                            break;
                        // Like -61: Bluetooth drawer icon and title only.
                        case 8:
                            if (title != null && !title.isEmpty()) {
                                largeRemoteViews.setImageViewResource(R.id.noti_large_icon1, R.drawable.bt_ic_noti_drawer_bluetooth);
                                largeRemoteViews.setTextViewText(R.id.noti_large_text1, title);
                                largeRemoteViews.setTextViewText(R.id.noti_large_text2, "");
                                largeRemoteViews.setTextViewText(R.id.noti_large_text3, "");

                                largeRemoteViews.setViewVisibility(R.id.noti_large_text1, View.VISIBLE);
                                largeRemoteViews.setViewVisibility(R.id.noti_large_text2, View.INVISIBLE);
                                largeRemoteViews.setViewVisibility(R.id.noti_large_text3, View.INVISIBLE);
                            } else {
                                return null;
                            }

                            break;
                        // These two need title and artist and show album as the third line. -125
                        // is not listed here, so it reaches the default case, although the
                        // collapsed view groups it with these two.
                        case -127:
                        case -126:
                            if (title != null && !title.isEmpty() && artist != null && !artist.isEmpty()) {
                                largeRemoteViews.setImageViewResource(R.id.noti_large_icon1, BluetoothConstants.featureIcons[indexOfSequence]);
                                largeRemoteViews.setTextViewText(R.id.noti_large_text1, title);
                                largeRemoteViews.setTextViewText(R.id.noti_large_text2, artist);
                                largeRemoteViews.setTextViewText(R.id.noti_large_text3, album);

                                largeRemoteViews.setViewVisibility(R.id.noti_large_text1, View.VISIBLE);
                                largeRemoteViews.setViewVisibility(R.id.noti_large_text2, View.VISIBLE);
                                largeRemoteViews.setViewVisibility(R.id.noti_large_text3, View.VISIBLE);
                            } else {
                                return null;
                            }
                            break;
                        // Sets text only. The icon and the visibility of the text lines stay as
                        // the layout defines them, and a null title does not return null here.
                        default:
                            largeRemoteViews.setTextViewText(R.id.noti_large_text1, title);
                            largeRemoteViews.setTextViewText(R.id.noti_large_text2, "");
                            largeRemoteViews.setTextViewText(R.id.noti_large_text3, "");
                            break;
                    }

                    // Every codec type except 7 takes its button visibility from isCellSet and the
                    // current function; 7 shows all three buttons unconditionally.
                    if (btcs.getConnectedDevice().getCodecType() != 7) {
                        // When the check fails, play/pause, previous and next are all hidden,
                        // while exit keeps its layout visibility.
                        if (btcs.getConnectedDevice().isCellSet(currentFunction, 12)) {
                            // Functions 10, 11 and 12 hide play/pause; any other function shows it
                            // with the icon and label that match isPlaying.
                            switch (currentFunction) {
                                case 10:
                                case 11:
                                case 12:
                                    largeRemoteViews.setViewVisibility(R.id.noti_large_button_playpause, View.INVISIBLE);
                                    break;
                                default:
                                    largeRemoteViews.setViewVisibility(R.id.noti_large_button_playpause, View.VISIBLE);
                                    largeRemoteViews.setImageViewResource(R.id.noti_large_button_playpause, (isPlaying)
                                            ? R.drawable.bt_btn_noti_ex_pause
                                            : R.drawable.bt_btn_noti_ex_play);
                                    largeRemoteViews.setContentDescription(R.id.noti_large_button_playpause, context.getString((isPlaying)
                                            ? R.string.label_pause
                                            : R.string.label_play));
                                    break;
                            }

                            // Function 9 hides both skip buttons. For example, function 10 shows
                            // them with the radio labels, while function 12 shows them with the
                            // skip labels.
                            switch (currentFunction) {
                                case 9:
                                    largeRemoteViews.setViewVisibility(R.id.noti_large_button_previous, View.INVISIBLE);
                                    largeRemoteViews.setViewVisibility(R.id.noti_large_button_next, View.INVISIBLE);
                                    break;
                                default:
                                    largeRemoteViews.setViewVisibility(R.id.noti_large_button_previous, View.VISIBLE);
                                    largeRemoteViews.setViewVisibility(R.id.noti_large_button_next, View.VISIBLE);

                                    switch (currentFunction) {
                                        case 10:
                                        case 11:
                                            largeRemoteViews.setContentDescription(R.id.noti_large_button_previous, context.getString(R.string.label_radio_prev));
                                            largeRemoteViews.setContentDescription(R.id.noti_large_button_next, context.getString(R.string.label_radio_next));
                                            break;

                                        default:
                                            largeRemoteViews.setContentDescription(R.id.noti_large_button_previous, context.getString(R.string.label_prev_skip));
                                            largeRemoteViews.setContentDescription(R.id.noti_large_button_next, context.getString(R.string.label_next_skip));
                                            break;
                                    }
                                    break;
                            }
                        } else {
                            largeRemoteViews.setViewVisibility(R.id.noti_large_button_playpause, View.INVISIBLE);
                            largeRemoteViews.setViewVisibility(R.id.noti_large_button_previous, View.INVISIBLE);
                            largeRemoteViews.setViewVisibility(R.id.noti_large_button_next, View.INVISIBLE);
                        }
                        // The intents are attached whatever the visibility, so a button that later
                        // becomes visible already has its action.
                        largeRemoteViews.setOnClickPendingIntent(R.id.noti_large_button_previous, prevIntent);
                        largeRemoteViews.setOnClickPendingIntent(R.id.noti_large_button_playpause, playPauseIntent);
                        largeRemoteViews.setOnClickPendingIntent(R.id.noti_large_button_next, nextIntent);
                        largeRemoteViews.setOnClickPendingIntent(R.id.noti_large_button_exit, closeIntent);
                    } else {
                        largeRemoteViews.setViewVisibility(R.id.noti_large_button_playpause, View.VISIBLE);
                        largeRemoteViews.setViewVisibility(R.id.noti_large_button_previous, View.VISIBLE);
                        largeRemoteViews.setViewVisibility(R.id.noti_large_button_next, View.VISIBLE);
                        largeRemoteViews.setContentDescription(R.id.noti_large_button_previous, context.getString(R.string.label_prev_skip));
                        largeRemoteViews.setContentDescription(R.id.noti_large_button_next, context.getString(R.string.label_next_skip));
                        largeRemoteViews.setContentDescription(R.id.noti_large_button_playpause, context.getString((isPlaying)
                                ? R.string.label_pause
                                : R.string.label_play));
                    }
                }

                // Reached only for a non-null collapsed notification whose expanded case did not
                // return null.
                notification.bigContentView = largeRemoteViews;
            }
        }
        return notification;
    }

    /**
     * Opens MainActivity as a launcher intent. The two request codes, 101 for playing and 102
     * otherwise, keep separate PendingIntents, so the playing variant's extra is never mixed into
     * the other; every call in this class passes true.
     */
    private PendingIntent createContentIntent(boolean playing) {
        PendingIntent pIntent = null;
        Intent onClickIntent = new Intent(Intent.ACTION_MAIN);
        onClickIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        onClickIntent.setComponent(new ComponentName(context, MainActivity.class));
        if (playing) {
            onClickIntent.putExtra("com.lge.media.lgxboom.SHOW_PLAYBACK_ON_STARTUP", true);
            // FLAG_UPDATE_CURRENT rewrites the extras of an existing PendingIntent with request
            // code 101 instead of creating a second one.
            pIntent = PendingIntent.getActivity(context, 101, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pIntent = PendingIntent.getActivity(context, 102, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pIntent;
    }

    /**
     * Chooses label and icon from the stored state and keeps playPauseAction in step with them. A
     * null state returns without changing the action.
     */
    private void updatePlayPauseAction() {
        String playPauseLabel;
        int icon;
        if (playbackState == null) {
            return;
        }

        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            playPauseLabel = context.getString(R.string.media_pause);
            icon = R.drawable.bt_btn_noti_ex_pause;
        } else {
            playPauseLabel = context.getString(R.string.media_play);
            icon = R.drawable.bt_btn_noti_ex_play;
        }

        // pendingIntents.get(icon) succeeds because the constructor stored the pause and play
        // broadcasts under exactly these two drawable ids.
        if (playPauseAction == null) {
            playPauseAction = new NotificationCompat.Action(icon, playPauseLabel,
                    pendingIntents.get(icon));
        } else {
            playPauseAction.icon = icon;
            playPauseAction.title = playPauseLabel;
            playPauseAction.actionIntent = pendingIntents.get(icon);
        }
    }

    /**
     * Posts only when both metadata and playback state are non-null. It builds with a fresh
     * builder, drops the build when the activity reports busy, loads album art for the source, and
     * then calls startForeground under id 444.
     */
    private void postNotification(BasePlaybackService service) {
        updatePlayPauseAction();

        if (metadata != null && playbackState != null) {
            // The builder is replaced before every build because buildNotification uses this
            // field, so no setting from an earlier post carries over.
            notificationBuilder = new NotificationCompat.Builder(context, "music_flow_bluetooth_notification");

            // Cancel art loads still pending on the previous views before they are replaced.
            if (smallRemoteViews != null) {
                Picasso.with(context).cancelRequest(smallRemoteViews, R.id.noti_small_image_albumart);
            }
            if (largeRemoteViews != null) {
                Picasso.with(context).cancelRequest(largeRemoteViews, R.id.noti_large_image_albumart);
            }

            // Built before the busy check, so buildNotification replaces both view fields even
            // when nothing is posted afterwards.
            Notification notification = buildNotification(playbackState.getState());
            // While the activity reports busy the freshly built notification is dropped; the
            // previously posted one, if any, stays on screen.
            if (LgxBoomBaseActivity.isBusy()) {
                return;
            }


            // A null build leaves the service's foreground state and any earlier notification
            // untouched.
            if (notification != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    Song song = BasePlaybackService.getCurrentTrack();

                    // Phone playback, or codec type 7 outside multi-jukebox mode, shows the
                    // current track's art from its content Uri; all other connected cases use a
                    // fixed drawable for the source.
                    if (btService == null || btService.getConnectedDevice() == null || (btService.getConnectedDevice().getCodecType() == 7 && !LgxBoomBaseActivity.isMultiJukeboxMode())) {
                        Uri albumArtUri = null;
                        // With no current track the Uri stays null, and loadAlbumArtFromUri shows
                        // the default art.
                        if (song != null) {
                            albumArtUri = song.getContentUri();
                        }
                        loadAlbumArtFromUri(albumArtUri, notification);
                    } else {
                        if (!LgxBoomBaseActivity.isMultiJukeboxMode()) {
                            // Maps each known codec type to a source drawable; any unlisted type
                            // falls through to the default art. For example, 64 and 65 both give
                            // the USB image.
                            switch (btService.getConnectedDevice().getCodecType()) {
                                case -127:
                                    loadAlbumArt(R.drawable.bt_music_img_function_radiofm, notification);
                                    break;
                                case -126:
                                    loadAlbumArt(R.drawable.bt_music_img_function_radioam, notification);
                                    break;
                                case -125:
                                    loadAlbumArt(R.drawable.bt_music_img_function_radiodabplus, notification);
                                    break;
                                case 80:
                                case 81:
                                case 82:
                                    loadAlbumArt(R.drawable.bt_music_img_function_aux, notification);
                                    break;
                                case -112:
                                case -64:
                                case -63:
                                case -62:
                                case -61:
                                case 7:
                                case 8:
                                    loadAlbumArt(R.drawable.bt_music_img_function_bluetooth, notification);
                                    break;
                                case -32:
                                case -47:
                                case -48:
                                    loadAlbumArt(R.drawable.bt_music_img_function_optical, notification);
                                    break;
                                case 64:
                                case 65:
                                    loadAlbumArt(R.drawable.bt_music_img_function_usb, notification);
                                    break;
                                case 48:
                                    loadAlbumArt(R.drawable.bt_music_img_function_microsd, notification);
                                    break;
                                case 16:
                                    loadAlbumArt(R.drawable.bt_music_img_function_cd, notification);
                                    break;
                                case 10:
                                    loadAlbumArt(R.drawable.bt_music_img_function_soundcapsule2, notification);
                                    break;
                                case 9:
                                    loadAlbumArt(R.drawable.bt_music_img_function_lgtv, notification);
                                    break;
                                case 96:
                                    loadAlbumArt(R.drawable.bt_music_img_function_portable, notification);
                                    break;
                                default:
                                    loadAlbumArtFromUri(null, notification);
                                    break;
                            }
                        } else {
                            // Multi-jukebox mode shows the Bluetooth art whatever the codec type.
                            loadAlbumArt(R.drawable.bt_music_img_function_bluetooth, notification);
                        }
                    }
                }
                // The art loads above only start requests. Picasso later reposts under this same
                // id 444, which stop also cancels, so art updates land in this foreground
                // notification.
                service.startForeground(444, notification);
            }
        }
    }

    // False only for a connected speaker whose current source is none of the listed types
    public static boolean isSupportedSource() {
        // With no service or no connected device the result is true, so start picks 1078L for
        // phone playback. For example, a connected device reporting codec type 10 gives false, and
        // the synthesized state gets 1030L.
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if (btService != null && btService.getConnectedDevice() != null) {
            switch (btService.getConnectedDevice().getCodecType()) {
                case 64:
                case 65:
                case 16:
                case 48:
                case -125:
                case -126:
                case -127:
                case 7:
                    return true;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Matches actions case-insensitively and forwards them to the current session's transport
     * controls. An action matching none of the four branches, such as the close action this
     * receiver also registers for, passes through without any effect.
     */
    private void dispatchAction(final String action) {
        if (action == null) {
            return;
        }

        if (action.equalsIgnoreCase("com.lge.media.lgxboom.action.MEDIA_PAUSE")) {
            transportControls.pause();
        } else if (action.equalsIgnoreCase("com.lge.media.lgxboom.action.MEDIA_PLAY")) {
            transportControls.play();
        } else if (action.equalsIgnoreCase("com.lge.media.lgxboom.action.MEDIA_NEXT")) {
            transportControls.skipToNext();
        } else if (action.equalsIgnoreCase("com.lge.media.lgxboom.action.MEDIA_PREV")) {
            transportControls.skipToPrevious();
        }
    }

    /**
     * A single final instance, so the register and unregister calls in start, stop and
     * connectSession always refer to the same callback.
     */
    private final MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Updates whose state int equals the stored one are ignored, so changes in position or
            // actions alone never repost the notification.
            if (playbackState.getState() == state.getState()) {
                return;
            }

            playbackState = state;

            // A stopped session triggers stop(), which removes this callback and the notification,
            // so later session updates are not received until start runs again.
            if (playbackState.getState() == PlaybackStateCompat.STATE_STOPPED) {
                stop();
            } else {
                // The service comes from a static accessor. When it is null the new state is
                // stored but not posted until a later change or setter call.
                BasePlaybackService service = LgxBoomBaseActivity.getPlaybackService();
                if (service != null) {
                    postNotification(service);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat md) {
            metadata = md;

            // Null or empty metadata is stored but not posted; the next change with content, or
            // the next setter call, rebuilds the notification.
            if (metadata != null && metadata.size() > 0) {
                BasePlaybackService service = LgxBoomBaseActivity.getPlaybackService();

                if (service != null) {
                    postNotification(service);
                }
            }
        }

        @Override
        public void onSessionDestroyed() {
            // Tries to follow a replacement session. connectSession changes nothing while the
            // service's token is null or still equals the one held here.
            super.onSessionDestroyed();
            connectSession();
        }
    };
}
