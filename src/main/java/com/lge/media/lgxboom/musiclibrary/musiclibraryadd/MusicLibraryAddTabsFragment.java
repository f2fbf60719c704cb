/*
 * Hosts five library tabs in a ViewPager with a sliding tab strip and opens on the songs tab. On
 * start it broadcasts "action_update_all" when read-storage permission is held; otherwise it
 * requests the storage permissions or shows the activity's permission dialog. A later grant sends
 * the same broadcast. Selecting a page refreshes every other page's fragment, and also the songs
 * page while the shared dirty flag is set.
 */
package com.lge.media.lgxboom.musiclibrary.musiclibraryadd;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.Refreshable;
import com.lge.media.lgxboom.TabFragmentBase;
import com.lge.media.lgxboom.playlists.userplaylists.UserPlaylistsFragment;
import com.lge.media.lgxboom.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public class MusicLibraryAddTabsFragment extends TabFragmentBase {

	public static  MusicLibraryAddTabsFragment newInstance2() {
		return new  MusicLibraryAddTabsFragment();
	}

	@Override
	protected TabFragmentBase.TabPagerAdapter createAdapter()
	{
		String[] titles = new String[5];
		titles[0] = getString(R.string.tab_albums);
		titles[1] = getString(R.string.tab_artists);
		titles[2] = getString(R.string.tab_songs);
		titles[3] = getString(R.string.tab_genres);
		titles[4] = getString(R.string.tab_folders);
		return new TabsPagerAdapter(this, getChildFragmentManager(), titles);
	}

	/**
	 * Index of the page shown first: 2 is the songs tab, both in the titles here and in the
	 * adapter's order.
	 */
	@Override
	protected int onPadsChanged() {
		return 2;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_media_tabs, container, false);
		tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// The limit equals the page count, so none of the five pages is destroyed when it goes off
		// screen.
		pager.setOffscreenPageLimit(adapter.getCount());
		pager.setCurrentItem(onPadsChanged());
		tabStrip.setViewPager(pager);
		tabStrip.setOnPageChangeListener(pageChangeListener);

		// The strip's first child holds one TextView per tab. Each gets equal weight and 15dp of
		// side padding scaled by density, for example 30 px at density 2.0.
		LinearLayout mTabsLinearLayout = (LinearLayout) tabStrip.getChildAt(0);
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		for (int i = 0; i < mTabsLinearLayout.getChildCount(); i++) {
			TextView mTextView = (TextView) mTabsLinearLayout.getChildAt(i);
			mTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			mTextView.setPadding((int) (15 * dm.density), 0, (int) (15 * dm.density), 0);
		}
		// One flag per page, sized from the adapter (five), all starting false.
		tabChecked = new boolean[adapter.getCount()];
		for(int i=0; i<tabChecked.length; ++i) {
			tabChecked[i] = false;
		}
		// Applies the initial page again, now that the tab strip and its listener are attached.
		pager.setCurrentItem(onPadsChanged());
		return view;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permissions and results are matched by index. Only a granted READ_EXTERNAL_STORAGE sends
		// the update broadcast, and only while the activity reference is still alive.
		for (int i=0; i<grantResults.length; i++) {
			String permission = permissions[i];
			switch (permission) {
				case Manifest.permission.READ_EXTERNAL_STORAGE:
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						if (activityRef != null && activityRef.get() != null)
							LocalBroadcastManager.getInstance(activityRef.get()).sendBroadcast(new Intent("action_update_all"));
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
		// Does nothing once the activity reference is gone. Holding the permission only broadcasts
		// when PermissionUtils.permissionsEnabled is set; lacking it only acts while
		// storageGranted is false.
		if (activityRef != null && activityRef.get() != null) {
			if (PermissionUtils.hasReadStoragePermission(activityRef.get())) {
				if (PermissionUtils.permissionsEnabled) {
					LocalBroadcastManager.getInstance(activityRef.get()).sendBroadcast(new Intent("action_update_all"));
				}
			} else {
				if (!PermissionUtils.storageGranted) {
					// Once asked before, only request again while the rationale may still be shown
					boolean bDialog = false;
					// Without the stored marker of an earlier request, bDialog stays false and the
					// system request goes out.
					if (prefs.getBoolean("display_check_request_permission_for_external_storage", false))
						bDialog = !ActivityCompat.shouldShowRequestPermissionRationale(activityRef.get(), PermissionUtils.requiredPermissions[0]);
					List<String> permList = new ArrayList<>();
					if (!bDialog) {
						permList.add(PermissionUtils.requiredPermissions[0]);
						permList.add(PermissionUtils.requiredPermissions[1]);
						// Records the first request, so later starts take the rationale check
						// above.
						prefs.edit().putBoolean("display_check_request_permission_for_external_storage", true).apply();
					}
					// permList is empty only when bDialog is true, and then the activity's own
					// dialog replaces the system request. Otherwise request code 5 is used.
					if (permList.size() > 0)
						requestPermissionsWithFlag(permList.toArray(new String[permList.size()]), 5, !bDialog);
					else
						activityRef.get().showPermissionDialog();
				}
			}
		}
	}

	/**
	 * On each page change, refreshTabState runs first and then the other pages' fragments are
	 * refreshed.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			refreshTabState();
			for (int i = 0; i < adapter.getCount(); ++i) {
				// While dirty is set, the songs page (index 2) is refreshed even when it is the
				// page just selected. When another page is selected, it is refreshed twice in one
				// pass. The flag is not cleared here.
				if(LgxBoomBaseActivity.readyFlags().dirty && i == 2)
					((Refreshable) adapter.instantiateItem(pager, i)).refresh();
				if (i != position) {
					Fragment fragment = (Fragment) adapter.instantiateItem(pager, i);
					if (fragment instanceof Refreshable) {
						((Refreshable) fragment).refresh();
					} else if (fragment instanceof UserPlaylistsFragment) {
						((UserPlaylistsFragment) fragment).refresh();
					}
				}
			}
		}
	};
}
