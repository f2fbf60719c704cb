/*
 * Runs music search from a collapsible SearchView in the action bar. At creation the container
 * gets a SearchEmptyFragment showing a description. When the menu is built, the search item is
 * wired up and, if no SearchFragment exists yet, expanded at once. Both submitted text and clicked
 * suggestions go through showSearchResults, which records the query, builds a fresh SearchFragment
 * for it and toggles the soft keyboard. The searchSubmitted flag then decides two things:
 * collapsing the view either closes the activity, if nothing was searched, or rebuilds the menu,
 * and onPrepareOptionsMenu hides the search item.
 */
package com.lge.media.lgxboom.search;

import android.app.SearchManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.widget.SearchViewStyler;

public class MusicSearchActivity extends LgxBoomBaseActivity {

    private static final String LOG_TAG = MusicSearchActivity.class.getSimpleName();

    /**
     * Null until setupSearchView finds a SearchView. While it is null, collapseSearchView does
     * nothing.
     */
    private MenuItem searchMenuItem;

    /**
     * Once set true it stays true; nothing in this class sets it back.
     */
    private boolean searchSubmitted = false;

    private void showSearchResults(String q) {
        // Must be set before the listeners call collapseActionView, so the collapse handler sees a
        // search happened and does not finish the activity.
        searchSubmitted = true;
        saveRecentQuery2(q);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment searchFragment = getSupportFragmentManager().findFragmentByTag(SearchFragment.FRAGMENT_TAG);
        if (searchFragment != null) {
            trans.remove(searchFragment);
        }
        // Each search builds a new SearchFragment from the query rather than updating an existing
        // one.
        trans.replace(R.id.container, SearchFragment.newInstance(q), SearchFragment.FRAGMENT_TAG).commit();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(1, 0);
    }

    /**
     * The authority and mode must match those the provider passes to setupSuggestions, or queries
     * are written to a store the suggestions never read. A null second argument saves no second
     * line of text.
     */
    private void saveRecentQuery2(String query){
        SearchRecentSuggestions suggestions =
                new SearchRecentSuggestions(this, RecentSearchSuggestionProvider.AUTHORITY, RecentSearchSuggestionProvider.MODE);
        suggestions.saveRecentQuery(query, null);
    }

    /**
     * Everything below runs only when the menu item's action view is a SearchView; otherwise no
     * listeners are set and searchMenuItem stays null.
     */
    public void setupSearchView(Menu menu) {
        SearchManager sm = (SearchManager) getSystemService(SEARCH_SERVICE);
        final MenuItem searchItem = menu.findItem(R.id.media_search_menu_item);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            final EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);
            final ActionBar actionBar = getSupportActionBar();
            searchMenuItem = searchItem;
            // Ties the view to this activity's searchable configuration, which is where its
            // suggestions come from.
            searchView.setSearchableInfo(sm.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.clearFocus();
            SearchViewStyler styler = new SearchViewStyler();
            styler.setHintText(getString(R.string.media_search_text));
            styler.apply(searchView);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning true without acting means typing triggers no live search; only
                    // submission does.
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    showSearchResults(query);
                    actionBar.setTitle(query);
                    searchItem.collapseActionView();
                    return true;
                }
            });
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning false leaves selection highlighting to the SearchView's default
                    // handling.
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    // Suggestion rows keep their text in SUGGEST_COLUMN_TEXT_1. The method returns
                    // true even when the cursor is null, which stops the SearchView from launching
                    // its own search intent.
                    Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                    if (cursor != null) {
                        int index = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
                        String query = cursor.getString(index);
                        showSearchResults(query);
                        searchText.setText(query);
                        actionBar.setTitle(query);
                        searchItem.collapseActionView();
                    }
                    return true;
                }
            });
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    // Collapsing before any search leaves nothing to show, so the activity closes.
                    // After a search, the menu is rebuilt so onPrepareOptionsMenu can hide the
                    // item.
                    if (!searchSubmitted) {
                        finish();
                    } else {
                        supportInvalidateOptionsMenu();
                    }

                    return true;
                }
            });
        }
    }

    @Override
    protected boolean isNavigationEnabled() { return false; }

    /**
     * Erases every saved recent query from the suggestion provider; reached from the
     * clear-suggestions menu item.
     */
    public void clearSearchHistory() {
        new SearchRecentSuggestions(this, RecentSearchSuggestionProvider.AUTHORITY, RecentSearchSuggestionProvider.MODE).clearHistory();
    }

    public void collapseSearchView() {
        if (searchMenuItem != null)
            searchMenuItem.collapseActionView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, since window features cannot be added after content is
        // set.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        super.onCreate(savedInstanceState);
        initLayout(R.layout.activity_media);

        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
        initSlidingPanel();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, SearchEmptyFragment.newInstance(getString(R.string.search_description)))
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If inflateMenu returns false, the menu is left to the parent.
        if (inflateMenu(R.menu.ab_search, menu)) {
            setupSearchView(menu);
            // When no results are shown yet, the search item is expanded through
            // onOptionsItemSelected so the user lands straight in the search field.
            if (getSupportFragmentManager().findFragmentByTag(SearchFragment.FRAGMENT_TAG) == null) {
                onOptionsItemSelected(menu.findItem(R.id.media_search_menu_item));
            }
            updatePanelState();
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.media_search_menu_item:
                item.expandActionView();
                return true;
            case R.id.search_clear_suggestions:
                clearSearchHistory();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu.findItem(R.id.media_search_menu_item) != null){
            // The item is hidden while its view is expanded and after any search. Because
            // searchSubmitted never resets, it stays hidden once a search has run.
            if (menu.findItem(R.id.media_search_menu_item).isActionViewExpanded() || searchSubmitted == true) {
                menu.findItem(R.id.media_search_menu_item).setVisible(false);
            } else {
                menu.findItem(R.id.media_search_menu_item).setVisible(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Static nested class so the framework can recreate it without an outer activity instance; its
     * text comes only from arguments.
     */
    public static class SearchEmptyFragment extends BaseMusicFragment {

        private String message;

        public static SearchEmptyFragment newInstance(String message) {
            SearchEmptyFragment f = new SearchEmptyFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            // Without arguments it falls back to a fixed English prompt.
            this.message = args != null ? args.getString("message") : "Search music";
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the container attaches the returned view itself.
            View v = inflater.inflate(R.layout.fragment_search_empty, container, false);
            ((TextView) v.findViewById(R.id.search_empty_text)).setText(message);
            return v;
        }
    }
}
