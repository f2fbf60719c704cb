/*
 * Maps each of the five pager positions to a new fragment: albums, artists, the add variant of
 * songs, genres and folders, in the order of the titles built by MusicLibraryAddTabsFragment.
 */
package com.lge.media.lgxboom.musiclibrary.musiclibraryadd;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.lge.media.lgxboom.TabFragmentBase;
import com.lge.media.lgxboom.albums.AlbumListFragment;
import com.lge.media.lgxboom.artists.ArtistListFragment;
import com.lge.media.lgxboom.folders.FoldersFragment;
import com.lge.media.lgxboom.genres.GenresFragment;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.songs.SongsAddFragment;

class TabsPagerAdapter extends TabFragmentBase.TabPagerAdapter {

	TabsPagerAdapter(MusicLibraryAddTabsFragment outer, FragmentManager fm, String[] titles) {
		// Qualified superclass constructor call: the base adapter is an inner class of
		// TabFragmentBase, so it needs the owning fragment as its enclosing instance.
		outer.super(fm, titles);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
			case 0:
				return AlbumListFragment.newInstance();
			case 1:
				return ArtistListFragment.newInstance();
			case 2:
				return SongsAddFragment.newInstance();
			case 3:
				return GenresFragment.newInstance();
			case 4:
				return FoldersFragment.newInstance();
		}
		// Positions outside 0 to 4 yield null.
		return null;
	}
}
