/*
 * Binds Song rows (title, artist, duration, check box, overflow button and cover art) into a list
 * and resolves content-scheme cover Uris on background CoverArtLoader threads. A loader posts
 * message 501 carrying the old and resolved Uri. dispatchMessage stores that mapping in
 * ImageLoader, drops the loader from coverCache and queues a DebounceTimer. The timer waits 200 ms
 * and posts message 500, which calls notifyDataSetChanged unless the list is flinging or the app
 * is in the background. The refreshing flag, shared by timer threads and the handler, keeps one
 * such refresh in flight at a time.
 */
package com.lge.media.lgxboom;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// Track list adapter that resolves cover art on background threads.
public class TrackAdapter extends
        ArrayAdapter<Song> implements
        OnScrollListener,
        ListUpdateListener,
        SelectionListener,
        MessageCallback {

    /**
     * DebounceTimer states: stateNone until its task starts running, stateLoading once it has.
     */
    protected static int stateNone = 0;
    protected static int stateLoading = 1;
    protected Handler handler;
    protected int selectedPosition = -1;
    protected boolean checkMode = false;
    /**
     * Loaders keyed by row position; an entry means a lookup for that row is in flight, so getView
     * will not start a second one.
     */
    protected SparseArray<CoverArtLoader> coverCache = new SparseArray<CoverArtLoader>();
    /**
     * True only during a fling; while it is set, refresh messages skip notifyDataSetChanged.
     */
    protected boolean scrolling = false;
    /**
     * True from the moment a timer task claims the refresh until message 500 is handled; it is
     * read and written on different threads.
     */
    protected volatile boolean refreshing = false;
    /**
     * dispatchMessage keeps this list to at most two entries: the head timer and one queued behind
     * it.
     */
    protected List<DebounceTimer> pendingRefreshes = new ArrayList<TrackAdapter.DebounceTimer>();
    private Context context;
    private BaseMusicFragment fragment;
    private LayoutInflater inflater;
    private int highlightColor;
    private int normalColor;

    public TrackAdapter(Context context,
            List<Song> items,
            BaseMusicFragment fragment) {
        super(context, R.layout.item_media_list, items);
        this.context = context;
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(context);

        Resources resources = context.getResources();
        highlightColor = resources.getColor(R.color.playlist_title_highlight);
        normalColor = resources.getColor(R.color.playlist_title_normal);

        coverCache = new SparseArray<CoverArtLoader>();
        handler = new FragmentHandler(this);
    }

    /**
     * Builds an android.resource Uri from the package name and a resource id, so a drawable can go
     * through the same Uri path as cover art.
     */
    protected static Uri buildCoverUri(Context context, int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + context.getPackageName() + "/" + resId);
    }

    public void clearCoverCache() {
        synchronized (CoverArtLoader.class) {
            coverCache.clear();
        }
    }

    @Override
    public void onSelected(int position) {
        selectedPosition = position;
    }

    @Override
    public void dispatchMessage(Message msg) {
            switch (msg.what) {
                // Message 500 means a debounced refresh is due. refreshing is cleared even when
                // the redraw is skipped, so the next timer can proceed and a later scroll-state
                // change can redraw.
                case 500:
                    if (!scrolling && MediaApplication.isForeground()) {
                        notifyDataSetChanged();
                    }
                    refreshing = false;
                    break;

                // Message 501 means a loader finished; the cached mapping lets getView use the
                // resolved Uri directly.
                case 501:
                    if (msg.getData() != null && msg.getData().getString("old_uri") != null &&
                            msg.getData().getString("uri") != null) {
                        ImageLoader.putResolvedUri(
                                Uri.parse(msg.getData().getString("old_uri")),
                                Uri.parse(msg.getData().getString("uri")));
                        synchronized (CoverArtLoader.class) {
                            coverCache.remove(msg.arg1);
                        }

                        // With no timer, one is queued. With one, it is replaced by a new timer
                        // (cancelled first, so its timer thread ends), which restarts the 200 ms wait.
                        if (pendingRefreshes.size() == 0) {
                            pendingRefreshes.add(new DebounceTimer());
                        } else if (pendingRefreshes.size() == 1) {
                            pendingRefreshes.get(0).cancel();
                            pendingRefreshes.remove(0);
                            pendingRefreshes.add(new DebounceTimer());
                        } else {
                            // With two entries, the queued second timer is replaced and the method
                            // returns without scheduling; the head timer's 500 message later
                            // starts it through refreshPendingCovers.
                            if (pendingRefreshes.get(1).getState() == stateNone) {
                                pendingRefreshes.get(1).cancel();
                            }
                            pendingRefreshes.remove(1);
                            pendingRefreshes.add(1, new DebounceTimer());
                            return;
                        }
                    } else {
                        // When a Uri is missing, only the loader is forgotten, so the row can
                        // start a new lookup on its next bind.
                        synchronized (CoverArtLoader.class) {
                            coverCache.remove(msg.arg1);
                        }
                        return;
                    }
                    break;

                default:
                    return;
            }
            // Reached only after a 500 message or a 501 message that queued its timer at the head.
            refreshPendingCovers();
    }

    /**
     * Tags the button with its row position, because recycled rows reuse buttons.
     */
    protected void setupOverflowButton(ImageButton overflowButton, int position) {
        overflowButton.setVisibility(View.VISIBLE);
        overflowButton.setFocusable(false);
        overflowButton.setTag(R.id.TAG_MEDIA_LIST_POSITION, Integer.valueOf(position));
        if(fragment!=null) overflowButton.setOnClickListener(fragment);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    public void styleTitle(TextView title, int position) {
        // Only the row recorded by onSelected is highlighted and bolded; -1 selects none.
        final boolean isSelected = position == selectedPosition;
        if (isSelected) {
            title.setTextColor(highlightColor);
        } else {
            title.setTextColor(normalColor);
        }
        AppUtils.setBoldTypeface(title, isSelected);
    }

    /**
     * Toggles check mode, which shows check boxes and hides overflow buttons, then redraws.
     */
    @Override
    public void setLoading(boolean isLoading) {
        checkMode = isLoading;
        notifyDataSetChanged();
    }

    public void refreshPendingCovers() {
        // Entries past the first two are cancelled and dropped.
        if (pendingRefreshes.size() > 2) {
            for (int i = 2; i < pendingRefreshes.size(); i++) {
                pendingRefreshes.get(i).cancel();
                pendingRefreshes.remove(i);
            }
        }

        // When the head timer has already started, it is dropped and the timer queued behind it is
        // started, as happens when message 500 arrives from the head.
        if (pendingRefreshes.size() > 1) {
            if (pendingRefreshes.get(0).getState() == stateLoading) {
                pendingRefreshes.get(0).cancel();
                pendingRefreshes.remove(0);
                if (pendingRefreshes.get(0).getState() == stateNone) {
                    pendingRefreshes.get(0).schedule();
                }
            }
        } else if (pendingRefreshes.size() == 1) {
            // A single unstarted timer is started; a single timer that has already run is removed.
            if (pendingRefreshes.get(0).getState() == stateNone) {
                pendingRefreshes.get(0).schedule();
            } else {
                pendingRefreshes.get(0).cancel();
                pendingRefreshes.remove(0);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Song track = getItem(position);
        View view = null;

        if (convertView != null) {
            view = convertView;
        } else {
            view = inflater.inflate(R.layout.item_media_list, parent, false);
        }

        final CheckBox checkBox = (CheckBox) view
                .findViewById(R.id.list_item_check_box);
        final View separatorLeft = view.findViewById(R.id.space_list_normal_left);
        final View separatorRight = view.findViewById(R.id.space_list_normal_right);

        // Check state comes from the fragment, which must be a BaseListFragment whenever check
        // mode is on.
        if (checkMode) {
            checkBox.setVisibility(View.VISIBLE);
            boolean selected = ((BaseListFragment) this.fragment)
                    .isSelected(position);
            checkBox.setChecked(selected);
            separatorLeft.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.GONE);
            separatorLeft.setVisibility(View.VISIBLE);
        }

        final TextView trackName = (TextView) view.findViewById(R.id.list_item_title);
        trackName.setSelected(true);
        trackName.setText(track.getTitle());
        styleTitle(trackName, position);

        final TextView albumName = (TextView) view.findViewById(R.id.list_item_subtitle);
        albumName.setSelected(true);
        String artistName = track.getArtist();

        // Treats MediaStore's "<unknown>" artist placeholder the same as a missing artist.
        if (artistName == null
                || artistName.equals("<unknown>")) {
            artistName = context.getResources().getString(
                    R.string.artist_unknown);
        }
        albumName.setText(artistName);

        // set duration
        final long duration = track.getDuration();
        final TextView trackDuration = (TextView) view.findViewById(R.id.list_item_desc);
        trackDuration.setText(AppUtils.formatDuration(duration));
        // The spoken description adds the selected label for the highlighted row.
        trackDuration.setContentDescription(AppUtils
                .formatDurationLocalized(context, duration)
                + (selectedPosition == position ? (", " + context.getString(R.string.label_selected))
                        : ""));

        final long albumId = track.getAlbumId();
        final ImageButton btnOverflow = (ImageButton) view
                .findViewById(R.id.list_item_overflow_menu);
        if (checkMode) {
            btnOverflow.setVisibility(View.GONE);
            separatorRight.setVisibility(View.VISIBLE);
        } else {
            setupOverflowButton(btnOverflow, position);
            btnOverflow.setContentDescription(context.getString(R.string.label_list_overflow, track.getTitle()));
            separatorRight.setVisibility(View.GONE);
        }

        final ImageView albumCover = ((ImageView) view.findViewById(R.id.list_item_cover_art));
        Uri thumb = track.getContentUri();

        // Only content-scheme art needs resolving; other Uris go straight to the image loader.
        if (thumb != null && thumb.toString().startsWith("content")) {
            ListView listView = (ListView) parent;
            int first = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
            int last = listView.getLastVisiblePosition() - listView.getHeaderViewsCount();
            // Stop loaders for rows that are no longer visible
            synchronized (CoverArtLoader.class) {
                for (int i = 0; i < getCount(); i++) {
                    // Forgetting the stopped loader lets a row that scrolls back into view start a
                    // fresh one.
                    if (coverCache.get(i, null) != null && (i < first || i > last)) {
                        ((CoverArtLoader) coverCache.get(i)).stopLoading();
                        coverCache.remove(i);
                    }
                }
            }

            // While unresolved, at most one loader runs per position and no art (null) is shown.
            // The art appears once message 501 arrives and a later redraw finds the resolved Uri.
            if (ImageLoader.getResolvedUri(thumb) == null) {
                synchronized (CoverArtLoader.class) {
                    if (coverCache.get(position, null) == null) {
                        CoverArtLoader loader = new CoverArtLoader(context, position, thumb, handler);
                        coverCache.put(position, loader);
                        loader.start();
                    }
                }
                thumb = null;
            } else {
                thumb = ImageLoader.getResolvedUri(thumb);
            }
        }

        ImageLoader.loadImage(context, albumCover, thumb);

        return view;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_FLING:
                // Only flinging blocks redraws; touch-scrolling and idle both redraw at once
                // unless a debounced refresh is in progress.
                scrolling = true;
                break;
            case OnScrollListener.SCROLL_STATE_IDLE:
                scrolling = false;
                if (!refreshing && MediaApplication.isForeground()) {
                    notifyDataSetChanged();
                }
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                scrolling = false;
                if (!refreshing && MediaApplication.isForeground()) {
                    notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * One thread per row that turns a content Uri into a loadable Uri and reports the result by
     * message.
     */
    protected class CoverArtLoader extends Thread {
        private int position;
        private Context context;
        /**
         * Cleared by stopLoading() or when the thread makes its attempt; isDone() returns the
         * inverse.
         */
        private boolean running = false;
        private Uri sourceUri, resultUri;
        private Handler handler;

        public CoverArtLoader(Context context, int position, Uri uri, Handler handler) {
            this.context = context;
            this.position = position;
            this.running = true;
            this.sourceUri = uri;
            this.handler = handler;
        }

        public void stopLoading() {
            this.running = false;
        }

        public boolean isDone() {
            return !this.running;
        }

        public void run() {
            while (running) {
                try {
                    // Counts cached loaders whose running flag is already false. The lookup runs
                    // only while that count is below 6; otherwise the thread sleeps 200 ms and
                    // counts again.
                    int activeThreads = 0;
                    synchronized (CoverArtLoader.class) {
                        for (int i = 0; i < coverCache.size(); i++) {
                            if (coverCache.get(coverCache.keyAt(i), null) != null
                                    && coverCache.get(coverCache.keyAt(i)).isDone()) {
                                activeThreads++;
                            }
                        }
                    }

                    if (activeThreads < 6) {
                        // Cleared first so the loop ends after this single attempt.
                        this.running = false;
                        if (sourceUri != null && sourceUri.toString().startsWith("content")) {
                            // Below API 29, the MediaStore DATA column gives a file path, used as
                            // a file: Uri; from API 29 on, the content Uri is passed through
                            // unchanged.
                            if (Build.VERSION.SDK_INT < 29) {
                                Cursor cursor = this.context.getContentResolver().query(sourceUri, null, null, null, null);
                                if (cursor != null) {
                                    try {
                                    if (cursor.moveToFirst()) {
                                        resultUri = Uri.parse("file:"
                                                + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
                                    } else {
                                        // With no row or no cursor, the result falls back to the
                                        // default artwork resource.
                                        resultUri = buildCoverUri(context,
                                                R.drawable.bt_music_img_function_default);
                                    }
                                    } finally {
                                    cursor.close();
                                    }
                                } else {
                                    resultUri = buildCoverUri(context,
                                            R.drawable.bt_music_img_function_default);
                                }
                            } else {
                                resultUri = sourceUri;
                            }
                        } else {
                            resultUri = buildCoverUri(context,
                                    R.drawable.bt_music_img_function_default);
                        }
                    }
                } catch (Exception e) {
                    // Any failure posts message 500, a plain refresh, and ends the thread. The
                    // loader stays in coverCache, so this row starts no new lookup until it
                    // scrolls off-screen.
                    e.printStackTrace();
                    Message msg = handler.obtainMessage(500);
                    msg.arg1 = this.position;
                    handler.sendMessage(msg);
                    return;
                }

                try {
                    // The wait between attempts while the count limit holds the lookup back.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // A loader stopped before its attempt has no result and sends nothing. Below API 29,
            // results are always file or resource Uris and so pass this check.
            if (sourceUri != null && resultUri != null
                    && (!resultUri.toString().startsWith("content") || Build.VERSION.SDK_INT >= 29)) {
                Message msg = handler.obtainMessage(501);
                msg.arg1 = this.position;
                Bundle bundle = new Bundle();
                bundle.putString("old_uri", sourceUri.toString());
                bundle.putString("uri", resultUri.toString());
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * One-shot delayed refresh: schedule() arms a 200 ms task. The task waits for any refresh
     * already in flight, claims the refreshing flag and posts message 500.
     */
    protected class DebounceTimer {
        private int state = stateNone;
        private Timer timer = null;

        public DebounceTimer() {
            timer = new Timer();
        }

        public void schedule() {
            // cancel() nulls the timer, so a cancelled DebounceTimer cannot be scheduled again.
            if (timer != null) {
                timer.schedule(new TimerTask() {
                    public void run() {
                        state = stateLoading;
                        // Polls every 50 ms on the timer thread until the handler clears
                        // refreshing after the previous redraw.
                        while (true) {
                            synchronized (TrackAdapter.this) {
                                if (!refreshing) {
                                    refreshing = true;
                                    break;
                                }
                            }
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Message msg = handler.obtainMessage(500);
                        handler.sendMessage(msg);
                    }
                }, 200);
            }
        }

        public void cancel() {
            if (timer != null) {
                // Timer.cancel discards tasks that have not started and does not interrupt one
                // that is already running.
                timer.cancel();
                timer = null;
            }
        }

        public int getState() {
            return state;
        }
    }
}
