/*
 * Keeps recent search queries for the search view's suggestions. MusicSearchActivity writes to and
 * clears this store with the same AUTHORITY and MODE, so those constants must stay in step.
 */
package com.lge.media.lgxboom.search;

import android.content.SearchRecentSuggestionsProvider;

public class RecentSearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.lge.media.lgxboom.search.RecentSearchSuggestionProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;
    public RecentSearchSuggestionProvider () {
        setupSuggestions(AUTHORITY, MODE);
    }

    @Override
    protected void setupSuggestions(String authority, int mode) {
        super.setupSuggestions(authority, mode);
    }
}
