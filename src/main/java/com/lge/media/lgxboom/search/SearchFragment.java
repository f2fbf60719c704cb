/*
 * Shows results for one query as songs, artists and albums tabs, each built from the query field
 * that onCreate reads from the arguments newInstance writes. onStart checks read-storage
 * permission. If it is held and PermissionUtils.permissionsEnabled is set, an action_update_all
 * intent is handed to f. Otherwise it either requests the storage permissions or shows the
 * activity's permission dialog. A later grant of READ_EXTERNAL_STORAGE hands over the same intent.
 */
package com.lge.media.lgxboom.search;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.TabFragmentBase;
import com.lge.media.lgxboom.search.results.AlbumSearchFragment;
import com.lge.media.lgxboom.search.results.ArtistSearchFragment;
import com.lge.media.lgxboom.search.results.TrackSearchFragment;
import com.lge.media.lgxboom.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends TabFragmentBase {

    /**
     * MusicSearchActivity uses this tag to tell whether results are already showing.
     */
    public static final String FRAGMENT_TAG = "a";

    /**
     * Read when each tab is created, not when the adapter is built.
     */
    String query;

    public static SearchFragment newInstance(String q) {
        SearchFragment f = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("query", q);
        f.setArguments(args);
        return f;
    }

    @Override
    protected TabFragmentBase.TabPagerAdapter createAdapter() {
        // The title order must match the position switch below: 0 songs, 1 artists, 2 albums.
        final String[] titles = new String[]{getString(R.string.search_result_songs),
                getString(R.string.search_result_artists), getString(R.string.search_result_albums)};
        return new TabPagerAdapter(getChildFragmentManager(), titles) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return TrackSearchFragment.newInstance(query);
                    case 1:
                        return ArtistSearchFragment.newInstance(query);
                    case 2:
                        return AlbumSearchFragment.newInstance(query);
                    default:
                        return null;
                }
            }
        };
    }

    @Override
    protected int onPadsChanged() { return 0; }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        query = args.getString("query");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Pairs permissions[i] with grantResults[i] and acts only on READ_EXTERNAL_STORAGE. An
        // empty result array, as when the request is cancelled, does nothing, and the intent is
        // sent only if the activity is still reachable.
        for (int i = 0; i < grantResults.length; i++) {
            switch (permissions[i]) {
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED && activityRef != null && activityRef.get() != null) {
                        LocalBroadcastManager.getInstance(activityRef.get()).sendBroadcast(new Intent("action_update_all"));
                    }
                    break;
            }
        }
    }

    @Override public void onStart() {
        super.onStart();
        // The activity is held weakly and may already be gone, in which case nothing happens.
        if (activityRef != null && activityRef.get() != null) {
            if (PermissionUtils.hasReadStoragePermission(activityRef.get())) {
                if (PermissionUtils.permissionsEnabled)
                    LocalBroadcastManager.getInstance(activityRef.get()).sendBroadcast(new Intent("action_update_all"));
            } else if (!PermissionUtils.storageGranted) {
                // True only after an earlier request (the pref is set) when the system also offers
                // no rationale. In that case nothing is requested and the app's dialog is shown.
                // On first start the pref is false, so both permissions are requested and the pref
                // is set. After a plain denial the rationale is shown, so the request is made
                // again.
                boolean requestPermission = prefs.getBoolean("display_check_request_permission_for_external_storage", false)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(activityRef.get(), PermissionUtils.requiredPermissions[0]);
                List<String> permissions = new ArrayList<String>();
                if (!requestPermission) {
                    permissions.add(PermissionUtils.requiredPermissions[0]);
                    permissions.add(PermissionUtils.requiredPermissions[1]);
                    // The pref is recorded as soon as the request is made, before its result is
                    // known.
                    prefs.edit().putBoolean("display_check_request_permission_for_external_storage", true).apply();
                }
                if (permissions.size() > 0)
                    requestPermissionsWithFlag(permissions.toArray(new String[permissions.size()]),5, true);
                else
                    activityRef.get().showPermissionDialog();
            }
        }
    }
}
