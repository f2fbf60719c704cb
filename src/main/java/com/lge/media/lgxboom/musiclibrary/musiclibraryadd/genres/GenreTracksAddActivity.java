/*
 * Builds the screen for picking tracks from one genre and places a GenreTracksFragment for it into
 * R.id.container. On a first start it builds a Folder from the intent extras (id, name, image and
 * song count) and reads an optional list of member ids. After recreation it reads both values back
 * from the saved state. onSaveInstanceState writes the same two keys that the recreation branch
 * reads.
 */
package com.lge.media.lgxboom.musiclibrary.musiclibraryadd.genres;

import android.net.Uri;
import android.os.Bundle;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Folder;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.MusicLibraryAddActivity2;

import java.util.ArrayList;

public class GenreTracksAddActivity extends MusicLibraryAddActivity2 {

    private Folder genre;
    private ArrayList<String> genreMembers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b;

        // Only a fresh start reads the intent; after recreation the saved bundle is the source, so
        // the intent extras are not read again.
        if (savedInstanceState == null) {
            b = getIntent().getExtras();
            if (b != null) {

                genre = new Folder(b.getLong("key_id"),
                        b.getString("key_name"),
                        (Uri) b.getParcelable("genre_image"),
                        b.getInt("genre_number_of_songs"));

                // The member list is optional; without it genreMembers stays null, and the
                // fragment then queries the genre's member table itself.
                if (b.containsKey("genre_members")) {
                    genreMembers = b.getStringArrayList("genre_members");
                }
            }
        } else {
            b = savedInstanceState;
            genre = b.getParcelable("genre_key");
            genreMembers = b.getStringArrayList("genre_members");
        }

        // When the intent carried no extras, genre stays null and no fragment is added, which
        // leaves the container empty.
        if (genre != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, GenreTracksFragment.newInstance(genre, genreMembers))
                    .commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys must match the ones read in the restore branch of onCreate.
        savedInstanceState.putParcelable("genre_key", genre);
        savedInstanceState.putStringArrayList("genre_members", genreMembers);

        super.onSaveInstanceState(savedInstanceState);
    }
}
