/*
 * Adapts the multi-jukebox entry list into rows for a list view, taking each row's look from the
 * connected device's jukebox state. getView fetches the service on every call; the row's icon,
 * title style, alpha, clickability and accessibility text then come from membership, the current
 * jukebox index and the busy flag. setLoading switches rows between a normal mode and a check-box
 * mode. The normal mode shows an overflow button and a tappable icon, and the check-box mode shows
 * drag handles instead. Tapping the icon on the row whose address matches the connected device
 * opens a grid popup of emoticons. The pick goes to the host fragment as a 1-based index.
 */
package com.lge.media.lgxboom.device.multijukebox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.ListUpdateListener;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.SelectionListener;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.bluetooth.controller.BluetoothConstants;
import com.lge.media.lgxboom.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class MultiJukeBoxAdapter extends ArrayAdapter<MultiJukeboxInfo> implements AbsListView.OnScrollListener,
        ListUpdateListener, SelectionListener {

    /**
     * Labels indexed by popup grid position in the same order as emoticonIds; the grid reads
     * emoticonLabels[position], so it needs at least as many entries as emoticonIds.
     */
    private static final int[] emoticonLabels = new int[]{
            R.string.label_multi_juke_box_emoticon_1, R.string.label_multi_juke_box_emoticon_2,
            R.string.label_multi_juke_box_emoticon_3, R.string.label_multi_juke_box_emoticon_4,
            R.string.label_multi_juke_box_emoticon_5, R.string.label_multi_juke_box_emoticon_6
    };

    /**
     * Shared by all rows, so only one icon popup exists at a time; opening another dismisses the
     * one showing.
     */
    PopupWindow popupWindow;
    protected int selectedPosition;
    /**
     * Chooses between check-box mode and normal mode in getView; only setLoading changes it.
     */
    protected boolean selectionMode;
    private Context context;
    private BaseMusicFragment host;
    private int normalColor;
    private int highlightColor;
    private LayoutInflater inflater;
    /**
     * BluetoothConstants.emoticonIcons in source order without the default image; backs the popup
     * grid.
     */
    private ArrayList<Integer> emoticonIds;
    /**
     * Turns a grid position into the 1-based value onIconSelected receives: position 0 becomes 1.
     * It acts only when host is a MultiJukeBoxFragment.
     */
    private AdapterView.OnItemClickListener emoticonClickListener;

    public MultiJukeBoxAdapter(Context context, List<MultiJukeboxInfo> items, BaseMusicFragment baseFragment) {
        super(context, R.layout.item_multijukebox, items);

        selectedPosition = -1;
        emoticonIds = new ArrayList<>();
        selectionMode = false;
        emoticonClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long arg3) {
                if (host instanceof MultiJukeBoxFragment) {
                    ((MultiJukeBoxFragment) host).saveIconSelection(position + 1);
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            }
        };

        this.context = context;
        host = baseFragment;
        inflater = LayoutInflater.from(context);

        Resources res = context.getResources();
        highlightColor = res.getColor(R.color.playlist_title_highlight);
        normalColor = res.getColor(R.color.playlist_title_normal);

        for (int item : BluetoothConstants.emoticonIcons) {
            if (item != R.drawable.bt_img_multi_emoticon_default) {
                emoticonIds.add(item);
            }
        }
    }

    /**
     * A row is current when its id, address (ignoring case) and type all equal those of the item
     * at the device's current jukebox index. The result is false when the service, device, row
     * item or current item is missing.
     */
    private boolean isCurrentlySelected(int position) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        MultiJukeboxInfo item = getItem(position);
        boolean result = false;

        if (item != null && service != null && service.getConnectedDevice() != null
                && service.getConnectedDevice().getJukeTrack(service.getConnectedDevice().getJukeIndex()) != null) {

            MultiJukeboxInfo selected = service.getConnectedDevice().getJukeTrack(service.getConnectedDevice().getJukeIndex());

            if (getItem(position).mediaId == selected.mediaId && getItem(position).address
                    .equalsIgnoreCase(selected.address) && getItem(position).duplicateIndex == selected.duplicateIndex) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Membership is tested by address alone, ignoring case, against members 0 through
     * getJukeboxMemberCount()-1. Any exception thrown during the scan is swallowed and yields
     * false.
     */
    private boolean isItemAdded(int position) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

        if (service != null && service.getConnectedDevice() != null) {

            try {

                for (int k = 0; k < service.getConnectedDevice().getJukeEntryCount(); k++) {
                    if (getItem(position) != null && service.getConnectedDevice().getJukeEntry(k) != null
                            && getItem(position).address.equalsIgnoreCase(service.getConnectedDevice().getJukeEntry(k).address)) {
                        return true;
                    }
                }
            } catch (Exception ex) {
            }

        }
        return false;
    }

    @Override
    public void onSelected(int position) {
        selectedPosition = position;
    }

    /**
     * The position tag tells the host, registered as the click listener, which row's overflow was
     * tapped. The button is made non-focusable because focusable children stop a list row from
     * receiving item clicks.
     */
    protected void setupOverflowButton(ImageButton view, int position) {

        view.setVisibility(View.VISIBLE);

        view.setFocusable(false);
        view.setTag(R.id.TAG_MEDIA_LIST_POSITION, position);

        if (host != null) {
            view.setOnClickListener(host);
        }

    }

    /**
     * The current entry gets the highlight colour and bold text; all others get the normal colour
     * and regular weight.
     */
    public void applyTextStyle(TextView view, int position) {
        boolean bold;
        if (isCurrentlySelected(position)) {
            view.setTextColor(highlightColor);
            bold = true;
        } else {
            view.setTextColor(normalColor);
            bold = false;
        }

        AppUtils.setBoldTypeface(view, bold);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case 0: {
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                break;
            }

        }
    }


    /**
     * Copies the flag into selectionMode and redraws every row so each switches layout.
     */
    @Override
    public void setLoading(boolean loading) {
        selectionMode = loading;
        notifyDataSetChanged();
    }

    /**
     * Rows always inflate item_media_list, not the layout passed to super. Every call reads the
     * device state afresh, so notifyDataSetChanged is enough to restyle rows after that state
     * changes.
     */
    @Override
    public View getView(int position, View conpvertView, ViewGroup container) {
        ViewHolder holder;
        View row;

        MultiJukeboxInfo item = getItem(position);
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

        // Below API 21 a recycled row is always reused. From API 21 on, selection mode always
        // inflates a new row, so check-box rows never reuse a normal-mode view.
        if (Build.VERSION.SDK_INT < 21) {
            if (conpvertView != null) {
                row = conpvertView;
                holder = (ViewHolder) conpvertView.getTag();
            } else {
                row = inflater.inflate(R.layout.item_media_list, container, false);
                holder = new ViewHolder();
            }
        } else if (selectionMode) {
            row = inflater.inflate(R.layout.item_media_list, container, false);
            holder = new ViewHolder();
        } else if (conpvertView != null) {
            row = conpvertView;
            holder = (ViewHolder) conpvertView.getTag();
        } else {
            row = inflater.inflate(R.layout.item_media_list, container, false);
            holder = new ViewHolder();
        }

        // only a freshly inflated row needs its views looked up
        if (row != conpvertView) {
            holder.titleView = (TextView) row.findViewById(R.id.list_item_title);
            holder.subtitleView = (TextView) row.findViewById(R.id.list_item_subtitle);
            holder.checkBox = (CheckBox) row.findViewById(R.id.list_item_check_box);
            holder.leftSpace = row.findViewById(R.id.space_list_normal_left);
            holder.dragHandle = (ImageView) row.findViewById(R.id.list_item_drag_sort_handle);
            holder.overflowButton = (ImageButton) row.findViewById(R.id.list_item_overflow_menu);
            holder.coverArt = (ImageView) row.findViewById(R.id.list_item_cover_art);

            row.setTag(holder);
        }

        holder.titleView.setSelected(true);
        holder.titleView.setText(item.title);

        holder.subtitleView.setSelected(true);
        holder.subtitleView.setText(item.subtitle);

        // The check box is neither focusable nor clickable, so it only reflects item.checked and
        // the row keeps its clicks.
        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setFocusable(false);
            holder.checkBox.setClickable(false);
            holder.checkBox.setChecked(item.selected);
            holder.leftSpace.setVisibility(View.GONE);
            holder.overflowButton.setVisibility(View.GONE);
            holder.dragHandle.setVisibility(View.VISIBLE);
            AppUtils.setVisibilityCompat(holder.coverArt, false);
            holder.coverArt.setOnClickListener(null);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.leftSpace.setVisibility(View.VISIBLE);
            setupOverflowButton(holder.overflowButton, position);
            holder.overflowButton.setContentDescription(context.getString(R.string.label_list_overflow,
                    item.title));
            holder.dragHandle.setVisibility(View.GONE);
            AppUtils.setVisibilityCompat(holder.coverArt, true);
            // The check runs again at tap time. Only the row whose address equals the connected
            // device's address, ignoring case, opens the popup.
            holder.coverArt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

                    if (service != null && service.getConnectedDevice() != null && service.getConnectedDevice().getVirtualAddress()
                            .equalsIgnoreCase(item.address)) {

                        View content;

                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }

                        content = inflater.inflate(R.layout.popup_window_select_icon, null);

                        GridView gridView = (GridView) content.findViewById(R.id.icon_grid_view);

                        gridView.setAdapter(new ArrayAdapter<Integer>(context,
                                R.layout.item_multijukebox_icon_grid, emoticonIds) {
                            @Override
                            public View getView(int position, View recycled, ViewGroup container) {

                                if (recycled == null) {
                                    recycled = inflater.inflate(R.layout.item_multijukebox_icon_grid, null);
                                }

                                String description;

                                ImageView coverArt = (ImageView) recycled.findViewById(R.id.icon);

                                coverArt.setImageResource(getItem(position));

                                // getIconSaveKey is 1-based and 0 or less means nothing chosen.
                                // Example: key 3 marks grid cell 2 as selected and appends ",
                                // selected" to its label.
                                if (((MultiJukeBoxFragment) host).getIconSaveKey() > 0 && position == ((MultiJukeBoxFragment) host).getIconSaveKey() - 1) {
                                    coverArt.setSelected(true);
                                    description = context.getString(emoticonLabels[position]) + ", " + context.getString(R.string.label_selected);
                                } else {
                                    coverArt.setSelected(false);
                                    description = context.getString(emoticonLabels[position]);
                                }

                                coverArt.setContentDescription(description);

                                return recycled;
                            }
                        });

                        gridView.setOnItemClickListener(MultiJukeBoxAdapter.this.emoticonClickListener);

                        // The last argument makes the popup focusable; its width and height come
                        // from dimension resources.
                        popupWindow = new PopupWindow(content, ((int) context
                                .getResources().getDimension(R.dimen.mjukebox_icon_select_gridview_width)),
                                ((int) context.getResources().getDimension(R.dimen.mjukebox_icon_select_gridview_height)), true);

                        // Outside touches combined with a background drawable let a tap outside
                        // the popup dismiss it.
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setBackgroundDrawable(new BitmapDrawable());
                        popupWindow.showAsDropDown(view, 0, 0);
                    }
                }
            });
            holder.coverArt.setContentDescription(this.context.getString(R.string.label_multi_juke_box_emoticon_select));
        }

        if (service != null && service.getConnectedDevice() != null) {
            // The icon, style, alpha, clickability and accessibility text below are set only while
            // a device is connected; otherwise a reused row keeps the values it had before.
            JukeboxEntry jukeboxEntry = service.getConnectedDevice().findJukeEntry(item.address);

            // iconIndex indexes the full emoticonIcons array, including the default image. A
            // missing member or a negative index falls back to the generic default image.
            if (jukeboxEntry != null && jukeboxEntry.iconIndex >= 0) {
                holder.coverArt.setImageResource(BluetoothConstants.emoticonIcons[jukeboxEntry.iconIndex]);
            } else {
                holder.coverArt.setImageResource(R.drawable.bt_music_img_function_default);
            }

            // While the device reports busy, no row is highlighted: all titles use the normal
            // colour and regular font.
            if (service.getConnectedDevice().isJukeboxSending()) {
                holder.titleView.setTextColor(normalColor);
                AppUtils.setTypefaceByName(holder.titleView, context.getString(R.string.font_regular));
            } else {
                applyTextStyle(holder.titleView, position);
            }

            // Rows whose address is not a jukebox member are dimmed.
            AppUtils.setViewEnabledAlpha(holder.titleView, isItemAdded(position));
            AppUtils.setViewEnabledAlpha(holder.subtitleView, isItemAdded(position));
            AppUtils.setViewEnabledAlpha(holder.overflowButton, isItemAdded(position));
            AppUtils.setViewEnabledAlpha(holder.coverArt, isItemAdded(position));

            // a clickable row swallows the list's item click
            row.setClickable(!isItemAdded(position) && !service.getConnectedDevice().isJukeboxSending());

            // Accessibility text adds ", selected" for the current entry and ", disabled" for
            // non-members, and clears the description otherwise or while busy.
            if (!service.getConnectedDevice().isJukeboxSending()) {
                if (isCurrentlySelected(position)) {
                    holder.subtitleView.setContentDescription(((Object) holder.subtitleView.getText()) + ", " + context.getString(R.string.label_selected));
                } else if (!isItemAdded(position)) {
                    holder.subtitleView.setContentDescription(((Object) holder.subtitleView.getText()) + ", " + context.getString(R.string.label_disabled));
                } else {
                    holder.subtitleView.setContentDescription(null);
                }
            } else {
                holder.subtitleView.setContentDescription(null);
            }
        }

        return row;
    }

    /**
     * Caches a row's child views in its tag so a reused row skips the lookups.
     */
    static class ViewHolder {
        TextView titleView;
        TextView subtitleView;
        CheckBox checkBox;
        View leftSpace;
        ImageView dragHandle;
        ImageButton overflowButton;
        ImageView coverArt;

        ViewHolder() {
        }
    }
}
