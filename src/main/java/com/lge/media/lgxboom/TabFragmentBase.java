/*
 * Base fragment for a tabbed screen: subclasses supply a TabPagerAdapter and the starting tab.
 * onCreateView wires the pager to the sliding tab strip, stretches the tabs evenly and bolds the
 * current one. On each page change the listener refreshes the list fragment of every other tab and
 * unbolds its label, then bolds and announces the selected tab for accessibility. A per-tab flag
 * array, sized to the adapter's title count, decides whether the progress indicator shows for the
 * current tab.
 */
package com.lge.media.lgxboom;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.lge.media.lgxboom.playlists.userplaylists.UserPlaylistsFragment;
import com.lge.media.lgxboom.util.AppUtils;

public abstract class TabFragmentBase extends BaseMusicFragment {

    protected PagerSlidingTabStrip tabStrip;
    protected ViewPager pager;
    protected TabPagerAdapter adapter;
    protected boolean[] tabChecked;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Runs before the loop so the progress indicator matches the flag of the newly
            // selected tab.
            refreshTabState();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Tab labels are read as children of the strip's first child, which this code
                // treats as a LinearLayout holding one TextView per tab.
                LinearLayout tabLayout = (LinearLayout) tabStrip.getChildAt(0);
                TextView curTab = (TextView) tabLayout.getChildAt(i);

                // Pages that are not selected are refreshed, so data changed on another tab shows
                // when the user returns.
                if (i != position) {
                    Fragment fragment = (Fragment) adapter.instantiateItem(pager, i);
                    if (fragment instanceof BaseListFragment) {
                        ((BaseListFragment) fragment).refresh();
                    } else if (fragment instanceof UserPlaylistsFragment) {
                        ((UserPlaylistsFragment) fragment).refresh();
                    }
                    AppUtils.setBoldTypeface(curTab, false);
                } else {
                    // TYPE_VIEW_ACCESSIBILITY_FOCUSED is only available from API 16.
                    if (Build.VERSION.SDK_INT >= 16) {
                        curTab.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                    }
                    AppUtils.setBoldTypeface(curTab, true);
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((LgxBoomBaseActivity) getActivity()).updateActionBarTitle(102);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built only when absent, so it survives recreation of the view.
        if (adapter == null) {
            adapter = createAdapter();
        }
    }

    protected abstract TabPagerAdapter createAdapter();

    protected abstract int onPadsChanged();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_tabs, container, false);

        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        pager = (ViewPager) view.findViewById(R.id.pager);

        pager.setAdapter(adapter);
        // b() returns the title count, so every page is kept alive and the refresh loop in the
        // listener can reach each one.
        pager.setOffscreenPageLimit(adapter.getCount());
        // The subclass's onPadsChanged() picks the tab shown first.
        pager.setCurrentItem(onPadsChanged());
        tabStrip.setViewPager(pager);
        tabStrip.setOnPageChangeListener(pageChangeListener);

        final LinearLayout tabLayout = (LinearLayout) tabStrip.getChildAt(0);
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            final TextView curTab = (TextView) tabLayout.getChildAt(i);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            curTab.setLayoutParams(lp);
            // Converts 10 dp to pixels, e.g. 20 px at density 2.0.
            int tabPadding = (int) (10 * dm.density);
            curTab.setPadding(tabPadding, 0, tabPadding, 0);

            if (pager.getCurrentItem() == i) {
                AppUtils.setBoldTypeface(curTab, true);
            } else {
                AppUtils.setBoldTypeface(curTab, false);
            }
        }

        // Rebuilt with each view, so all checked flags reset to false whenever the view is
        // recreated.
        tabChecked = new boolean[adapter.getCount()];
        for (int i = 0; i < tabChecked.length; i++) {
            tabChecked[i] = false;
        }
        return view;
    }

    public void refreshTabState() {
        // With no flag array yet, meaning before onCreateView, the indicator is hidden.
        setProgressVisible(tabChecked != null ? tabChecked[pager.getCurrentItem()] : false);
    }

    public int getCurrentTab() {
        // -1 means the view has not been created yet.
        return pager != null ? pager.getCurrentItem() : -1;
    }

    public void setTabChecked(int position, boolean value) {
        // Positions out of range, or calls made before onCreateView, are ignored.
        if (tabChecked != null && position >= 0 && position < tabChecked.length) {
            tabChecked[position] = value;
        }
    }

    /**
     * Supplies the tab count and the titles from one array; subclasses still provide the pages.
     */
    public abstract class TabPagerAdapter extends FragmentPagerAdapter {

        private String[] titles;

        public TabPagerAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return this.titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
