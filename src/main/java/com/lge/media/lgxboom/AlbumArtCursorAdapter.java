/*
 * A cursor adapter base that resolves album-art URIs on worker threads and throttles list redraws
 * while the results arrive. An AlbumArtLoaderTask turns a content URI into a file or resource URI
 * and posts message 501 through handler. dispatchMessage then records the mapping with
 * ImageLoader.putResolvedUri, drops the position from pendingLoads and queues a ScrollDelayTimer.
 * updateTimers keeps at most two timers. A timer that fires after 200 ms waits until loading is
 * false, sets it and posts message 500; handling 500 redraws the list unless it is flinging or the
 * app is in the background, then clears loading.
 */
package com.lge.media.lgxboom;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base class for media list adapters that load album art
 */
public abstract class AlbumArtCursorAdapter extends CursorAdapter
        implements AbsListView.OnScrollListener, ListUpdateListener, SelectionListener, MessageCallback {
    /**
     * Receives clicks from the row buttons wired in bindButton; when it is null, no listener is
     * set.
     */
    protected BaseMusicFragment clickListener;

    /* Persistent position for now playing */
    protected int selectedPosition = -1;

    /**
     * Read once from resources in the constructor and applied by styleTitle.
     */
    protected int normalColor;
    protected int highlightColor;

    protected Context context;
    protected LayoutInflater inflater;

    /**
     * Loader threads keyed by list position. An entry is removed when its 501 message is handled,
     * and each loader counts the stopped entries here before resolving.
     */
    protected SparseArray<AlbumArtLoaderTask> pendingLoads = new SparseArray<>();
    /**
     * True during a fling; while it is set, message 500 skips notifyDataSetChanged so the list
     * isn't redrawn mid-fling.
     */
    protected boolean flinging = false;
    /**
     * Shared between timer threads and the UI side. A timer waits while it is true and sets it
     * before posting 500, and handling 500 clears it, so only one redraw request is outstanding at
     * a time.
     */
    protected volatile boolean loading = false;
    protected Handler handler;
    /**
     * After updateTimers there are at most two entries: index 0 is the timer that runs first and
     * index 1 waits behind it.
     */
    protected List<ScrollDelayTimer> timers = new ArrayList<>();
    /**
     * A ScrollDelayTimer stays IDLE_STATE until its task starts running, then stays LOADING_STATE.
     */
    protected static int IDLE_STATE = 0;
    protected static int LOADING_STATE = 1;
    /**
     * Holds the last value passed to setLoading.
     */
    protected boolean selectionMode = false;
    /**
     * Wraps one java.util.Timer. After cancel() the timer is null, and schedule() then does
     * nothing.
     */
    protected class ScrollDelayTimer {
        private Timer timer;
        private int state = IDLE_STATE;

       public ScrollDelayTimer() {
            timer = new Timer();
        }

        public int getState() {
            return this.state;
        }

        /**
         * Schedule a timer for load Image when list scrolling is stopping
         */
        public void schedule() {
            // After 200 ms the task marks this timer LOADING, polls every 50 ms until loading is
            // false, claims loading, and posts message 500 through handler.
            if (timer != null) {
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                state = LOADING_STATE;
                                synchronized (AlbumArtCursorAdapter.this) {
                                while (loading) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                loading = true;
                                }
                                Message msg = handler.obtainMessage(500);
                                handler.sendMessage(msg);
                            }
                        }
                        , 200);
            }
        }
        
        /**
        * Remove designated scheduled timer task.
        */
        public void cancel() {
            // Timer.cancel discards tasks that haven't run yet but does not stop a task that is
            // already running.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    public AlbumArtCursorAdapter(Context context, Cursor c, BaseMusicFragment clickListener) {
        // true turns on CursorAdapter's auto-requery; the handler is built with this adapter as
        // its MessageCallback.
        super(context, c, true);
        this.inflater = LayoutInflater.from(context);

        this.clickListener = clickListener;
        this.context = context;
        Resources res = context.getResources();
        this.highlightColor = res.getColor(R.color.playlist_title_highlight);
        this.normalColor = res.getColor(R.color.playlist_title_normal);
        this.pendingLoads = new SparseArray<>();
        handler = new FragmentHandler(this);
    }

    protected static Uri buildResourceUri(Context context, int resourceId) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
    }

    public void clearPendingLoads() {
        synchronized (AlbumArtLoaderTask.class) { pendingLoads.clear(); }
    }


    @Override
    public void onSelected(int position) {
        // -1 marks no row as now playing, since no list position equals it.
        selectedPosition = position;
    }

    protected void loadArtwork(Context context, ImageView target, Uri source){
        ImageLoader.loadImage(context, target, source);
    }

    @Override
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            // A redraw request from a timer or a failed loader. It redraws only when not flinging
            // and in the foreground, and always clears loading so a waiting timer can proceed.
            case 500: {

                if (!flinging && MediaApplication.isForeground()) {
                    notifyDataSetChanged();
                }
                loading = false;
            }
            break;
            case 501: {

                // A 501 message missing either URI only frees the position's slot; no timer is
                // queued.
                if (msg.getData() == null || msg.getData().getString("old_uri") == null || msg.getData().getString("uri") == null) {
                    synchronized (AlbumArtLoaderTask.class) { pendingLoads.remove(msg.arg1); }
                    return;
                }
                // Records the resolved URI in ImageLoader under the original URI, then frees the
                // position's slot.
                ImageLoader.putResolvedUri(Uri.parse(msg.getData().getString("old_uri")), Uri.parse(msg.getData().getString("uri")));
                synchronized (AlbumArtLoaderTask.class) { pendingLoads.remove(msg.arg1); }
                // With no timers, one is added. With one, it is cancelled if not yet started and
                // then replaced. With two, the second is replaced and the method returns without
                // updateTimers, leaving the first to run. A burst of results therefore collapses
                // into a few delayed redraws instead of one per image.
                if (timers.size() == 0) {
                    timers.add(new ScrollDelayTimer());
                } else {
                    if (timers.size() == 1) {
                        timers.get(0).cancel();
                        timers.remove(0);
                        timers.add(new ScrollDelayTimer());
                    } else {
                        if (timers.get(1).getState() == IDLE_STATE)
                            timers.get(1).cancel();
                        timers.remove(1);
                        timers.add(1, new ScrollDelayTimer());
                        return;
                    }
                }
            }
            break;
            default:
                return;
        }
        // Reached after a 500 message and after any 501 message that didn't take the two-timer
        // path.
        updateTimers();
    }

    /**
     * The position is stored as a view tag, which MediaListFragment.onClick reads to know which
     * row's menu was opened. A non-focusable button lets the list row itself still receive clicks.
     */
    protected void bindButton(ImageButton target, int position) {
        target.setVisibility(View.VISIBLE);
        target.setFocusable(false);
        target.setTag(R.id.TAG_MEDIA_LIST_POSITION, position);
        if (clickListener != null) {
            target.setOnClickListener(clickListener);
        }
    }


    /**
     * Applies styling to a title depending on whether or not its position is the selected position.
     *
     * @param title    The title textview to style.
     * @param position The list position of the title.
     */
    public void styleTitle(TextView title, int position) {
        boolean bold = false;
        // Rows are recycled, so the else branch has to reset the colour and weight on every other
        // row. Example: with selectedPosition 4, only row 4 is highlighted and bold.
        if (position == selectedPosition) {
            title.setTextColor(highlightColor);
            bold = true;
        } else {
            title.setTextColor(normalColor);
        }

        AppUtils.setBoldTypeface(title, bold);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent){
        return inflater.inflate(R.layout.item_media_list, parent, false);
    }

    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) { }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        switch (state) {
            // Idle and touch scrolling both count as not flinging and redraw at once, which picks
            // up art resolved during a fling.
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                flinging = false;
                if (MediaApplication.isForeground()) {
                    notifyDataSetChanged();
                }
                break;

            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                flinging = true;
                break;
        }
    }
    @Override
    public void setLoading(boolean shouldFocusActionBar) {
        // The value is stored as selectionMode and the list is redrawn so rows can reflect it.
        selectionMode = shouldFocusActionBar;
        notifyDataSetChanged();
    }

    /**
     * First trims the queue to two. With two timers, once the first has started loading it is
     * dropped and the second is scheduled if still idle. With one timer, it is scheduled if idle,
     * or dropped if already loading. Example: when [LOADING, IDLE] receives message 500, the first
     * timer is removed and the second is scheduled.
     */
    public void updateTimers() {

        if (timers.size() > 2) {
            for (int i = 2; i < timers.size(); i++) {
                timers.get(i).cancel();
                timers.remove(i);
            }
        }
        if (timers.size() > 1) {
            if (timers.get(0).getState() != LOADING_STATE)
                return;
            timers.get(0).cancel();
            timers.remove(0);
            if (timers.get(0).getState() != IDLE_STATE) {
                return;
            }
            timers.get(0).schedule();
            return;
        } else if (timers.size() == 1) {
            if (timers.get(0).getState() != IDLE_STATE) {
                timers.get(0).cancel();
                timers.remove(0);
                return;
            }
            timers.get(0).schedule();
            return;
        }

    }


    /**
     * A one-shot worker for a row's art; run() retries every 200 ms until it resolves once or is
     * cancelled.
     */
    public class AlbumArtLoaderTask extends Thread {
        private int position;
        private ImageView target;
        private Uri sourceUri;
        private Uri resultUri;
        private Handler handler;
        private Context context;
        /**
         * This is the loop condition in run(); it is cleared by cancel() or at the start of a
         * resolution attempt.
         */
        private boolean active = false;

        public AlbumArtLoaderTask(Context context, int position, Uri sourceUri, ImageView target, Handler handler) {
            this.context = context;
            this.position = position;
            this.active = true;
            this.sourceUri = sourceUri;
            this.target = target;
            this.handler = handler;
        }

        /**
         * Cancels this LoaderTask quitely so it does not fire any Tasks
         * to the UI to update
         */
        public void cancel() {
            active = false;
        }

        /**
         * @return True if this Thread is no longer running
         */
        public boolean isStopped() {
            return !active;
        }

        /**
         * Attempts to resolve the AlbumArt URI.
         * Waits until fewer than six pending loads are stopped before resolving.
         * Will post a message to the handler on completion.
         */
        @Override
        public void run(){
            // Each pass counts the stopped tasks in pendingLoads under a lock on the class object
            // shared by all tasks. It resolves only while that count is under six, and clears
            // active first, so one attempt is made and the loop ends after the sleep.
            while (active) {
                try {
                    int countofstopped;
                    synchronized (AlbumArtLoaderTask.class) {
                        countofstopped = 0;
                        for (int i = 0; i < pendingLoads.size(); i++) {
                            if ( pendingLoads.get(pendingLoads.keyAt(i), null) != null &&
                                    pendingLoads.get(pendingLoads.keyAt(i)).isStopped())
                                countofstopped++;
                        }
                    }
                    if (countofstopped < 6){
                        active = false;

                        // A null or non-content source falls back to the bundled default art.
                        // Before Android 10, a content URI is queried and its _data column becomes
                        // a file: URI, with an empty or null cursor giving the default. From
                        // Android 10 on, the content URI is used as is.
                        if (sourceUri == null || !sourceUri.toString().startsWith("content")) {
                            resultUri = buildResourceUri(context, R.drawable.bt_music_img_function_default);
                        } else {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                Cursor c = context.getContentResolver().query(sourceUri, null, null, null, null);
                                if (c != null) {
                                    try {
                                    if (c.moveToFirst()) {
                                        resultUri = Uri.parse("file:" + c.getString(c.getColumnIndex("_data")));
                                    } else
                                        resultUri = buildResourceUri(context, R.drawable.bt_music_img_function_default);
                                    } finally {
                                    c.close();
                                    }
                                } else
                                    resultUri = buildResourceUri(context, R.drawable.bt_music_img_function_default);
                            } else {
                                resultUri = sourceUri;
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure posts 500 instead of 501, so the handler redraws the list rather
                    // than recording a mapping.
                    Message error = handler.obtainMessage(500);
                    error.obj = target;
                    error.arg1 = position;
                    handler.sendMessage(error);
                    return;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Sends 501 only when there is a source and a result that is not a content URI, or any
            // result from Android 10 on. A null source resolves to the default art but sends
            // nothing, since there is no original URI to key it by; a task cancelled before trying
            // has no result and also sends nothing.
            if (sourceUri != null && (resultUri!=null && (!resultUri.toString().startsWith("content")
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q))) {
                Message success = handler.obtainMessage(501);
                success.obj = target;
                success.arg1 = position;
                Bundle data = new Bundle();
                data.putString("old_uri", sourceUri.toString());
                data.putString("uri", resultUri.toString());
                success.setData(data);
                handler.sendMessage(success);
            }
        }
    }
}
