/*
 * Binds the playback service's current playlist into list rows and resolves cover art off the UI
 * thread. For each visible row whose content URI is not yet resolved, getView starts a
 * CoverArtLoader thread. The loader turns the URI into a displayable one and posts it to the
 * handler, which caches the mapping in ImageLoader. The handler does not refresh on every result;
 * it queues DelayedLoad timers that post one refresh 200 ms later. Refreshes are held back while
 * the list is flinging or the app is in the background. The loaders map is shared between threads
 * under a lock on CoverArtLoader.class.
 */
package com.lge.media.lgxboom.playlists.nowplaying;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.ListUpdateListener;
import com.lge.media.lgxboom.MediaApplication;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.SelectionListener;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NowPlayingListAdapter extends BaseAdapter
        implements AbsListView.OnScrollListener, ListUpdateListener, SelectionListener {
    public static final String TAG = "a";

    /**
     * States of a DelayedLoad: IDLE until its timer fires, LOADING once its task has started
     * working toward posting a refresh.
     */
    protected static int STATE_IDLE = 0;
    protected static int STATE_LOADING = 1;
    /**
     * Running cover loaders keyed by list position; the UI thread and loader threads both access
     * it while holding the CoverArtLoader.class lock.
     */
    protected SparseArray<CoverArtLoader> loaders = new SparseArray<>();
    /**
     * True only while flinging; a refresh message arriving then skips notifyDataSetChanged, and
     * onScrollStateChanged performs it later.
     */
    protected boolean scrolling = false;
    private Context context;
    /**
     * Set by a DelayedLoad just before it posts a refresh and cleared by the handler after
     * processing it, so other entries wait for that refresh to go through.
     */
    protected boolean notifyPending = false;
    /**
     * Queue of debounced refreshes: index 0 is the scheduled or running one and index 1 waits
     * behind it; trimEntries cuts it back to two entries or fewer.
     */
    protected List<DelayedLoad> delayedLoads = new ArrayList<>();
    private BaseMusicFragment clickListener;
    private LayoutInflater inflater;
    private boolean selectionMode;
    private int highlightColor;
    private int normalColor;
    /**
     * When true, getView only releases row images and returns the row without binding it.
     */
    private boolean recycling = false;

    /**
     * Built without a Looper argument, so it runs on the thread that created the adapter; loader
     * threads and timer tasks post messages 500 and 501 here so that the adapter is refreshed on
     * that thread.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Refresh request from a DelayedLoad or a failed loader. The refresh is skipped
                // while flinging or in the background. The pending flag is then cleared, and
                // trimEntries retires the finished entry and schedules the next one.
                case 500:
                    if (!scrolling && MediaApplication.isForeground()) {
                        notifyDataSetChanged();
                    }

                    notifyPending = false;
                    trimEntries();
                    break;
                case 501:
                    // A 501 that lacks either URI skips the caching and only frees the loader slot
                    // below.
                    if (!(message.getData() == null
                            || message.getData().getString("old_uri") == null
                            || message.getData().getString("uri") == null)) {
                        Uri uriOld = Uri.parse(message.getData().getString("old_uri"));
                        Uri uriNew = Uri.parse(message.getData().getString("uri"));
                        // Caching the old-to-new mapping lets the next getView for this row use
                        // the resolved URI instead of starting another loader.
                        ImageLoader.putResolvedUri(uriOld, uriNew);
                        synchronized (CoverArtLoader.class) {
                            loaders.remove(message.arg1);
                        }

                        // Each result asks for one refresh 200 ms later instead of refreshing at
                        // once; with an empty queue, trimEntries schedules the new entry right
                        // away.
                        if (delayedLoads.size() == 0) {
                            delayedLoads.add(new DelayedLoad());
                            trimEntries();
                        } else if (delayedLoads.size() == 1) {
                            // cancel the pending load
                            delayedLoads.get(0).cancel();
                            delayedLoads.remove(0);
                            delayedLoads.add(new DelayedLoad());
                            trimEntries();
                        } else {
                            // With two or more entries, slot 1 is replaced by a fresh entry that
                            // is not scheduled here; trimEntries schedules it once the entry in
                            // slot 0 has finished.
                            if (delayedLoads.get(1).getState() == STATE_IDLE) {
                                // cancel the pending load
                                delayedLoads.get(1).cancel();
                            }
                            delayedLoads.remove(1);
                            delayedLoads.add(1, new DelayedLoad());
                        }

                        break;
                    }

                    // Frees the loader slot so that a later getView for this position may start a
                    // new loader.
                    synchronized (CoverArtLoader.class) {
                        loaders.remove(message.arg1);
                    }
                    break;
            }
        }
    };

    /**
     * Both colors are read once here; styleTitle switches between them for each row.
     */
    public NowPlayingListAdapter(Context context, BaseMusicFragment clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        inflater = LayoutInflater.from(context);
        selectionMode = false;
        Resources res = context.getResources();
        highlightColor = res.getColor(R.color.playlist_title_highlight);
        normalColor = res.getColor(R.color.playlist_title_normal);
        loaders = new SparseArray<>();
    }

    protected static Uri resourceUri(Context context, int resId) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
    }

    /**
     * Only empties the map under the shared lock; it does not call cancel on loaders that are
     * still running.
     */
    public void clearCache() {
        synchronized (CoverArtLoader.class) {
            loaders.clear();
        }
    }

    @Override
    public void onSelected(int position) {
    }

    /**
     * Clears the button's image, and if a bitmap drawable is still attached, recycles its bitmap
     * and detaches the drawable's callback; ImageButton arguments pick this overload as the more
     * specific one.
     */
    public void recycleImage( ImageButton iv ) {
        iv.setImageBitmap( null );
        Drawable dd = iv.getDrawable();
        if ( dd instanceof BitmapDrawable ) {
            Bitmap bitmap = ((BitmapDrawable) dd).getBitmap();
            if ( bitmap != null ) bitmap.recycle();
        }
        if ( dd != null ) dd.setCallback(null);
    }

    /**
     * Same steps as the ImageButton overload, used for the cover and drag handle views.
     */
    public void recycleImage( ImageView iv ) {
        iv.setImageBitmap( null );
        Drawable dd = iv.getDrawable();
        if ( dd instanceof BitmapDrawable ) {
            Bitmap bitmap = ((BitmapDrawable) dd).getBitmap();
            if ( bitmap != null ) bitmap.recycle();
        }
        if ( dd != null ) dd.setCallback(null);
    }

    /**
     * The row at the service's current index is drawn bold in the highlight color; every other row
     * gets the normal color without bold, which also resets reused rows.
     */
    public void styleTitle(TextView titleText, int position) {
        boolean bold;
        if (position == BasePlaybackService.getCurrentIndex()) {
            bold = true;
            titleText.setTextColor(highlightColor);
        } else {
            bold = false;
            titleText.setTextColor(normalColor);
        }
        AppUtils.setBoldTypeface(titleText, bold);
    }

    /**
     * Toggles the edit layout: true shows checkboxes and drag handles in every row, false restores
     * durations and overflow menus; the list is refreshed either way.
     */
    @Override
    public void setLoading(boolean loading) {
        selectionMode = loading;
        notifyDataSetChanged();
    }

    /**
     * Indexes the service's shared playlist directly; the adapter keeps no copy, so items follow
     * that list as it stands at call time.
     */
    public Song getTrack(int position) {
        return BasePlaybackService.getPlaylist().get(position);
    }

    /**
     * Cuts the queue back and advances it. For example, after a refresh has posted, entry 0 is
     * LOADING: if a second entry waits, entry 0 is cancelled and removed and the waiting one is
     * scheduled; if not, entry 0 is simply cancelled and removed.
     */
    public void trimEntries() {
        // we don't need more than 2 entries in our loader
        if (delayedLoads.size() > 2) {
            for (int i = 2; i < delayedLoads.size(); i++) {
                delayedLoads.get(i).cancel();
                delayedLoads.remove(i);
            }
        }

        // there are two, so we have to cancel one
        if(delayedLoads.size()>1){
            if(delayedLoads.get(0).getState()==STATE_LOADING){
                // we must cancel and remove the first
                delayedLoads.get(0).cancel();
                delayedLoads.remove(0);
                // if second is pending, schedule it
                if(delayedLoads.get(0).getState()==STATE_IDLE){
                    delayedLoads.get(0).schedule();
                }
            }
        } else if (delayedLoads.size()==1){
            // A single IDLE entry is a newly queued one and gets its 200 ms timer; a LOADING one
            // has already started its refresh and is cancelled and dropped.
            if(delayedLoads.get(0).getState()==STATE_IDLE){
                delayedLoads.get(0).schedule();
            } else {
                delayedLoads.get(0).cancel();
                delayedLoads.remove(0);
            }
        }
    }

    public void setRecycling(boolean shouldRecycle) {
        recycling = shouldRecycle;
    }

    @Override
    public int getCount() {
        // Counting the live playlist means notifyDataSetChanged alone picks up queue changes.
        return BasePlaybackService.getPlaylist().size();
    }

    @Override
    public Object getItem(int position) {
        return getTrack(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id follows the row slot rather than the song when the
        // queue is reordered.
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        List<Song> playlist = BasePlaybackService.getPlaylist();
        Song track = playlist.get(position);
        ViewHolder holder;
        // A new row looks up its child views once and keeps them in its tag; reused rows take them
        // from there.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_media_list, parent, false);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.list_item_title);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.list_item_subtitle);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.list_item_check_box);
            holder.spaceView = convertView.findViewById(R.id.space_list_normal_left);
            holder.coverView = (ImageView) convertView.findViewById(R.id.list_item_cover_art);
            holder.descView = (TextView) convertView.findViewById(R.id.list_item_desc);
            holder.overflowButton = (ImageButton) convertView.findViewById(R.id.list_item_overflow_menu);
            holder.dragHandle = (ImageView) convertView.findViewById(R.id.list_item_drag_sort_handle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // In recycling mode the row keeps its old text, drops only its images and returns before
        // any binding.
        if(recycling) {
            recycleImage(holder.coverView);
            recycleImage(holder.dragHandle);
            recycleImage(holder.overflowButton);
            return convertView;
        }

        styleTitle(holder.titleView, position);
        // In selection layout the checkbox mirrors Song.selected, and the drag handle takes the
        // place of the duration and overflow button.
        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.descView.setVisibility(View.INVISIBLE);
            holder.dragHandle.setVisibility(View.VISIBLE);
            holder.overflowButton.setVisibility(View.GONE);
            holder.checkBox.setChecked(playlist.get(position).selected);
            holder.spaceView.setVisibility(View.GONE);

        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.spaceView.setVisibility(View.VISIBLE);
            holder.descView.setVisibility(View.VISIBLE);
            holder.dragHandle.setVisibility(View.GONE);
            long duration = track.getDuration();
            holder.descView.setText(AppUtils.formatDuration(duration));
            // Accessibility text is the localized duration, with the selected label appended only
            // on the currently playing row.
            holder.descView.setContentDescription(AppUtils.formatDurationLocalized(context, duration) + (BasePlaybackService.getCurrentIndex() == position ? ", " + context.getString(R.string.label_selected) : ""));
            holder.overflowButton.setVisibility(View.VISIBLE);
            // Keeping the button non-focusable leaves the list row itself able to take focus and
            // item clicks.
            holder.overflowButton.setFocusable(false);
            // The row position travels on the button because one listener instance serves every
            // row.
            holder.overflowButton.setTag(R.id.TAG_MEDIA_LIST_POSITION, (Object) position);
            holder.overflowButton.setContentDescription(context.getString(R.string.label_list_overflow, track.getTitle()));
            if (clickListener != null) {
                holder.overflowButton.setOnClickListener(clickListener);
            }
        }

        Uri coverUri = track.getContentUri();
        // Only content URIs go through resolution; a null URI or any other scheme goes straight to
        // ImageLoader.
        if ((coverUri != null) && coverUri.toString().startsWith("content")) {
            // Requires the parent to be a ListView so the visible range can be read.
            ListView lv = (ListView) parent;
            int mFirstVisible = lv.getFirstVisiblePosition();
            int mLastVisible = lv.getLastVisiblePosition();

            synchronized (CoverArtLoader.class) {
                // cancel old processes
                for (int i = 0; i < getCount(); i++) {
                    if (loaders.get(i, null) != null && (i < mFirstVisible || i > mLastVisible)) {
                        loaders.get(i).cancel();
                        loaders.remove(i);
                    }
                }

                // Three cases: a cached resolution is used directly; with no loader yet, one is
                // started and null is passed for the cover this time; with a loader already
                // running, null is passed as well.
                if (ImageLoader.getResolvedUri(coverUri) != null) {
                    coverUri = ImageLoader.getResolvedUri(coverUri);
                } else if (loaders.get(position, null) == null) {
                    CoverArtLoader loader = new CoverArtLoader(context, position, coverUri, handler);
                    loaders.put(position, loader);
                    loader.start();
                    coverUri = null;
                } else {
                    coverUri = null;
                }
            }
        }

        ImageLoader.loadImage(context, holder.coverView, coverUri);
        holder.titleView.setSelected(true);
        holder.titleView.setText(track.getTitle());
        String artist = track.getArtist();
        // A null artist or the literal "<unknown>" is shown as the localized unknown-artist
        // string.
        if (artist == null || artist.equals("<unknown>")) {
            artist = context.getResources().getString(R.string.artist_unknown);
        }
        holder.subtitleView.setSelected(true);
        holder.subtitleView.setText(artist);

        return convertView;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // States 0 and 1 (idle and touch scrolling) clear the flag and refresh unless a refresh is
        // pending, catching up on refreshes skipped during a fling; state 2 (fling) sets it.
        switch (scrollState) {
            case 0:
            case 1:
                scrolling = false;

                if (!notifyPending && MediaApplication.isForeground()) {
                    notifyDataSetChanged();
                }
                break;
            case 2:
                scrolling = true;
                break;
        }
    }




    /**
     * Child views of one row, stored in the row's tag by getView.
     */
    static class ViewHolder {
        TextView titleView;
        TextView subtitleView;
        CheckBox checkBox;
        View spaceView;
        ImageView coverView;
        TextView descView;
        ImageButton overflowButton;
        ImageView dragHandle;
    }

    /**
     * Resolves one row's content URI on its own thread. run retries every 200 ms while six or more
     * registered loaders report done. It then resolves once and posts message 501 with the old and
     * new URIs; any exception posts 500 instead, which triggers a refresh without caching
     * anything.
     */
    protected class CoverArtLoader extends Thread {
        private Context context;
        private Uri coverUri;
        private Uri sourceUri;
        private int position;
        private Handler handler;
        /**
         * Cleared by cancel, or by run itself once it starts resolving; isDone reports its
         * inverse.
         */
        private boolean running = false;

        public CoverArtLoader(Context context, int position, Uri coverUri, Handler handler) {
            this.context = context;
            this.position = position;
            running = true;
            sourceUri = coverUri;
            this.handler = handler;
        }

        public void cancel() {
            this.running = false;
        }

        public boolean isDone() {
            return !running;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    // The count is taken under the shared lock because getView adds and removes
                    // entries on the UI thread.
                    int loadersInProgress = 0;
                    synchronized (CoverArtLoader.class) {
                        for (int i = 0; i < loaders.size(); i++) {
                            if (loaders.get(loaders.keyAt(i), null) != null &&
                                    loaders.get(loaders.keyAt(i)).isDone()) {
                                loadersInProgress++;
                            }
                        }
                    }

                    if (loadersInProgress < 6) {
                        running = false;
                        // Before Android Q, the _data column of the first row gives a file path,
                        // which becomes a file: URI; from Q on, the content URI is used as it is.
                        // A null cursor or an empty result falls back to the default cover
                        // resource.
                        if ((sourceUri == null) || !sourceUri.toString().startsWith("content")) {
                            coverUri = resourceUri(context, R.drawable.bt_music_img_function_default);
                        } else {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                Cursor c = context.getContentResolver().query(sourceUri, null, null, null, null);
                                if (c != null) {
                                    try {
                                        if (c.moveToFirst()) {
                                            coverUri = Uri.parse("file:" + c.getString(c.getColumnIndex("_data")));
                                        } else {
                                            coverUri = resourceUri(context, R.drawable.bt_music_img_function_default);
                                        }
                                    } finally {
                                        // Closing in finally releases the cursor even if reading
                                        // the column throws.
                                        c.close();
                                    }
                                } else {
                                    coverUri = resourceUri(context, R.drawable.bt_music_img_function_default);
                                }
                            } else {
                                coverUri = sourceUri;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = handler.obtainMessage(500);
                    msg.arg1 = position;
                    handler.sendMessage(msg);
                    return;
                }

                try {
                    // After a pass that resolved the URI, running is already false, so this is the
                    // last sleep before the loop ends.
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }//while

            // A result is posted only if a URI was produced; a content URI is accepted as the
            // result only from Android Q on.
            if ((sourceUri != null) && (coverUri != null) &&
                    (!coverUri.toString().startsWith("content") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
                Message message = handler.obtainMessage(501);
                message.arg1 = position;
                Bundle bd = new Bundle();
                bd.putString("old_uri", sourceUri.toString());
                bd.putString("uri", coverUri.toString());
                message.setData(bd);
                handler.sendMessage(message);
            }
        }
    }

    /**
     * One debounced refresh. schedule starts a 200 ms timer whose task marks the entry LOADING,
     * waits in 50 ms steps while a refresh is pending, then sets notifyPending and posts message
     * 500. cancel stops the timer, and a cancelled entry cannot be scheduled again.
     */
    protected class DelayedLoad {

        private Timer timer;
        private int state = STATE_IDLE;

        public DelayedLoad() {
            // Each entry owns its own Timer thread, which cancel stops.
            timer = new Timer();
        }

        public void schedule() {
            if (timer != null) {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // state is written here on the timer thread and read by trimEntries on the
                        // handler's thread.
                        state = STATE_LOADING;
                        // we wait until there are no more notifications...
                        while (notifyPending) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }

                        // Setting the flag before sending keeps other entries waiting until the
                        // handler clears it.
                        notifyPending = true;
                        Message msg = handler.obtainMessage(500);
                        handler.sendMessage(msg);

                    }
                }, 200);
            }
        }

        public void cancel() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        public int getState() {
            return state;
        }
    }
}
