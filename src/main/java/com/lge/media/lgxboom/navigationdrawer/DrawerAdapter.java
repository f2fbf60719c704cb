package com.lge.media.lgxboom.navigationdrawer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.lgxboom.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the drawer's list. It shows the fragment's flat item list, so list positions are the
 * positions of that list. Rows of type 100 are section headers; the first one, when the fragment
 * has root items, is the input-source group: its header and, while expanded, its source rows are
 * drawn by NavigationDrawerAdapter, and a tapped source row goes to
 * NavigationDrawerFragment.selectDrawerItem.
 */
public class DrawerAdapter extends BaseAdapter {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_SOURCES = 1;
    private static final int VIEW_TYPE_ITEM = 2;

    private final Activity activity;
    private final LayoutInflater inflater;
    private final ArrayList<NavigationDrawerItem> items;
    private final List<NavigationDrawerItem> rootItems;
    private final List<List<NavigationDrawerItem>> groupedItems;
    private final NavigationDrawerFragment fragment;

    private boolean sourcesExpanded = false;
    private View selectedItemView;

    public DrawerAdapter(Activity activity, ArrayList<NavigationDrawerItem> items,
                         List<NavigationDrawerItem> rootItems,
                         List<List<NavigationDrawerItem>> groupedItems,
                         NavigationDrawerFragment fragment) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.items = items;
        this.rootItems = rootItems;
        this.groupedItems = groupedItems;
        this.fragment = fragment;
    }

    /**
     * The row of the item checked in the list, as last drawn; null when it is not on screen.
     */
    public View getSelectedItemView() {
        return selectedItemView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position).getType() != 100) {
            return VIEW_TYPE_ITEM;
        }
        // rebuildMenu puts the input-source header first, and only when it has a group.
        if (position == 0 && !rootItems.isEmpty() && !groupedItems.isEmpty()) {
            return VIEW_TYPE_SOURCES;
        }
        return VIEW_TYPE_HEADER;
    }

    /** Headers are not list choices; the source rows take their own taps. */
    @Override
    public boolean isEnabled(int position) {
        return items.get(position).getType() != 100;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_SOURCES:
                return getSourcesView(parent);
            case VIEW_TYPE_HEADER: {
                View v = convertView;
                if (v == null) {
                    v = inflater.inflate(R.layout.header_sticky_header_list, parent, false);
                }
                ((TextView) v.findViewById(android.R.id.text1)).setText(items.get(position).getTitle());
                return v;
            }
            default: {
                View v = convertView;
                if (v == null) {
                    v = inflater.inflate(R.layout.item_navigation_drawer_list, parent, false);
                }
                NavigationDrawerItem item = items.get(position);
                ImageView icon = (ImageView) v.findViewById(R.id.navi_item_icon);
                TextView title = (TextView) v.findViewById(R.id.navi_item_title);
                icon.setImageResource(item.getIconResId());
                title.setText(item.getTitle());

                boolean checked = parent instanceof ListView && ((ListView) parent).isItemChecked(position);
                icon.setSelected(checked);
                title.setSelected(checked);
                if (checked) {
                    selectedItemView = v;
                } else if (selectedItemView == v) {
                    selectedItemView = null;
                }
                return v;
            }
        }
    }

    /**
     * The input-source group, built fresh from the fragment's current lists: the group header,
     * and below it the source rows while the group is expanded. A tap on the header expands or
     * collapses the group.
     */
    private View getSourcesView(ViewGroup parent) {
        final NavigationDrawerAdapter groupAdapter =
                new NavigationDrawerAdapter(activity, rootItems, groupedItems, fragment);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        View header = groupAdapter.getGroupView(0, sourcesExpanded, null, layout);
        header.setOnClickListener(v -> {
            sourcesExpanded = !sourcesExpanded;
            notifyDataSetChanged();
        });
        layout.addView(header);

        if (sourcesExpanded) {
            for (int i = 0; i < groupAdapter.getChildrenCount(0); i++) {
                final int childPosition = i;
                View child = groupAdapter.getChildView(0, i, i == groupAdapter.getChildrenCount(0) - 1, null, layout);
                child.setOnClickListener(v -> {
                    if (groupAdapter.isChildSelectable(0, childPosition)) {
                        fragment.selectDrawerItem(groupedItems.get(0).get(childPosition).getType());
                    }
                });
                layout.addView(child);
            }
        }
        return layout;
    }
}
