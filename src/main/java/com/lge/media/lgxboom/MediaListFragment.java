/*
 * A base fragment that fills a list from cursor loaders and connects rows to playback. Loader
 * results are swapped into listAdapter, and a tap sends the whole list to the activity as the
 * playback queue. Each row's button opens a popup of per-song actions. Playback changes and
 * onResume highlight the now-playing row only when the fragment's list matches the service
 * playlist. The playback listener and sound-capsule receiver are tied to start and stop, the
 * update-all receiver to creation and destruction, and a granted storage permission hands an
 * update-all Intent to LocalBroadcastManager.
 */
package com.lge.media.lgxboom;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.playback.PlaybackListener;
import com.lge.media.lgxboom.playback.PlaybackListenerAdapter;
import com.lge.media.lgxboom.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The MediaListFragment
 * <p>
 * </p>
 * Fragment that displays a list of media and manages the loaders providing it
 */
public abstract class MediaListFragment extends BaseMusicFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    /* List position of the item whose popup menu was opened */
    protected int clickedPosition = -1;
    /**
     * The popup menu to inflate. onClick switches it between the two media menus; any other
     * resource a subclass sets is used as is.
     */
    protected int menuResId = R.menu.item_media;
    /**
     * Kept so the sound-capsule receiver can dismiss it.
     */
    protected PopupMenu popupMenu = null;


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor keeps the adapter from reading data the loader is releasing.
        listAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Shows rootView and hides contentView; showContent does the reverse when storage can't be
        // read.
        if (null != rootView && null != contentView) {
            rootView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        }
        listAdapter.swapCursor(data);
        setProgressVisible(false);
    }


    protected abstract Song toMediaItem(Cursor cursor);
    /**
     * Highlights index only if it is in range and the fragment's songs equal the service playlist
     * in size and by Song.listsEqual; otherwise -1 clears the highlight. Example: a 10-song album
     * that was queued from this list highlights row 3 for index 3, but highlights nothing while a
     * different playlist plays.
     */
    protected void updateNowPlaying(int index){
        List<Song> self = getItems();
        List<Song> nowPlaying = BasePlaybackService.getPlaylist();

        if(self == null || nowPlaying ==null || index<0 || index>= self.size() ||
                self.size()!=nowPlaying.size()||!Song.listsEqual(self, nowPlaying)){
            getCursorAdapter().onSelected(-1);
        }else{
            getCursorAdapter().onSelected(index);
        }
        getCursorAdapter().notifyDataSetChanged();
    }

    /**
     * Gets the data for this MediaList
     *
     * @return a List of MediaStore items listed on this fragment
     */
    protected abstract List<Song> getItems();

    /**
     * Walks the adapter's cursor from its first row, converting each with toMediaItem. A null or
     * empty cursor gives an empty list.
     */
    public List<Song> readItemsFromCursor(){
        Cursor c = listAdapter.getCursor();
        List<Song> items = new ArrayList<>(listAdapter.getCount());
        if(c!=null&&c.moveToFirst()){
            do{
                items.add(toMediaItem(c));
            }while(c.moveToNext());
        }
        return items;
    }

    /**
     * Subclasses with several loaders override this; onActivityCreated starts each id with this
     * fragment as its callbacks.
     */
    protected int[] getLoaderIds(){
        return new int[]{ 0 };
    }

    /**
     * Restarts every loader in getLoaderIds() with this fragment as its callbacks.
     */
    protected void startLoaders() {
        for (int loaderId : getLoaderIds()) {
            getLoaderManager().restartLoader(loaderId, null, this);
        }
    }

    public void showContent(){
        if(null!=rootView&&null!=contentView) {
            rootView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /* Starts the loaders if storage can be read, otherwise shows the content view */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (PermissionUtils.hasReadStoragePermission(getContext())) {
            for (int loaderId: getLoaderIds()){
                // A fresh start and a restored state go through different LoaderManager calls.
                if (savedInstanceState == null) {
                    getLoaderManager().initLoader(loaderId, null, this);
                } else {
                    getLoaderManager().restartLoader(loaderId, null, this);
                }
            }
        } else {
            this.showContent();
        }
    }
    protected SelectionListener getCursorAdapter(){
        return listAdapter;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long row) {
        ((LgxBoomBaseActivity) getActivity()).setPlaybackQueue(getItems(), position);
    }
    /* Sets up the popupMenu for options */
    @Override
    public void onClick(View view) {
        // A new popup is built on each click. menuResId is rewritten here and keeps its value for
        // the next click.
        popupMenu = new PopupMenu(getActivity(), view);
        this.popupMenu.setOnMenuItemClickListener(this);
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

        final String deviceLang = Locale.getDefault().getLanguage();
        if (menuResId == R.menu.item_media || menuResId == R.menu.item_media_soundcapsule) {
            // The sound-capsule menu is used only when a connected device passes hasFeature(9),
            // the device language is Korean, and the device reports at least one sound capsule.
            if (btService != null && btService.getConnectedDevice() != null && btService.getConnectedDevice().isSlotGroupFlagSet(9)
                    && deviceLang.equalsIgnoreCase(Locale.KOREAN.getLanguage())
                    && btService.getConnectedDevice().getCacheCount() > 0) {
                menuResId = R.menu.item_media_soundcapsule;
            }
            else {
                menuResId = R.menu.item_media;
            }
        }

        this.popupMenu.getMenuInflater().inflate(menuResId, popupMenu.getMenu());
        // The position comes from the tag set in bindButton; a view without it gives -1, which
        // onMenuItemClick treats as no row.
        Object position = view.getTag(R.id.TAG_MEDIA_LIST_POSITION);
        clickedPosition = position != null ? (Integer) position : -1;
        popupMenu.show();
    }

    /**
     * Hookup menu item actions
     * Actions will be performed on the item at position clickedPosition.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // With a valid row, the adapter's cursor item at that position becomes a Song and the four
        // song actions are handled here. Any other item, or no row, goes to the superclass.
        if (clickedPosition >= 0) {
            Cursor cursor = (Cursor)listAdapter.getItem(clickedPosition);


            Song item = toMediaItem(cursor);
            if (item != null) {
                switch (menuItem.getItemId()) {
                    case R.id.play_next:
                        addTrackToQueue(item);
                        return true;
                    case R.id.add_to_now_playing_list:
                        addTrackToQueueEnd(item);
                        return true;
                    case R.id.add_to_playlist:
                        onPadUnavailable(item);
                        return true;
                    case R.id.send_file_to_speaker:
                        activityRef.get().showFileConfirmDialog(item.getDataPath(), 0);
                        return true;
                    default:
                        break;
                }
            }
        }
        return super.onMenuItemClick(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the highlight and the progress indicator on return, since playback or loaders
        // may have changed while paused.
        int currentIndex = BasePlaybackService.getCurrentIndex();
        updateNowPlaying(currentIndex);
        setProgressVisible(getLoaderManager().hasRunningLoaders());
        if(listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered for the visible lifetime and removed in onStop before the superclass stops.
        BasePlaybackService.addListener(this, playbackListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_soundcapsule_state_changed");
        LocalBroadcastManager.getInstance(activityRef.get()).registerReceiver(soundCapsuleReceiver, filter);
    }

    @Override
    public void onStop() {
        BasePlaybackService.removeListener(this);
        LocalBroadcastManager.getInstance(activityRef.get()).unregisterReceiver(soundCapsuleReceiver);
        super.onStop();
    }

    /**
     * The update touches the adapter, so it is posted to the activity's UI thread; it is skipped
     * when the activity is gone.
     */
    private PlaybackListener playbackListener = new PlaybackListenerAdapter() {
        @Override
        public void onStateChanged(final Song track, final int state, final long position) {
            if (activityRef != null && activityRef.get() != null)
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateNowPlaying(state);
                    }
                });
        }
    };

    /**
     * onClick chose the menu from the sound-capsule state, so an open popup is closed when that
     * state changes.
     */
    private BroadcastReceiver soundCapsuleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("action_soundcapsule_state_changed")) {
                if (popupMenu != null) {
                    popupMenu.dismiss();
                }
            }
        }
    };

    /**
     * Notifies the fragment when all media should be updated.
     */
    private BroadcastReceiver updateAllReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("action_update_all")) {
                onMediaChanged();
            }
        }
    };

    /**
     * No-op hook, run when an update-all broadcast arrives.
     */
    protected void onMediaChanged()
    {
    }

    public MediaListFragment(){ }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on every creation, with the activity's LocalBroadcastManager;
        // onDestroy unregisters it.
        IntentFilter updateAllFilter = new IntentFilter();
        updateAllFilter.addAction("action_update_all");
        LocalBroadcastManager.getInstance(activityRef.get()).registerReceiver(updateAllReceiver, updateAllFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activityRef.get()).unregisterReceiver(updateAllReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Walks permissions and results in parallel; only a granted READ_EXTERNAL_STORAGE produces
        // the update-all Intent, and only while the activity is still present.
        for (int i = 0; i < grantResults.length; i++) {
            String permission = permissions[i];
            switch (permission) {
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (activityRef != null && activityRef.get() != null) {
                            LocalBroadcastManager.getInstance(activityRef.get()).sendBroadcast(new Intent("action_update_all"));
                        }
                    }
                    break;
            }
        }
    }
}
