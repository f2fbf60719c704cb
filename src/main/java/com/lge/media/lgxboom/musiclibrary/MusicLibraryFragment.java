package com.lge.media.lgxboom.musiclibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.TabFragmentBase;
import com.lge.media.lgxboom.albums.AlbumListFragment;
import com.lge.media.lgxboom.artists.ArtistListFragment;
import com.lge.media.lgxboom.folders.FoldersFragment;
import com.lge.media.lgxboom.genres.GenresFragment;
import com.lge.media.lgxboom.songs.BaseTracksFragment;
import com.lge.media.lgxboom.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab host for the library: albums, artists, songs, genres and folders, opening on albums.
 */
public class MusicLibraryFragment extends TabFragmentBase {
    public static MusicLibraryFragment newInstance() {
        return new MusicLibraryFragment();
    }

    @Override
    protected TabPagerAdapter createAdapter() {
        return new TabPagerAdapter(getChildFragmentManager(), new String[]{
                getString(R.string.tab_albums),
                getString(R.string.tab_artists),
                getString(R.string.tab_songs),
                getString(R.string.tab_genres),
                getString(R.string.tab_folders)}) {
            @Override
            public Fragment getItem(int position) {
                // Positions must match the order of the title array above; any other position
                // yields no fragment.
                switch (position) {
                    case 0:
                        return AlbumListFragment.newInstance();
                    case 1:
                        return ArtistListFragment.newInstance();
                    case 2:
                        return BaseTracksFragment.newInstance();
                    case 3:
                        return GenresFragment.newInstance();
                    case 4:
                        return FoldersFragment.newInstance();
                    default:
                        return null;
                }
            }
        };
    }

    @Override
    protected int onPadsChanged() {
        return 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the landscape screen takes a fixed title here; the portrait screen sets its title
        // through updateActionBarTitle.
        if (getActivity() instanceof MusicLibraryActivityLandscape) {
            ActionBar ab = getActionBarCompat();
            if (ab != null) {
                ab.setTitle(R.string.navigation_my_phone);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((LgxBoomBaseActivity) getActivity()).updateActionBarTitle(102);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissions and grantResults are parallel arrays; an empty result (a cancelled request)
        // does nothing.
        for (int i = 0; i < grantResults.length; i++) {
            switch (permissions[i]) {
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED
                            && activityRef != null && activityRef.get() != null) {
                        // Once storage reading is granted, a local broadcast asks the lists to
                        // reload all media.
                        LocalBroadcastManager.getInstance(activityRef.get()).sendBroadcast(
                                new Intent("action_update_all")
                        );
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (activityRef != null && activityRef.get() != null) {
            // With permission already held, a reload is sent only when
            // PermissionUtils.permissionsEnabled is set.
            if (PermissionUtils.hasReadStoragePermission(activityRef.get())) { //sdcard permissions
                if (PermissionUtils.permissionsEnabled) {
                    LocalBroadcastManager.getInstance(activityRef.get()).sendBroadcast(
                            new Intent("action_update_all")
                    );
                }
            } else if (!PermissionUtils.storageGranted) {
                List<String> permissionRequestList = new ArrayList<>();
                boolean externalStoragePermissionCheckDisplayed = prefs
                        .getBoolean("display_check_request_permission_for_external_storage", false);
                // The system dialog is shown the first time, and later only while Android still
                // offers a rationale; after "don't ask again" it would not appear.
                boolean externalStorageRationale = externalStoragePermissionCheckDisplayed && ActivityCompat.shouldShowRequestPermissionRationale(activityRef.get(), PermissionUtils.requiredPermissions[0]);
                boolean displayExternelStoragePermission = !externalStoragePermissionCheckDisplayed || externalStorageRationale;

                if (displayExternelStoragePermission) {
                    permissionRequestList.add(PermissionUtils.requiredPermissions[0]);
                    permissionRequestList.add(PermissionUtils.requiredPermissions[1]);
                    // Recorded before the request so later starts can tell a first request from a
                    // permanent refusal.
                    prefs.edit().putBoolean("display_check_request_permission_for_external_storage", true).apply();
                }

                if (permissionRequestList.size() > 0) {
                    String[] permissionToRequest = new String[permissionRequestList.size()];
                    requestPermissionsWithFlag(permissionRequestList.toArray(permissionToRequest),
                            5, true);
                } else {
                    // With nothing requestable, the app's own dialog is shown so the user can
                    // grant access in settings.
                    activityRef.get().showPermissionDialog();// for external storage
                }
            }
        }
    }
}
