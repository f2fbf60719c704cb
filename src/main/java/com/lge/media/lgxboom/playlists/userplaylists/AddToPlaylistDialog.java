/*
 * Shows the user's playlists so one song or a list of songs can be added to one, and offers a
 * second dialog to name and create a new playlist for them. onCreate fills tracks from the factory
 * arguments and starts a loader that queries user_playlist on a background thread, then swaps the
 * cursor into UserPlaylistAdapter. Both add paths cap a playlist at 500 members and write through
 * UserPlaylistStore on a new thread. They report to the target fragment with onActivityResult,
 * result code 120, and extras saying whether tracks were added and whether the cap cut the list.
 */
package com.lge.media.lgxboom.playlists.userplaylists;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.lge.media.lgxboom.BaseDialogFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playlists.PlaylistDatabase;
import com.lge.media.lgxboom.playlists.userplaylists.members.UserPlaylistMember;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.util.CursorLoader;
import com.lge.media.lgxboom.util.PermissionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as its own loader callback, as the click listener for the create-new row, and as the item
 * listener for the playlist list.
 */
public class AddToPlaylistDialog extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Created in onCreate with no cursor; loader results are swapped in and out of it.
     */
    private UserPlaylistAdapter adapter;

    /**
     * Songs to add, set in onCreate from the factory arguments and read by the worker threads that
     * do the inserts.
     */
    private List<Song> tracks;

    /**
     * Upper bound on members in one playlist: a new playlist takes at most this many tracks, and
     * an existing one takes only the room left below it.
     */
    private static final int MAX_ADD_TO_PLAYLIST_COUNT = 500;

    public static AddToPlaylistDialog newInstanceWithTrack(Song track) {
        AddToPlaylistDialog dialog = new AddToPlaylistDialog();
        Bundle arguments = new Bundle();
        // This key must match the one onCreate reads; there the single track is wrapped into a
        // one-element list.
        arguments.putParcelable("track_key", track);
        dialog.setArguments(arguments);
        return dialog;
    }

    public static AddToPlaylistDialog newInstanceWithTracks(List<Song> tracks) {
        AddToPlaylistDialog dialog = new AddToPlaylistDialog();
        Bundle arguments = new Bundle();
        // Copied into an ArrayList because Bundle stores parcelable lists only as ArrayList.
        arguments.putParcelableArrayList("user_playlist_key", new ArrayList<>(tracks));
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    protected AlertDialog buildDialog() {
        View layout = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_add_to_playlist, null);

        // When the layout inflates, the create-new row opens the naming dialog through onClick and
        // list taps go to onItemClick.
        if (layout != null) {
            View newPlaylist = layout.findViewById(R.id.layout_create_new_playlist);

            newPlaylist.setOnClickListener(this);

            ListView listView = (ListView) layout.findViewById(android.R.id.list);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }

        return createDialog(getString(R.string.add_to_playlist), layout, true, null,
                new DialogOption(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which)));
    }

    // Returns the given prefix followed by the number after the highest existing numbered name
    private String nextPlaylistName(String name) {
        // Example with prefix "X #" and names "X #2", "X #10", "X #9", "X #a": the sort puts "X
        // #10" first, its suffix "10" is numeric, so last is 10 and the result is "X #11".
        long last = 0;

        try {
            PlaylistDatabase databaseHelper = OpenHelperManager.getHelper(getActivity(), PlaylistDatabase.class);

            QueryBuilder<UserPlaylist, Long> queryBuilder = databaseHelper.getUserPlaylistDao().queryBuilder();

            // LIKE with a trailing % matches every name that starts with the prefix, whether or
            // not a number follows it.
            queryBuilder.where().like("name", name + "%");

            List<UserPlaylist> entries = queryBuilder.query();

            if (entries != null && !entries.isEmpty()) {
                // Putting longer names first makes numeric order win over text order: "X #10"
                // comes before "X #9", which plain descending string order would reverse.
                Collections.sort(entries, EntryNameComparator.getInstance());

                for (UserPlaylist entry : entries) {
                    String entryName = entry.name;
                    // The suffix is the text after the last occurrence of the prefix. Names whose
                    // suffix is not numeric are skipped, so the first numeric one after sorting is
                    // the highest.
                    String substring = entryName.substring(entryName.lastIndexOf(name) + name.length());
                    if (AppUtils.isNumeric(substring)) {
                        last = Long.parseLong(substring);
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // With no match, or after a database error, last stays 0 and the result is the prefix
        // followed by 1.
        return name + (last + 1);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderIndex, Bundle args) {
        // The anonymous loader calls queryCursor on its background thread.
        return new CursorLoader(getActivity()) {

            @Override
            public Cursor loadInBackground() {
                return queryCursor();
            }

            @Override
            public Cursor queryCursor() {
                Cursor cursor = null;

                try {
                    PlaylistDatabase databaseHelper = OpenHelperManager
                            .getHelper(getActivity(), PlaylistDatabase.class);

                    QueryBuilder<UserPlaylist, Long> queryBuilder = databaseHelper.getUserPlaylistDao().queryBuilder();

                    // Descending order, so the playlist with the highest order value is listed
                    // first.
                    queryBuilder.orderBy("order", false);

                    PreparedQuery<UserPlaylist> preparedQuery = queryBuilder.prepare();
                    // Compiling the ORMLite query against a read-only connection yields a raw
                    // Android Cursor that the CursorAdapter can bind directly.
                    AndroidCompiledStatement androidCompiledStatement =
                            (AndroidCompiledStatement) preparedQuery.compile(databaseHelper.getConnectionSource()
                                    .getReadOnlyConnection(), StatementBuilder.StatementType.SELECT);

                    cursor = androidCompiledStatement.getCursor();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (cursor != null) {
                    // getCount makes the cursor run its query now, on the loader thread, instead
                    // of later on the UI thread when the adapter first reads it.
                    cursor.getCount();
                }

                // The cursor is null after a SQL error, and the adapter then shows an empty list.
                return cursor;
            }
        };
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor reference so the list stops reading from the cursor the
        // loader is releasing.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // The naming dialog is built on the activity, so it stays up after this fragment dismisses
        // itself at the end of the method.
        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get(), R.style.Dialog_BTApp);

        final AlertDialog dialog = builder.create();

        View layout = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_new_playlist, null);

        final EditText editText = (EditText) layout.findViewById(R.id.new_playlist_name);

        // Every focus change posts a keyboard request.
        editText.setOnFocusChangeListener(
                (v1, hasFocus) -> showKeyboardOnFocus(editText, v1, hasFocus));

        editText.requestFocus();

        // Prefix that nextPlaylistName extends with the next free number.
        final String playlistName = getString(R.string.new_playlist) + " #";

        editText.addTextChangedListener(new TextWatcher() {

            // Enables the OK button only for a non-empty name that no playlist uses yet
            private void validateName(CharSequence name) {
                // Buttons exist only after show(), so these null checks let the setText call below
                // trigger validation before the dialog is shown.
                if (name.length() == 0) {
                    if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                } else {
                    try {
                        PlaylistDatabase databaseHelper = OpenHelperManager
                                .getHelper(getActivity(), PlaylistDatabase.class);

                        QueryBuilder<UserPlaylist, Long> queryBuilder = databaseHelper.getUserPlaylistDao().queryBuilder();

                        // An exact-name match disables OK, so a name already in use cannot be
                        // submitted; a lookup error leaves the button as it was.
                        queryBuilder.where().eq("name", name);

                        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(queryBuilder.queryForFirst() == null);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateName(s);
            }
        });

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                final String name = editText.getText().toString();

                // Nothing is written for an empty name.
                if (name != null && !name.isEmpty()) {

                    if (dialog.getOwnerActivity() instanceof LgxBoomBaseActivity) {
                        ((LgxBoomBaseActivity) dialog.getOwnerActivity()).showLoadingDialog(false);
                    }

                    // The insert runs off the UI thread, and the dialog is dismissed right after
                    // the thread starts, without waiting for it.
                    new Thread() {
                        @Override
                        public void run() {

                            // The busy flag is raised only for the database write and cleared
                            // before the result is sent.
                            LgxBoomBaseActivity.setBusy(true);

                            List<Song> addedTracks;
                            boolean maxLimit = false;

                            // Example: with 650 selected tracks the first 500 are added and
                            // maxLimit is set.
                            if (tracks.size() <= MAX_ADD_TO_PLAYLIST_COUNT) {
                                addedTracks = tracks;
                            } else {
                                maxLimit = true;
                                addedTracks = new ArrayList<Song>(tracks.subList(0, MAX_ADD_TO_PLAYLIST_COUNT));
                            }

                            UserPlaylistStore helper = new UserPlaylistStore(dialog.getContext());

                            // The new playlist's generated id links the added members to it.
                            helper.addMembers(helper.createPlaylist(name), addedTracks);

                            LgxBoomBaseActivity.setBusy(false);

                            // result_add_to_playlist marks a successful add, and
                            // limit_add_to_playlist is added only when tracks were cut by the cap.
                            Intent intentResult = new Intent().putExtra("result_add_to_playlist", true);
                            if (maxLimit) {
                                intentResult.putExtra("limit_add_to_playlist", true);
                            }

                            // Without a target fragment the result is dropped; 120 is the result
                            // code for every outcome of this dialog.
                            if (getTargetFragment() != null) {
                                getTargetFragment()
                                        .onActivityResult(getTargetRequestCode(),
                                                120,
                                                intentResult);
                            }
                        }
                    }.start();

                    dialogInterface.dismiss();
                }
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel reports result_add_to_playlist as false to the target fragment.
                if (getTargetFragment() != null) {
                    getTargetFragment()
                            .onActivityResult(getTargetRequestCode(),
                                    120,
                                    new Intent().putExtra("result_add_to_playlist", false));
                }
                dialog.cancel();
            }
        });

        // Pre-fills the next free numbered name and puts the cursor at its end so the user can
        // edit or accept it.
        editText.setText(nextPlaylistName(playlistName));
        editText.setSelection(editText.length());

        View view = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_common_title, null);

        TextView textView = (TextView) view.findViewById(R.id.txt_title);
        textView.setText(R.string.new_playlist);

        dialog.setCustomTitle(view);
        dialog.setView(layout);
        dialog.show();

        // Dismissing the picker leaves only the naming dialog on screen.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps tracks and adapter across configuration changes.
        setRetainInstance(true);

        Bundle arguments = getArguments();

        // The list key is checked first, so a bundle holding both keys uses the list.
        if (arguments.containsKey("user_playlist_key")) {
            this.tracks = arguments.getParcelableArrayList("user_playlist_key");
        } else if (arguments.containsKey("track_key")) {
            this.tracks = new ArrayList<Song>(1);
            tracks.add((Song) arguments.getParcelable("track_key"));
        }

        this.adapter = new UserPlaylistAdapter(getActivity(), null, null);
        adapter.setShowOverflow(false);

        // Without read storage permission the dialog closes right away and no loader starts.
        if (PermissionUtils.hasReadStoragePermission(getContext())) {
            if (savedInstanceState == null) {
                // First creation starts the loader; after a restore restartLoader queries the
                // playlists again.
                getLoaderManager().initLoader(0, null, this);
            } else {
                getLoaderManager().restartLoader(0, null, this);
            }
        } else {
            dismiss();
        }
    }

    private static void showKeyboard(EditText editText) {

        // Does nothing when the view has no context.
        if (editText != null && editText.getContext() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private static void showKeyboardOnFocus(EditText editText, View v, boolean hasFocus) {
        // Posting defers the request until the view has finished handling the focus change;
        // hasFocus is not checked, so a focus loss also posts it.
        editText.post(new Runnable() {
            @Override
            public void run() {
                showKeyboard(editText);
            }
        });
    }

    /**
     * Counts member rows for the playlist; on a SQL error the count stays 0.
     */
    protected int getTrackCount(long playlistId) {
        PlaylistDatabase databaseHelper = OpenHelperManager.getHelper(activityRef.get(), PlaylistDatabase.class);
        long trackCount = 0;

        try {
            QueryBuilder<UserPlaylistMember, Long> queryBuilder = databaseHelper.getUserPlaylistMemberDao().queryBuilder();

            queryBuilder.where().eq("playlist_id", playlistId);

            trackCount = queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return (int) trackCount;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cursor row is read here on the UI thread, before dismiss() can close or move it.
        final Cursor selected = (Cursor) adapter.getItem(position);

        if (selected != null) {

            final long playlistId = selected.getLong(selected.getColumnIndex("_id"));

            activityRef.get().showLoadingDialog(false);

            new Thread() {
                @Override
                public void run() {

                    // Example: a playlist with 480 members and 30 selected tracks leaves room for
                    // 20, so the first 20 are added and the limit flag is set.
                    int remainingCount = MAX_ADD_TO_PLAYLIST_COUNT - getTrackCount(playlistId);

                    // A playlist already at 500 or more members gets no room at all.
                    if (remainingCount > 0) {

                        LgxBoomBaseActivity.setBusy(true);

                        List<Song> addedTracks;
                        boolean maxLimit = false;

                        if (tracks.size() <= remainingCount) {
                            addedTracks = tracks;
                        } else {
                            maxLimit = true;
                            addedTracks = new ArrayList<Song>(tracks.subList(0, remainingCount));
                        }

                        new UserPlaylistStore(parent.getContext()).addMembers(playlistId, addedTracks);

                        LgxBoomBaseActivity.setBusy(false);

                        Intent intentResult = new Intent().putExtra("result_add_to_playlist", true);
                        if (maxLimit) {
                            intentResult.putExtra("limit_add_to_playlist", true);
                        }

                        if (getTargetFragment() != null) {
                            getTargetFragment()
                                    .onActivityResult(getTargetRequestCode(),
                                            120,
                                            intentResult);
                        }
                    } else {
                        // With no room nothing is written, and the result carries only the limit
                        // flag, without result_add_to_playlist.
                        if (getTargetFragment() != null) {
                            getTargetFragment()
                                    .onActivityResult(getTargetRequestCode(),
                                            120,
                                            new Intent().putExtra("limit_add_to_playlist", true));
                        }
                    }
                }
            }.start();
        }

        // The picker closes whether or not the tapped row yielded a cursor.
        dismiss();
    }

    // Orders longer names first, then names in descending order
    private static final class EntryNameComparator implements Comparator<UserPlaylist> {
        /**
         * The comparator has no state, so one shared instance serves every sort.
         */
        private static final EntryNameComparator INSTANCE = new EntryNameComparator();

        public static EntryNameComparator getInstance() {
            return INSTANCE;
        }

        public int compareEntries(UserPlaylist e1, UserPlaylist e2) {
            if (e1.name.length() < e2.name.length()) {
                return 1;
            } else if (e1.name.length() > e2.name.length()) {
                return -1;
            }

            // Names of equal length compare in reversed string order, for example "X #9" before "X
            // #2".
            return e2.name.compareTo(e1.name);
        }

        @Override
        public int compare(UserPlaylist o1, UserPlaylist o2) {
            return compareEntries(o1, o2);
        }
    }
}
