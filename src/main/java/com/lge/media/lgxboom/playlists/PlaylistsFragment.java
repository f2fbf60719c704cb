/*
 * Hosts four playlist tabs (favorites, user playlists, most played, timeline) in a pager supplied
 * by TabFragmentBase and keeps them current through local broadcasts. The starting tab index comes
 * from newInstance arguments or saved state and is handed back through onPadsChanged. A receiver
 * registered in onCreate maps each update action to a fixed pager index and asks that page to
 * reload, so its mapping must match getItem. onStart checks read-storage permission each time the
 * fragment starts, and then requests it, shows a dialog or broadcasts a full refresh.
 */
package com.lge.media.lgxboom.playlists;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.TabFragmentBase;
import com.lge.media.lgxboom.playlists.favorites.FavoritesFragment;
import com.lge.media.lgxboom.playlists.mostplayed.MostPlayedFragment;
import com.lge.media.lgxboom.playlists.timeline.TimelineFragment;
import com.lge.media.lgxboom.playlists.userplaylists.UserPlaylistsFragment;
import com.lge.media.lgxboom.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistsFragment extends TabFragmentBase {

  /**
   * Index of the tab to open with; set only in onCreate, from saved state or arguments, and
   * written back in onSaveInstanceState.
   */
  private int tabPosition = 0;

  /**
   * Stores the index under the same key that onCreate and onSaveInstanceState use, so onCreate can
   * read it when there is no saved state.
   */
  public static PlaylistsFragment newInstance(int tabPosition) {
    PlaylistsFragment f = new PlaylistsFragment();
    Bundle args = new Bundle();
    args.putInt("key_tab_position", tabPosition);
    f.setArguments(args);
    return f;
  }

  @Override
  protected TabPagerAdapter createAdapter() {
    String[] titles = {
            getString(R.string.playlist_favorites),
            getString(R.string.playlist_my_playlists),
            getString(R.string.playlist_most_played),
            getString(R.string.playlist_timeline)
    };
    return new TabPagerAdapter(getChildFragmentManager(), titles) {
      @Override
      public Fragment getItem(int position) {
        // This page order fixes the indices that the update receiver and FavoritesFragment rely
        // on: 0 favorites, 1 user playlists, 2 most played, 3 timeline; any other position yields
        // null.
        switch (position) {
          case 0:
            return FavoritesFragment.newInstance();
          case 1:
            return UserPlaylistsFragment.newInstance();
          case 2:
            return MostPlayedFragment.newInstance();
          case 3:
            return TimelineFragment.newInstance();
        }
        return null;
      }
    };
  }

  @Override
  protected void setActionBarTitle(CharSequence title) {
    ActionBar actionBar = getActionBarCompat();
    if (actionBar != null) {
      // Long titles are shrunk: a 25-character title is drawn at 0.8 size, an 18-character one at
      // 0.9, and one of 15 or fewer characters is set unchanged.
      if (title.length() > 20) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(title);
        RelativeSizeSpan span = new RelativeSizeSpan(0.8f);
        ssb.setSpan(span, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(ssb);
      } else if (title.length() > 15) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(title);
        RelativeSizeSpan span = new RelativeSizeSpan(0.9f);
        ssb.setSpan(span, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(ssb);
      } else {
        actionBar.setTitle(title);
      }
    }
  }

  @Override
  protected int onPadsChanged() {
    return tabPosition;
  }

  public Fragment getCurrentFragment() {
    // instantiateItem returns the page the adapter already holds for the current position, or
    // creates it if there is none.
    return (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem());
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setActionBarTitle(getString(R.string.title_playlists));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Saved state wins over the arguments, so a recreated fragment keeps the index it last saved;
    // without saved state the fragment must have been built through newInstance for the arguments
    // to hold the key.
    if (savedInstanceState != null) {
      tabPosition = savedInstanceState.getInt("key_tab_position");
    } else {
      tabPosition = getArguments().getInt("key_tab_position");
    }
    // The receiver is registered on every creation, pairing with the unregistration in onDestroy.
    IntentFilter filter = new IntentFilter();
    filter.addAction("action_update_favorites");
    filter.addAction("action_update_user_playlists");
    filter.addAction("action_update_most_played");
    filter.addAction("action_update_timeline");
    LocalBroadcastManager.getInstance(activityRef.get()).registerReceiver(updateReceiver, filter);
  }

  @Override
  public void onDestroy() {
    // Unregisters through the same activity's LocalBroadcastManager used in onCreate, so updates
    // stop reaching this fragment's pager once it is destroyed.
    LocalBroadcastManager.getInstance(activityRef.get()).unregisterReceiver(updateReceiver);
    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Results arrive as parallel arrays; only a granted READ_EXTERNAL_STORAGE triggers the full
    // refresh, and the other permissions in the request are ignored.
    for (int i = 0; i < grantResults.length; i++) {
      switch (permissions[i]) {
        case Manifest.permission.READ_EXTERNAL_STORAGE:
          if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
            if (activityRef != null && activityRef.get() != null) {
              LocalBroadcastManager.getInstance(activityRef.get())
                      .sendBroadcast(new Intent("action_update_all"));
            }
          }
          break;
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The tab index is written before super so it is in the bundle that onCreate later reads.
    outState.putInt("key_tab_position", tabPosition);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStart() {
    super.onStart();
    if (activityRef != null && activityRef.get() != null) {
      if (!PermissionUtils.hasReadStoragePermission(activityRef.get())) {
        // When storageGranted is already set, nothing is requested or shown here even though the
        // live check failed.
        if (!PermissionUtils.storageGranted) {
          boolean displayCheck = prefs.getBoolean(
                  "display_check_request_permission_for_external_storage", false);
          // Already asked once and the system will no longer show the rationale
          boolean deniedForever = displayCheck && !ActivityCompat
                  .shouldShowRequestPermissionRationale(activityRef.get(),
                          PermissionUtils.requiredPermissions[0]);
          List<String> permissions = new ArrayList<>();
          // When denied forever the list stays empty and the permission dialog is shown instead;
          // otherwise both required permissions are requested together and the flag is stored, so
          // a later denial can be told apart as permanent.
          if (!deniedForever) {
            permissions.add(PermissionUtils.requiredPermissions[0]);
            permissions.add(PermissionUtils.requiredPermissions[1]);
            prefs.edit().putBoolean("display_check_request_permission_for_external_storage",
                    true).apply();
          }
          if (permissions.size() > 0) {
            requestPermissionsWithFlag(permissions.toArray(new String[permissions.size()]),
                    5, true);
          } else {
            activityRef.get().showPermissionDialog();
          }
        }
      } else if (PermissionUtils.permissionsEnabled) {
        // With permission already held, the full refresh is broadcast only while
        // PermissionUtils.permissionsEnabled is set.
        LocalBroadcastManager.getInstance(activityRef.get()).sendBroadcast(new Intent("action_update_all"));
      }
    }
  }

  /**
   * Each action maps to one fixed pager index, and the cast assumes the page there has the
   * matching type: PlaylistFragment for 0, 2 and 3 (reloaded with refreshItems),
   * UserPlaylistsFragment for 1 (reloaded with refreshCursor).
   */
  private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("action_update_favorites".equals(action)) {
        PlaylistFragment fragment =
                (PlaylistFragment) adapter.instantiateItem(pager, 0);
        fragment.refreshItems();
      } else if ("action_update_user_playlists".equals(action)) {
        UserPlaylistsFragment mUserPlaylistsFragment =
                (UserPlaylistsFragment) adapter.instantiateItem(pager, 1);
        mUserPlaylistsFragment.refreshCursor();
      } else if ("action_update_most_played".equals(action)) {
        PlaylistFragment fragment =
                (PlaylistFragment) adapter.instantiateItem(pager, 2);
        fragment.refreshItems();
      } else if ("action_update_timeline".equals(action)) {
        PlaylistFragment fragment =
                (PlaylistFragment) adapter.instantiateItem(pager, 3);
        fragment.refreshItems();
      }
    }
  };

}
