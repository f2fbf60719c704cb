/*
 * Backs a two-level navigation drawer list. The constructor copies each group's title and each
 * child's icon and title into arrays indexed by group and child position, and the count, item and
 * view callbacks read those arrays. Child rows also look up each item's type in the child lists
 * kept from the constructor. Every view and selectability callback reads the Bluetooth service and
 * connected device again, so row state follows the device each time the list redraws. With no
 * service or no device, every child is selectable and rows show only their text and icons.
 */
package com.lge.media.lgxboom.navigationdrawer;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.bluetooth.controller.BluetoothConstants;
import com.lge.media.lgxboom.util.AppUtils;

import java.util.List;

public class NavigationDrawerAdapter extends BaseExpandableListAdapter {
    private List<NavigationDrawerItem> items;
    /**
     * Kept so child rows can read each item's type, which the arrays below do not hold.
     */
    private List<List<NavigationDrawerItem>> childItems;
    private final Context context;
    private final LayoutInflater inflater;
    private final String[] groupTitles;
    /**
     * Each inner array is sized from that group's child list at construction, so counts and labels
     * stay fixed even though childItems keeps the caller's lists.
     */
    private final int[][] childIconResIds;
    private final String[][] childTitles;
    
    private NavigationDrawerFragment fragment;

    public NavigationDrawerAdapter(Context context, List<NavigationDrawerItem> groupItems,
                                   List<List<NavigationDrawerItem>> childrenItems, NavigationDrawerFragment _fragment) {
        this.context = context;
        this.fragment = _fragment;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = groupItems;
        childItems = childrenItems;

        // childrenItems must have at least as many entries as groupItems, because
        // childrenItems.get(i) is read for every group index and a shorter list throws
        // IndexOutOfBoundsException.
        groupTitles = new String[groupItems.size()];
        childIconResIds = new int[groupItems.size()][];
        childTitles = new String[groupItems.size()][];
        
        for (int i = 0; i < groupItems.size(); i++) {
            groupTitles[i] = groupItems.get(i).getTitle();
            childIconResIds[i] = new int[childrenItems.get(i).size()];
            childTitles[i] = new String[childrenItems.get(i).size()];
            for(int j = 0; j < childrenItems.get(i).size(); j++) {
                childIconResIds[i][j] = childrenItems.get(i).get(j).getIconResId();
                childTitles[i][j] = childrenItems.get(i).get(j).getTitle();
            }
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the child's title string, not its NavigationDrawerItem.
        return childTitles[groupPosition][childPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain child positions, so they repeat across groups; hasStableIds returns false,
        // which is consistent with this.
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Starts true, and each later check can only clear it, so one matching rule is enough to
        // block the row.
        boolean isSelectable = true;

        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service == null || service.getConnectedDevice() == null) {
            return isSelectable;
        }

        // The sound flag with a paired name, plus slot flag 13 or 42, blocks every child whatever
        // its type.
        if(service.getConnectedDevice().isSoundFlag() && service.getConnectedDevice().getPairedName() != null) {
            if (service.getConnectedDevice().isSlotGroupFlagSet(13) || service.getConnectedDevice().isSlotGroupFlagSet(42)) {

                isSelectable = false;                   
            }           
        }

        // A locked device makes every child unselectable.
        if (service.getConnectedDevice().isLocked() || service.getConnectedDevice().isLocked()) {

            isSelectable = false;
        }

        if (service.getConnectedDevice().isLocked()) {

            isSelectable = false;
        }
        
        if (service.getConnectedDevice().isLocked()) {
            if (childItems.get(groupPosition).get(childPosition).getType() == 5 ||
                    childItems.get(groupPosition).get(childPosition).getType() == 21 ||
                    childItems.get(groupPosition).get(childPosition).getType() == 22) {
                isSelectable = false;
            }
        }
        
        return isSelectable;
    }
    
    /**
     * Renders one child row. With no service or device info only the icon and title are set on
     * the recycled view.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        View v = view;

        // Recycled rows come back with another row's look, so each branch below resets enabled
        // state, alpha, selection, typeface and content description.
        if (v == null) {
            v = inflater.inflate(R.layout.item_navigation_drawer_list, parent, false);
        }

        ImageView iconImg = (ImageView) v.findViewById(R.id.navi_item_icon);
        TextView titleText = (TextView) v.findViewById(R.id.navi_item_title);

        iconImg.setImageResource(childIconResIds[groupPosition][childPosition]);
        titleText.setText(childTitles[groupPosition][childPosition]);

        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service == null || service.getConnectedDevice() == null) {
            return v;
        }

        // Index of the current function in the source order table, or -1 if not listed
        int feature = -1;
        // The first match wins: if the codec type equals sourceIndexOrder[2], feature is 2 and the
        // loop stops.
        for (int i = 0; i < BluetoothConstants.sourceIndexOrder.length; i++) {
            if (service.getConnectedDevice().getCodecType() == BluetoothConstants.sourceIndexOrder[i]) {
                feature = i;
                break;
            }
        }

        // When the current function is not in sourceIndexOrder, no row is highlighted and rows
        // are greyed out only when they are not selectable.
        if (feature != -1) {
            // The row is highlighted when its type equals the current source value, or when slot
            // flag 30 is set, the row is type 28 and the current source is in excludedSources.
            // Example: codec type 4 with a type 4 row gives a bold, selected row.
            if ((BluetoothConstants.sourceIndexOrder[feature] == childItems.get(groupPosition).get(childPosition).getType())
                    || (service.getConnectedDevice().isSlotGroupFlagSet(30)
                            && childItems.get(groupPosition).get(childPosition).getType() == 28
                            && BluetoothConstants.excludedSources.contains(BluetoothConstants.sourceIndexOrder[feature]))) {

                iconImg.setEnabled(true);
                titleText.setEnabled(true);
                v.setEnabled(true);
                // View.setAlpha(float) exists only from API 11, so older versions keep the default
                // opacity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    iconImg.setAlpha(1.0f);
                }

                iconImg.setSelected(true);
                titleText.setSelected(true);
                AppUtils.setBoldTypeface(titleText, true);
                // Appends the localised selected label so screen readers announce which row is
                // current.
                titleText.setContentDescription(titleText.getText()+ ", " + context.getString(R.string.label_selected));
            } else if ((service.getConnectedDevice().isSoundFlag() && service.getConnectedDevice().getPairedName() != null
                            && (service.getConnectedDevice().isSlotGroupFlagSet(13) || service.getConnectedDevice().isSlotGroupFlagSet(42)))
                    || service.getConnectedDevice().isLocked() || service.getConnectedDevice().isLocked()
                    || service.getConnectedDevice().isLocked()
                    || (service.getConnectedDevice().isLocked()
                            && (childItems.get(groupPosition).get(childPosition).getType() == 5
                            || childItems.get(groupPosition).get(childPosition).getType() == 21
                            || childItems.get(groupPosition).get(childPosition).getType() == 22))) {
                // These are the blocking rules of isChildSelectable, but they are checked only
                // after the highlight test. The current function's row therefore stays highlighted
                // even when the device is locked, while other blocked rows are greyed to 0.3
                // alpha.
                iconImg.setEnabled(false);
                titleText.setEnabled(false);
                v.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    iconImg.setAlpha(0.3f);
                }

                iconImg.setSelected(false);
                titleText.setSelected(false);
                AppUtils.setBoldTypeface(titleText, false);
                titleText.setContentDescription(null);
            } else if ((service.getConnectedDevice().getCodecType() == 2)
                       && ((childItems.get(groupPosition).get(childPosition).getType() == 4)
                       || (childItems.get(groupPosition).get(childPosition).getType() == 5))) {

                // This is reached only when codec type 2 is listed in sourceIndexOrder, since this
                // whole block needs feature != -1. Rows of type 4 and type 5 then both show as
                // selected.
                iconImg.setEnabled(true);
                titleText.setEnabled(true);
                v.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    iconImg.setAlpha(1.0f);
                }

                iconImg.setSelected(true);
                titleText.setSelected(true);
                AppUtils.setBoldTypeface(titleText, true);
                titleText.setContentDescription(titleText.getText()+ ", " + context.getString(R.string.label_selected));
            } else {
                // Clears any highlight or grey state that a recycled row may still carry.
                iconImg.setEnabled(true);
                titleText.setEnabled(true);
                v.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    iconImg.setAlpha(1.0f);
                }

                iconImg.setSelected(false);
                titleText.setSelected(false);
                AppUtils.setBoldTypeface(titleText, false);
                titleText.setContentDescription(null);
            }
        } else {
            // Calls the same method the list uses for clicks, so a row is shown enabled exactly
            // when it can be selected.
            boolean selectable = isChildSelectable(groupPosition, childPosition);
            iconImg.setEnabled(selectable);
            titleText.setEnabled(selectable);
            v.setEnabled(selectable);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                iconImg.setAlpha(selectable ? 1.0f : 0.3f);
            }

            iconImg.setSelected(false);
            titleText.setSelected(false);
            AppUtils.setBoldTypeface(titleText, false);
            titleText.setContentDescription(null);
        }

        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts come from the arrays copied at construction, not from childItems.
        return childTitles[groupPosition].length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupTitles[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return groupTitles.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            v = inflater.inflate(R.layout.header_expandable_function_list, parent, false);
        }
        // The title is set before the service check, so a header without a device still shows its
        // group name.
        TextView headerTitleText = (TextView) v.findViewById(android.R.id.text1);
        headerTitleText.setText(groupTitles[groupPosition]);

        LinearLayout listLayout = (LinearLayout) v.findViewById(R.id.collapsed_function_list_layout);
        ImageView listIndicator = (ImageView) v.findViewById(R.id.navigation_expandable_list_indicator);

        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        // Without a service or device, the summary area, arrow and content description keep
        // whatever state the recycled view had.
        if (service == null || service.getConnectedDevice() == null) {
            return v;
        }
        
        // When collapsed, the header shows a summary of the current function with a down arrow.
        // When expanded, the summary is set to GONE so it takes no space, and the arrow points up.
        if (!isExpanded) {
            // The spoken description joins the device's Bluetooth name, its frame tag text and the
            // collapsed state. The expanded branch builds the same text with the expanded label.
            v.setContentDescription(context.getString(R.string.label_home_function_btn, service.getConnectedDevice().getBluetoothName())+ ", "
                            + context.getString(R.string.label_home_function_btn_description, service.getConnectedDevice().getFrameTag())
                            + context.getString(R.string.label_list_collapsed));
            listLayout.setVisibility(View.VISIBLE);
            listIndicator.setImageResource(R.drawable.bt_btn_list_arrow_down);

            ImageView iconImg = (ImageView) v.findViewById(R.id.navi_item_icon);
            TextView titleText = (TextView) v.findViewById(R.id.navi_item_title);

            // Index of the current function in the source order table, or -1 if not listed
            int feature = -1;
            for (int i = 0; i < BluetoothConstants.sourceIndexOrder.length; i++) {
                if (service.getConnectedDevice().getCodecType() == BluetoothConstants.sourceIndexOrder[i]) {
                    feature = i;
                    break;
                }
            }

            if (feature != -1) {
                // featureIcons and navigationLabels are indexed by the same position as
                // sourceIndexOrder, so all three tables must stay aligned for icons and default
                // labels to match the source.
                iconImg.setImageResource(BluetoothConstants.featureIcons[feature]);
                iconImg.setSelected(true);
                // Switches on the source value, not its index, and chooses a numbered label when
                // given device flags are set. Example: source 4 shows navigation_usb1 when flag 5
                // is set and navigation_usb otherwise.
                switch (BluetoothConstants.sourceIndexOrder[feature]) {
                case 1:
                    titleText.setText(service.getConnectedDevice().isDvdSupported() ? context.getString(R.string.navigation_dvd_cd)
                            : context.getString(R.string.navigation_cd));
                    break;
                case 4:
                    titleText.setText(service.getConnectedDevice().isFlagAt(5) ? context.getString(R.string.navigation_usb1)
                            : context.getString(R.string.navigation_usb));
                    break;
                case 5:
                    titleText.setText(service.getConnectedDevice().isFlagAt(4) ? context.getString(R.string.navigation_usb2)
                            : context.getString(R.string.navigation_usb));
                    break;
                case 6:
                    // The second aux label needs both flag 8 and an aux input; otherwise flag 17
                    // chooses between the first and the plain aux label.
                    if (service.getConnectedDevice().isFlagAt(8) && service.getConnectedDevice().hasAuxInput()) {
                        titleText.setText(context.getString(R.string.navigation_aux2));
                    } else {
                        titleText.setText(service.getConnectedDevice().isFlagAt(17) ? context.getString(R.string.navigation_aux1)
                                : context.getString(R.string.navigation_aux));
                    }
                    break;
                case 8:
                    // Without an aux input this source is labelled portable. With one, flag 6 or
                    // flag 17 gives the first aux label.
                    if (!service.getConnectedDevice().hasAuxInput()) {
                        titleText.setText(context.getString(R.string.navigation_portable));
                    } else {
                        titleText.setText((service.getConnectedDevice().isFlagAt(6) || service.getConnectedDevice().isFlagAt(17))  ? 
                                                context.getString(R.string.navigation_aux1) :  context.getString(R.string.navigation_aux));
                    }
                    break;
                case 21:
                    if (service.getConnectedDevice().usesLgOptical()) {                     
                        titleText.setText(context.getString(R.string.navigation_lg_opt));
                    } else {
                        if (service.getConnectedDevice().isFlagAt(22)) {
                            titleText.setText(context.getString(R.string.navigation_opt1));
                        } else {
                            titleText.setText(context.getString(R.string.navigation_opt));
                        }
                    }
                    break;
                case 22:
                    if (service.getConnectedDevice().usesLgOptical()) {                     
                        titleText.setText(context.getString(R.string.navigation_lg_opt));
                    } else {
                        if (service.getConnectedDevice().isFlagAt(21)) {
                            titleText.setText(context.getString(R.string.navigation_opt2));
                        } else {
                            titleText.setText(context.getString(R.string.navigation_opt));
                        }
                    }       
                    break;
                case 18:
                    // Each HDMI case uses its numbered label when either of the other two HDMI
                    // flags is set. Example: source 19 with flag 18 set shows navigation_hdmi2,
                    // and with neither flag 18 nor 20 it shows plain navigation_hdmi.
                    if (service.getConnectedDevice().isFlagAt(19) || service.getConnectedDevice().isFlagAt(20)) {
                        titleText.setText(context.getString(R.string.navigation_hdmi1));
                    } else {
                        titleText.setText(context.getString(R.string.navigation_hdmi));
                    }
                    break;
                case 19:
                    if (service.getConnectedDevice().isFlagAt(18) || service.getConnectedDevice().isFlagAt(20)) {
                        titleText.setText(context.getString(R.string.navigation_hdmi2));
                    } else {
                        titleText.setText(context.getString(R.string.navigation_hdmi));
                    }
                    break;
                case 20:
                    if (service.getConnectedDevice().isFlagAt(18) || service.getConnectedDevice().isFlagAt(19)) {
                        titleText.setText(context.getString(R.string.navigation_hdmi3));
                    } else {
                        titleText.setText(context.getString(R.string.navigation_hdmi));
                    }
                    break;
                case 17:
                    // With flag 8 and an aux input, flag 6 moves this source from the second to
                    // the third aux label. Without them, it moves it from the plain to the second
                    // aux label.
                    if (service.getConnectedDevice().isFlagAt(8) && service.getConnectedDevice().hasAuxInput()) {
                        titleText.setText(service.getConnectedDevice().isFlagAt(6) ? context.getString(R.string.navigation_aux3)
                                : context.getString(R.string.navigation_aux2));
                    } else {
                        titleText.setText(service.getConnectedDevice().isFlagAt(6) ? context.getString(R.string.navigation_aux2)
                                : context.getString(R.string.navigation_aux));
                    }
                    break;
                case 10:
                    titleText.setText(service.getConnectedDevice().getModelCode() == 32 ? context.getString(R.string.navigation_fm)
                            : context.getString(R.string.navigation_fm_radio));
                    break;
                default:
                    titleText.setText(BluetoothConstants.navigationLabels[feature]);
                    break;
                }

                titleText.setSelected(true);
                AppUtils.setBoldTypeface(titleText, true);
                
            } else {
                // Codec type 26 reaches this point only because it is not in sourceIndexOrder, so
                // it gets a fixed HDMI icon and label here. Any other unlisted type hides the
                // summary with INVISIBLE, which still keeps its space in the header.
                if (service.getConnectedDevice().getCodecType() == 26) {
                    iconImg.setImageResource(R.drawable.bt_img_drawer_feature_hdmi);
                    iconImg.setSelected(true);
                    titleText.setText(context.getString(R.string.navigation_arc));
                    titleText.setSelected(true);
                    AppUtils.setBoldTypeface(titleText, true);
                } else {
                    listLayout.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            v.setContentDescription(context.getString(R.string.label_home_function_btn, service.getConnectedDevice().getBluetoothName())+ ", "
                            + context.getString(R.string.label_home_function_btn_description, service.getConnectedDevice().getFrameTag())
                            + context.getString(R.string.label_list_expanded));
            listLayout.setVisibility(View.GONE);
            listIndicator.setImageResource(R.drawable.bt_btn_list_arrow_up);
        }

        return v;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so the list is told they do not stay tied to the same item across
        // data changes.
        return false;
    }
}
