/*
 * Hosts the app's side navigation drawer. It builds the drawer's entries from the connected
 * Bluetooth device's flags, tracks which entry is selected, and reports choices to the host
 * activity through NavigationDrawerCallbacks. The host calls setUp once the view exists, to bind
 * the DrawerLayout and, if asked, an ActionBarDrawerToggle. onCreateView creates the list and
 * adapter and runs rebuildMenu, which refills three lists the adapter shares and then notifies it.
 * Selection state lives in static fields, so every instance shares it and it outlives recreation
 * of the fragment. A sliding panel listener, registered between onStart and onStop, locks the
 * drawer closed while the panel is expanded.
 */
package com.lge.media.lgxboom.navigationdrawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MainActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.bluetooth.controller.BluetoothConstants;
import com.lge.media.lgxboom.search.MusicSearchActivity;
import com.lge.media.lgxboom.widget.MediaDrawerLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Static, so the last confirmed selection survives the fragment being recreated. 101 is the
     * value that resetSelection and resetPosition restore. highlightItem(savedPosition) is also
     * used to undo a refused row click.
     */
    private static int savedPosition = 101;
    /**
     * Holds the most recent position passed to selectPosition, whether fixed or not. onCreate may
     * overwrite it from the saved bundle, and onCreateOptionsMenu reads it to decide whether the
     * search item is visible.
     */
    private static int selectedPosition = 101;
    /**
     * In selection mode, selectDrawerItem and updateSelection set this mode value.
     * loadModeFromService copies it from the connected device's position.
     */
    private static int currentMode = 0;
    private static Fragment.SavedState initialSavedState;
    /**
     * The host activity, cast in onAttach and cleared in onDetach. Each caller checks it for null
     * before use.
     */
    private NavigationDrawerCallbacks callbacks;
    private DrawerAdapter adapter;
    /**
     * Created by setUp only when the drawer is rotatable, and stays null otherwise.
     * onConfigurationChanged and onOptionsItemSelected check for null; syncDrawerState does not.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set by setUp only when the given layout is a MediaDrawerLayout. While it is null, every
     * open, close and lock call here does nothing.
     */
    private MediaDrawerLayout drawerLayout;
    private ImageView logoView;
    private ListView listView;
    /**
     * The drawer's own view, found by the fragment id given to setUp. Every open, close and
     * isDrawerOpen call targets it.
     */
    private View anchorView;
    private boolean hasSavedState;

    /**
     * The flat rows the list shows. The click handler reads items.get(position), so the adapter's
     * row order must match this list. The adapter gets these same list objects, so rebuildMenu
     * clears and refills them in place rather than replacing them.
     */
    ArrayList<NavigationDrawerItem> items = new ArrayList<>();
    /**
     * rootItems holds the source header, and groupedItems holds one list of sources under it. Both
     * are handed to the adapter together with items.
     */
    List<NavigationDrawerItem> rootItems = new ArrayList<>();
    List<List<NavigationDrawerItem>> groupedItems = new ArrayList<>();
    /**
     * Set by setDrawerLocked. While it is true, a collapsed or hidden panel does not unlock the
     * drawer again.
     */
    private boolean drawerLocked = false;

    /**
     * These static getters let other classes read the shared selection state without holding a
     * fragment instance.
     */
    public static int getSavedPosition() {
        return savedPosition;
    }

    public static int getSelectedPosition() {
        return selectedPosition;
    }

    public static int getCurrentMode() {
        return currentMode;
    }

    public NavigationDrawerFragment() {
        setInitialSavedState(initialSavedState);
    }

    /**
     * Assumes the host is an AppCompatActivity. setUp dereferences the result, so the host also
     * needs a support action bar.
     */
    private ActionBar getActionBarCompat() {
        return	((AppCompatActivity)getActivity()).getSupportActionBar();
    }

    /**
     * onDrawerItemSelected receives an item type (the last value passed to NavigationDrawerItem),
     * not a list index. resetSelection sends onDrawerReset.
     */
    public interface NavigationDrawerCallbacks {
        void onDrawerItemSelected(int type);
        void onDrawerReset();
    }

    /**
     * Closes the drawer, then tells the host the chosen type and updates the shared state. Once
     * onDetach has cleared callbacks, nothing beyond closing happens.
     */
    public void selectDrawerItem(int selectPos) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(anchorView);
        }

        if (callbacks != null) {
            // Read before the callback runs, so the branch below uses the value as it was before
            // the host handled the selection.
            boolean ignoreOrientation = LgxBoomBaseActivity.isIgnoreOrientation();
            callbacks.onDrawerItemSelected(selectPos);

            // In selection mode the type becomes both the current mode and the saved position, and
            // every row is unchecked instead of highlighted.
            if (LgxBoomBaseActivity.isSelectionMode()) {
                currentMode = selectPos;
                savedPosition = currentMode;
                if(listView != null) {
                    for (int j = 0; j < items.size(); j++) {
                        listView.setItemChecked(j, false);
                        listView.setSelection(-1);
                    }
                }
            } else {
                // Outside selection mode, state changes only when orientation is ignored. It then
                // falls back to 101, and because no row built by rebuildMenu has type 101,
                // highlightItem clears every check.
                if (ignoreOrientation) {
                    selectedPosition = 101;
                    savedPosition = selectedPosition;
                    highlightItem(selectedPosition);
                }
            }
        }
    }


    /**
     * Binds the fragment to the host's drawer; call it after the fragment's view exists. Any
     * layout other than MediaDrawerLayout leaves drawerLayout null, which turns the drawer methods
     * here into no-ops.
     */
    public void setUp(int fragmentId, DrawerLayout layout, boolean rotatable) {
        anchorView = getActivity().findViewById(fragmentId);
        if (layout instanceof MediaDrawerLayout) {
            drawerLayout = (MediaDrawerLayout) layout;
            ActionBar actionBar = getActionBarCompat();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // Without rotation support the home button is enabled, but no toggle or drawer
            // listener is installed. The toggle-based handling in onOptionsItemSelected and
            // onConfigurationChanged is then skipped.
            if(!rotatable) {
                return;
            }

            // The toggle ties the action bar's home indicator to the drawer and adds menu refresh
            // and accessibility focus to its open and close callbacks.
            drawerToggle = new ActionBarDrawerToggle(
                    getActivity(),
                    drawerLayout,
                    R.string.label_navigation_drawer_open,
                    R.string.label_navigation_drawer_close) {

                @Override
                public void onDrawerOpened(final View view) {
                    super.onDrawerOpened(view);
                    // Drawer events can arrive after the fragment has been removed. Without this
                    // check, getActivity below could be null.
                    if (!isAdded()) {
                        return;
                    }

                    // Sends the focus event 300 ms later on the activity's handler, so the
                    // selected row is announced once the drawer is open. Hosts of other types get
                    // no event.
                    if(getActivity() instanceof LgxBoomBaseActivity) {
                        ((LgxBoomBaseActivity) getActivity()).getHandler().postDelayed(() -> sendSelectedAccessibilityEvent(), 300);
                    }
                    // Rebuilds the options menu so onCreateOptionsMenu can add the open-drawer
                    // menu.
                    getActivity().supportInvalidateOptionsMenu();
                }

                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    if (!isAdded()) {
                        return;
                    }
                    // Rebuilds the options menu so the open-drawer items are dropped, because
                    // onCreateOptionsMenu adds nothing while the drawer is closed.
                    getActivity().supportInvalidateOptionsMenu();
                }


                private void sendSelectedAccessibilityEvent() {
                    // The adapter may not have a selected row view yet; in that case nothing is
                    // sent.
                    if (adapter.getSelectedItemView() != null) {
                        adapter.getSelectedItemView().sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }
            };
            // Posted so that syncState runs after the layout pass, once the drawer's restored open
            // or closed state is known, and the indicator matches it.
            drawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    drawerToggle.syncState();
                }
            });
            // setDrawerListener holds a single listener, so this replaces any listener set before.
            drawerLayout.setDrawerListener(drawerToggle);
        }
    }

    /**
     * Records position as the selected one. A fixed position is a confirmed choice and is passed
     * to the host. Only fixed positions of 50 or more become the saved position and get
     * highlighted. Example: a click on the settings row sends 103, so the host is told,
     * savedPosition becomes 103 and that row is checked. selectPosition(101, false) only sets
     * selectedPosition.
     */
    public void selectPosition(int position, boolean fixed) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(anchorView);
        }
        if (fixed && callbacks != null) {
            callbacks.onDrawerItemSelected(position);
        }

        // Updated even when fixed is false, so later reads, such as onCreateOptionsMenu, see this
        // position even if the host was not notified.
        selectedPosition = position;
        if(fixed && position >= 50) {
            savedPosition = selectedPosition;
            highlightItem(position);
        }
    }

    /**
     * An expanded panel always locks the drawer closed. Otherwise the drawer unlocks, unless
     * setDrawerLocked(true) is in force, in which case the current lock is left as it is. Example:
     * setDrawerLocked(true) locks the drawer closed, and a later panel collapse returns early and
     * keeps it locked.
     */
    public void applyDrawerLockMode(boolean panelExpanded) {
        if (drawerLayout != null) {
            int lockMode;
            if (panelExpanded) {
                lockMode = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
            } else if (drawerLocked) {
                return;
            } else {
                lockMode = DrawerLayout.LOCK_MODE_UNLOCKED;
            }
            drawerLayout.setDrawerLockMode(lockMode);
        }
    }

    /**
     * Returns false until setUp has bound a MediaDrawerLayout.
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(anchorView);
    }

    public void closeDrawer() {
        if(drawerLayout != null) {
            drawerLayout.closeDrawer(anchorView);
        }
    }

    /**
     * Checks and scrolls to the first row whose type equals the argument; if no row has that type,
     * every row is unchecked. Example: with rows [header 100, settings 103], type 103 checks index
     * 1, while type 101 clears both rows.
     */
    public void highlightItem(int type) {
        if(listView != null) {
            int selected = -1;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getType() == type) {
                    selected = i;
                    break;
                }
            }

            if (selected > -1) {
                listView.setItemChecked(selected, true);
                listView.setSelection(selected);
            } else {
                for (int i = 0; i < items.size(); i++) {
                    listView.setItemChecked(i, false);
                    listView.setSelection(-1);
                }
            }
        }
    }

    /**
     * Makes the same state changes selectDrawerItem makes after its callback, but without closing
     * the drawer or notifying the host, and with the orientation flag passed in.
     */
    public void updateSelection(int position, boolean ignoreOrientation) {
        if (LgxBoomBaseActivity.isSelectionMode()) {
            currentMode = position;
            savedPosition = currentMode;

            if(listView != null) {
                for (int j = 0; j < items.size(); j++) {
                    listView.setItemChecked(j, false);
                    listView.setSelection(-1);
                }
            }
        } else {
            if (ignoreOrientation) {
                selectedPosition = 101;
                savedPosition = selectedPosition;
                highlightItem(selectedPosition);
            }
        }
    }

    /**
     * Stores the lock first so that applyDrawerLockMode sees it: true locks the drawer closed, and
     * false unlocks it.
     */
    public void setDrawerLocked(boolean locked) {
        drawerLocked = locked;
        applyDrawerLockMode(locked);
    }

    /**
     * Closes the drawer, tells the host to reset, and returns both positions to 101. Because no
     * built row has that type, this clears the row checks.
     */
    public void resetSelection() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(anchorView);
        }
        if (callbacks != null) {
            callbacks.onDrawerReset();
        }
        selectedPosition = 101;
        savedPosition = selectedPosition;
        highlightItem(101);
    }

    /**
     * Asks the host to show its mode change dialog for this type. Ignored while detached, or when
     * the host is not an LgxBoomBaseActivity.
     */
    public void notifyActivityItem(int type) {
        if(getActivity() != null) {
            if(getActivity() instanceof LgxBoomBaseActivity) {
                LgxBoomBaseActivity a = (LgxBoomBaseActivity)getActivity();
                a.showModeChangeDialog(type);
            }
        }
    }

    /**
     * Enabled asks the drawer layout and its parents not to intercept the current touch stream,
     * and stops the layout from taking focus on touch. Disabled restores interception and lets the
     * layout take focus. Android clears the disallow flag at the next down event, so the request
     * only covers the ongoing gesture.
     */
    public void setTouchEnabled(boolean enabled) {
        if (drawerLayout != null) {
            if(enabled) {
                drawerLayout.requestDisallowInterceptTouchEvent(true);
                drawerLayout.setFocusableInTouchMode(false);
            } else {
                drawerLayout.requestDisallowInterceptTouchEvent(false);
                drawerLayout.setFocusableInTouchMode(true);
            }
        }
    }

    /**
     * Cancels the toast held by the base activity first, so guides replace each other instead of
     * queuing. It then styles a new short toast and shows the one that getToast returns.
     */
    protected void showGuideToast(int resId) {
        if(LgxBoomBaseActivity.getToast() != null) {
            LgxBoomBaseActivity.getToast().cancel();
        }
        LgxBoomBaseActivity.styleToast(Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT), getContext());
        LgxBoomBaseActivity.getToast().show();
    }
    /**
     * Makes the same position reset as resetSelection, but without closing the drawer, notifying
     * the host or touching the list.
     */
    public void resetPosition() {
        selectedPosition = 101;
        savedPosition = selectedPosition;
    }

    /**
     * Leaves currentMode unchanged when no device is connected.
     */
    public void loadModeFromService() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if(service != null && service.getConnectedDevice() != null) {
            currentMode = service.getConnectedDevice().getPosition();
        }
    }

    /**
     * Rebuilds the rows from the connected device. When the device's flag change count exceeds 1,
     * a source header goes into items and rootItems, and the matching sources go into the first
     * grouped list. Feature entries gathered in mediaList follow a second header, and settings
     * (103) always comes last. With no connected device, the rows are just the second header and
     * settings. The adapter is notified at the end.
     */
    public void rebuildMenu() {
        try {
            BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
            // The three lists are cleared together, so rows from the previous device never mix
            // with the new ones.
            rootItems.clear();
            groupedItems.clear();
            items.clear();

            updateLogo();

            List<NavigationDrawerItem> mediaList = new ArrayList<>();

            if (service != null && service.getConnectedDevice() != null) {
                String language = Locale.getDefault().getLanguage();

                // Sources are listed only once the device has reported more than one flag change;
                // otherwise only the feature rows below are built.
                if (service.getConnectedDevice().getFlagChangeCount() > 1) {
                    // Header rows use type 100, no icon, and true for the flag. items and
                    // rootItems each get their own instance.
                    items.add(new NavigationDrawerItem(getString(R.string.navigation_external_input), 0, true, 100));
                    rootItems.add(new NavigationDrawerItem(getString(R.string.navigation_external_input), 0, true, 100));
                    // This is the only group; each source below goes into groupedItems.get(0).
                    groupedItems.add(new ArrayList());

                    // Flag 9 adds type 9 only when the default locale's language is Korean.
                    if (service.getConnectedDevice().isFlagAt(9) &&
                            language.equalsIgnoreCase(Locale.KOREAN.getLanguage())) {
                        groupedItems.get(0).add(new NavigationDrawerItem(
                                getString(R.string.navigation_soundcapsule),
                                R.drawable.bt_img_drawer_feature_soundcapsule, false,
                                9));
                    }

                    // sourceIndexOrder fixes both the order of the sources and their types.
                    // navigationLabels and featureIcons are read at the same index i, so all three
                    // arrays must line up and be at least as long as sourceIndexOrder. Types not
                    // named in a case are skipped.
                    for (int i = 0; i < BluetoothConstants.sourceIndexOrder.length; i++) {
                        switch (BluetoothConstants.sourceIndexOrder[i]) {
                            // Plain sources: a row is present when the device's flag at that type
                            // is set, with its label and icon taken from the tables.
                            case 0:
                            case 2:
                            case 3:
                            case 7:
                            case 11:
                            case 12:
                            case 13:
                            case 15:
                            case 23:
                            case 25:
                                if (service.getConnectedDevice().isFlagAt(BluetoothConstants.sourceIndexOrder[i])) {
                                    groupedItems.get(0).add(new NavigationDrawerItem(getString(
                                            BluetoothConstants.navigationLabels[i]), BluetoothConstants.featureIcons[i],
                                            false, BluetoothConstants.sourceIndexOrder[i]));
                                }
                                break;
                            // Aux numbering spans types 6, 8 and 17. When flag 8 is set and the
                            // device has an aux input, a type-8 row labelled aux1 is added first,
                            // and this row becomes aux2. Otherwise type 6 is aux1 when a flag-17
                            // source exists, or plain aux when it is alone.
                            case 6:
                                if (service.getConnectedDevice().isFlagAt(BluetoothConstants.sourceIndexOrder[i])) {
                                    if(service.getConnectedDevice().isFlagAt(8) &&
                                            service.getConnectedDevice().hasAuxInput()) {
                                        NavigationDrawerItem item = new NavigationDrawerItem(getString(R.string.navigation_portable),
                                                R.drawable.bt_img_drawer_feature_portable, false, 8);
                                        // contains compares against the portable item using
                                        // NavigationDrawerItem.equals, so whether an earlier
                                        // type-8 row counts as present depends on how equals is
                                        // defined.
                                        if(!groupedItems.get(0).contains(item)) {
                                            groupedItems.get(0).add(new NavigationDrawerItem(getString(R.string.navigation_aux1),
                                                    R.drawable.bt_img_drawer_feature_portable, false, 8));
                                        }
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(R.string.navigation_aux2),
                                                BluetoothConstants.featureIcons[i], false, BluetoothConstants.sourceIndexOrder[i]));
                                    } else if(service.getConnectedDevice().isFlagAt(17)) {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(R.string.navigation_aux1),
                                                BluetoothConstants.featureIcons[i], false, BluetoothConstants.sourceIndexOrder[i]));
                                    } else {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(R.string.navigation_aux),
                                                BluetoothConstants.featureIcons[i], false, BluetoothConstants.sourceIndexOrder[i]));
                                    }
                                }
                                break;
                            // USB numbering: type 4 is usb1 when type 5 is also flagged, else
                            // plain usb, and type 5 below mirrors this as usb2. Example: flags 4
                            // and 5 give usb1 and usb2, while flag 5 alone gives usb.
                            case 4:
                                if (service.getConnectedDevice().isFlagAt(BluetoothConstants.sourceIndexOrder[i])) {
                                    if(service.getConnectedDevice().isFlagAt(5)) {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(R.string.navigation_usb1),
                                                BluetoothConstants.featureIcons[i], false, BluetoothConstants.sourceIndexOrder[i]));
                                    } else {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(R.string.navigation_usb),
                                                BluetoothConstants.featureIcons[i], false, BluetoothConstants.sourceIndexOrder[i]));
                                    }
                                }
                                break;
                            case 5:
                                if (service.getConnectedDevice().isFlagAt(BluetoothConstants.sourceIndexOrder[i])) {
                                    if(service.getConnectedDevice().isFlagAt(4)) {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(R.string.navigation_usb2),
                                                BluetoothConstants.featureIcons[i], false, BluetoothConstants.sourceIndexOrder[i]));
                                    } else {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(R.string.navigation_usb),
                                                BluetoothConstants.featureIcons[i], false, BluetoothConstants.sourceIndexOrder[i]));
                                    }
                                }
                                break;
                            // Type 8 is added once, subject to the same contains check. It becomes
                            // aux1 next to flag 6 or 17 when the device has an aux input, plain
                            // aux with an aux input alone, and the portable item without one.
                            case 8:
                                if (service.getConnectedDevice().isFlagAt(BluetoothConstants.sourceIndexOrder[i])) {
                                    NavigationDrawerItem item = new NavigationDrawerItem(getString(R.string.navigation_portable),
                                            R.drawable.bt_img_drawer_feature_portable, false, 8);
                                    if(!groupedItems.get(0).contains(item)) {
                                        if(service.getConnectedDevice().hasAuxInput()) {
                                            if(service.getConnectedDevice().isFlagAt(6)
                                                    || service.getConnectedDevice().isFlagAt(17)) {
                                                groupedItems.get(0).add(new NavigationDrawerItem(getString(R.string.navigation_aux1),
                                                        R.drawable.bt_img_drawer_feature_portable, false, 8));
                                            } else {
                                                groupedItems.get(0).add(new NavigationDrawerItem(getString(R.string.navigation_aux),
                                                        R.drawable.bt_img_drawer_feature_portable, false, 8));
                                            }
                                        } else {
                                            groupedItems.get(0).add(item);
                                        }
                                    }
                                }
                                break;
                            // With flag 8 and an aux input, type 8 becomes aux1, and this source
                            // becomes aux3 when flag 6 is set, else aux2. Without flag 8 and an
                            // aux input, it is aux2 next to flag 6, or plain aux.
                            case 17:
                                if (service.getConnectedDevice().isFlagAt(BluetoothConstants.sourceIndexOrder[i])) {
                                    if(service.getConnectedDevice().isFlagAt(8) &&
                                            service.getConnectedDevice().hasAuxInput()) {
                                        NavigationDrawerItem item = new NavigationDrawerItem(getString(R.string.navigation_portable),
                                                R.drawable.bt_img_drawer_feature_portable, false, 8);
                                        if(!groupedItems.get(0).contains(item)) {
                                            groupedItems.get(0).add(new NavigationDrawerItem(getString(R.string.navigation_aux1),
                                                    R.drawable.bt_img_drawer_feature_portable, false, 8));
                                        }
                                        if(service.getConnectedDevice().isFlagAt(6)) {
                                            groupedItems.get(0).add(new NavigationDrawerItem(getString(R.string.navigation_aux3),
                                                    BluetoothConstants.featureIcons[i], false, BluetoothConstants.sourceIndexOrder[i]));
                                        } else {
                                            groupedItems.get(0).add(new NavigationDrawerItem(getString(R.string.navigation_aux2),
                                                    BluetoothConstants.featureIcons[i], false, BluetoothConstants.sourceIndexOrder[i]));
                                        }
                                    } else if(service.getConnectedDevice().isFlagAt(6)) {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(R.string.navigation_aux2),
                                                BluetoothConstants.featureIcons[i], false, BluetoothConstants.sourceIndexOrder[i]));
                                    } else {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(R.string.navigation_aux),
                                                BluetoothConstants.featureIcons[i], false, BluetoothConstants.sourceIndexOrder[i]));
                                    }
                                }
                                break;
                            // These two types also need the device to report jukebox support.
                            case 16:
                            case 24:
                                if (service.getConnectedDevice().isFlagAt(BluetoothConstants.sourceIndexOrder[i]) &&
                                        service.getConnectedDevice().isJukeboxSupported()) {
                                    groupedItems.get(0).add(new NavigationDrawerItem(getString(
                                            BluetoothConstants.navigationLabels[i]), BluetoothConstants.featureIcons[i],
                                            false, BluetoothConstants.sourceIndexOrder[i]));
                                }
                                break;
                            // HDMI labels come from the type, not from a count. Type 18 is hdmi1,
                            // 19 is hdmi2 and 20 is hdmi3 whenever another of the three is
                            // flagged, and each is plain hdmi when alone. Example: flags 18 and 20
                            // give hdmi1 and hdmi3.
                            case 18:
                                if (service.getConnectedDevice().isFlagAt(BluetoothConstants.sourceIndexOrder[i])) {
                                    if((service.getConnectedDevice().isFlagAt(19) ||
                                            service.getConnectedDevice().isFlagAt(20))) {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(
                                                R.string.navigation_hdmi1), BluetoothConstants.featureIcons[i],
                                                false, BluetoothConstants.sourceIndexOrder[i]));
                                    } else {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(
                                                R.string.navigation_hdmi), BluetoothConstants.featureIcons[i],
                                                false, BluetoothConstants.sourceIndexOrder[i]));
                                    }
                                }
                                break;
                            case 19:
                                if (service.getConnectedDevice().isFlagAt(BluetoothConstants.sourceIndexOrder[i])) {
                                    if((service.getConnectedDevice().isFlagAt(18) ||
                                            service.getConnectedDevice().isFlagAt(20))) {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(
                                                R.string.navigation_hdmi2), BluetoothConstants.featureIcons[i],
                                                false, BluetoothConstants.sourceIndexOrder[i]));
                                    } else {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(
                                                R.string.navigation_hdmi), BluetoothConstants.featureIcons[i],
                                                false, BluetoothConstants.sourceIndexOrder[i]));
                                    }
                                }
                                break;
                            case 20:
                                if (service.getConnectedDevice().isFlagAt(BluetoothConstants.sourceIndexOrder[i])) {
                                    if((service.getConnectedDevice().isFlagAt(18) ||
                                            service.getConnectedDevice().isFlagAt(19))) {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(
                                                R.string.navigation_hdmi3), BluetoothConstants.featureIcons[i],
                                                false, BluetoothConstants.sourceIndexOrder[i]));
                                    } else {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(
                                                R.string.navigation_hdmi), BluetoothConstants.featureIcons[i],
                                                false, BluetoothConstants.sourceIndexOrder[i]));
                                    }
                                }
                                break;
                            // When slot group flag 30 is set, type 21 is replaced by a single
                            // type-28 row with the HDMI ARC label and the bluetooth icon, added at
                            // most once. Otherwise type 21 is opt1 next to flag 22, or plain opt.
                            case 21:
                                if (service.getConnectedDevice().isFlagAt(BluetoothConstants.sourceIndexOrder[i])) {
                                    if(!service.getConnectedDevice().isSlotGroupFlagSet(30)) {
                                        if(service.getConnectedDevice().isFlagAt(22)) {
                                            groupedItems.get(0).add(new NavigationDrawerItem(getString(
                                                    R.string.navigation_opt1), BluetoothConstants.featureIcons[i],
                                                    false, BluetoothConstants.sourceIndexOrder[i]));
                                        } else {
                                            groupedItems.get(0).add(new NavigationDrawerItem(getString(
                                                    R.string.navigation_opt), BluetoothConstants.featureIcons[i],
                                                    false, BluetoothConstants.sourceIndexOrder[i]));
                                        }
                                    } else {
                                        NavigationDrawerItem item = new NavigationDrawerItem(getString(
                                                R.string.navigation_opt_hdmi_arc),
                                                R.drawable.bt_img_drawer_feature_bluetooth, false, 28);
                                        if(!groupedItems.get(0).contains(item)) {
                                            groupedItems.get(0).add(item);
                                        }
                                    }
                                }
                                break;
                            // Type 22 is opt2 when flag 21 is also set, else plain opt; slot group
                            // flag 30 does not affect it.
                            case 22:
                                if (service.getConnectedDevice().isFlagAt(BluetoothConstants.sourceIndexOrder[i])) {
                                    if(service.getConnectedDevice().isFlagAt(21)) {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(
                                                R.string.navigation_opt2), BluetoothConstants.featureIcons[i],
                                                false, BluetoothConstants.sourceIndexOrder[i]));
                                    } else {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(
                                                R.string.navigation_opt), BluetoothConstants.featureIcons[i],
                                                false, BluetoothConstants.sourceIndexOrder[i]));
                                    }
                                }
                                break;
                            // The DVD support check only picks the label; the type stays 1.
                            case 1:
                                if (service.getConnectedDevice().isFlagAt(BluetoothConstants.sourceIndexOrder[i])) {
                                    if(service.getConnectedDevice().isDvdSupported()) {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(
                                                R.string.navigation_dvd_cd), BluetoothConstants.featureIcons[i],
                                                false, BluetoothConstants.sourceIndexOrder[i]));
                                    } else {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(
                                                R.string.navigation_cd), BluetoothConstants.featureIcons[i],
                                                false, BluetoothConstants.sourceIndexOrder[i]));
                                    }
                                }
                                break;
                            // Model code 32 gets the FM label, and every other model gets the FM
                            // radio label.
                            case 10:
                                if (service.getConnectedDevice().isFlagAt(BluetoothConstants.sourceIndexOrder[i])) {
                                    if (service.getConnectedDevice().getModelCode() == 32) {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(
                                                R.string.navigation_fm), BluetoothConstants.featureIcons[i],
                                                false, BluetoothConstants.sourceIndexOrder[i]));
                                    } else {
                                        groupedItems.get(0).add(new NavigationDrawerItem(getString(
                                                R.string.navigation_fm_radio), BluetoothConstants.featureIcons[i],
                                                false, BluetoothConstants.sourceIndexOrder[i]));
                                    }
                                }
                                break;
                        }
                    }
                }
                // Feature rows go into mediaList in this order: 54, 55, 53, 52, 51, 56. They are
                // later copied into items after the second header.
                if (service.getConnectedDevice().isFlagAt(9) &&
                        language.equalsIgnoreCase(Locale.KOREAN.getLanguage())) {
                    NavigationDrawerItem temp = new NavigationDrawerItem(getString(R.string.navigation_recording),
                            R.drawable.bt_img_drawer_feature_rec, false, 54);
                    if (!mediaList.contains(temp)) {
                        mediaList.add(temp);
                    }
                }

                if (service.getConnectedDevice().isSlotGroupFlagSet(18)) {
                    NavigationDrawerItem temp = new NavigationDrawerItem(getString(R.string.sampler_creator),
                            R.drawable.bt_img_drawer_feature_sampler_creator, false, 55);
                    if (!mediaList.contains(temp)) {
                        mediaList.add(temp);
                    }
                }

                if (service.getConnectedDevice().isSlotGroupFlagSet(17)) {
                    NavigationDrawerItem temp = new NavigationDrawerItem(getString(R.string.navigation_multijukebox),
                            R.drawable.bt_img_drawer_multi_juke_box, false, 53);
                    if (!mediaList.contains(temp)) {
                        mediaList.add(temp);
                    }
                }

                if (service.getConnectedDevice().isDjModeSupported()) {
                    NavigationDrawerItem temp = new NavigationDrawerItem(getString(R.string.navigation_dj_mode),
                            R.drawable.bt_img_drawer_feature_djmode, false, 52);
                    if (!mediaList.contains(temp)) {
                        mediaList.add(temp);
                    }
                }


                // Lighting (51) needs either slot group flag 14 or slot group flag 20.
                if (service.getConnectedDevice().isSlotGroupFlagSet(14) ||
                        service.getConnectedDevice().isSlotGroupFlagSet(20)) {
                    mediaList.add(new NavigationDrawerItem(getString(R.string.navigation_lighting_effect),
                            R.drawable.bt_img_drawer_feature_lighting, false, 51));
                }

                // Karaoke (56) needs slot group flag 5 plus any one of: karaoke support, karaoke
                // ready, or slot group flags 32 to 34.
                if (service.getConnectedDevice().isSlotGroupFlagSet(5) &&
                        (service.getConnectedDevice().isKaraokeSupported() || service.getConnectedDevice().isKaraokeReady()
                                || service.getConnectedDevice().isSlotGroupFlagSet(32)
                                || service.getConnectedDevice().isSlotGroupFlagSet(33)
                                || service.getConnectedDevice().isSlotGroupFlagSet(34))) {
                    mediaList.add(new NavigationDrawerItem(getString(R.string.navigation_karaoke),
                            R.drawable.bt_img_drawer_feature_karaoke, false, 56));
                }
            }

            // The second header, also type 100, is added whether or not a device is connected.
            items.add(new NavigationDrawerItem(getString(R.string.navigation_etc), 0, true, 100));

            if (mediaList.size() > 0) {
                for (NavigationDrawerItem item : mediaList) {
                    items.add(item);
                }
            }

            items.add(new NavigationDrawerItem(getString(R.string.navigation_settings),
                    R.drawable.bt_img_drawer_feature_setting, false, 103));
            // Throws if called before onCreateView creates the adapter. The catch below only
            // prints the error, and the lists stay as far as they were filled.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the alternate logo from slot group flag 50 of a connected device, otherwise the
     * default logo. With no device, it falls back to the boolean lg_xboom_go in the shared_prefs
     * file, which defaults to false. Does nothing before onCreateView sets logoView, or while
     * detached.
     */
    public void updateLogo() {
        if (logoView != null && getActivity() != null) {
            BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
            SharedPreferences sharedPref = getActivity().getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
            if (btService != null && btService.getConnectedDevice() != null) {
                if (btService.getConnectedDevice().isSlotGroupFlagSet(50)) {
                    logoView.setImageResource(R.drawable.bt_img_drawer_logo_xboomgo);
                } else {
                    logoView.setImageResource(R.drawable.bt_img_drawer_logo_xboom);
                }
            } else {
                if (sharedPref.getBoolean("lg_xboom_go", false)) {
                    logoView.setImageResource(R.drawable.bt_img_drawer_logo_xboomgo);
                } else {
                    logoView.setImageResource(R.drawable.bt_img_drawer_logo_xboom);
                }
            }
        }
    }

    /**
     * Replays the open or closed callback on the toggle to match the drawer's real state, which
     * also rebuilds the options menu. It uses the toggle from setUp, so call it only after setUp
     * has run with rotatable set to true.
     */
    public void syncDrawerState() {
        if (isDrawerOpen()) {
            drawerToggle.onDrawerOpened(anchorView);
        } else {
            drawerToggle.onDrawerClosed(anchorView);
        }
    }

    /**
     * Reapplies the static selectedPosition on creation. Only a MainActivity host treats it as
     * fixed, so only there is the host notified and the row saved and highlighted.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        selectPosition(selectedPosition, getActivity() instanceof MainActivity);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast with a clear message when the host does not implement the callbacks.
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Lets the toggle refresh its indicator for the new configuration; skipped when setUp
        // built no toggle.
        if(drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores selectedPosition from the bundle, keeping the static value when the key is
        // absent.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position", selectedPosition);
            hasSavedState = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Adds menu items only while the drawer is open, so the host's own menu stands alone when
        // it is closed. A MainActivity host gets the home menu; other hosts get the global menu,
        // which has a search item.
        if(drawerLayout != null && isDrawerOpen()) {
            if(getActivity() instanceof MainActivity) {
                inflater.inflate(R.menu.ab_home, menu);
            } else {
                inflater.inflate(R.menu.ab_global, menu);

                if(menu != null) {
                    MenuItem item = menu.findItem(R.id.media_search_menu_item);

                    // Search shows only for selected positions 101 and 102 and is hidden for every
                    // other position.
                    switch (selectedPosition) {
                        case 101:
                            if(item != null) {
                                item.setVisible(true);
                            }
                            break;
                        case 102:
                            if(item != null) {
                                item.setVisible(true);
                            }
                            break;
                        default:
                            if(item != null) {
                                item.setVisible(false);
                            }
                            break;
                    }

                    // Selection mode without the home screen hides search, whatever the position.
                    if(LgxBoomBaseActivity.isSelectionMode() && !LgxBoomBaseActivity.isHomeVisible()) {
                        if(item != null) {
                            item.setVisible(false);
                        }
                    }
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        listView = (ListView)layout.findViewById(R.id.listview_navigation_drawer);
        logoView = (ImageView) layout.findViewById(R.id.logo_navigation_drawer);

        // The adapter is built over the same three lists that rebuildMenu refills, so later
        // rebuilds only need notifyDataSetChanged.
        adapter = new DrawerAdapter(getActivity(), items, rootItems, groupedItems, this);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // These guards apply only when a device is connected; without one, every row goes
                // straight to selectPosition.
                BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                if (btService != null && btService.getConnectedDevice() != null) {
                    int type = items.get(position).getType();
                    switch (type) {
                        // DJ mode (52) and karaoke (56) are refused while the device's position is
                        // 21 or 22, the optical types in rebuildMenu, unless the device allows
                        // that feature on optical. Multi jukebox (53) is refused unless the
                        // position is 0. A refusal shows a guide toast, re-highlights
                        // savedPosition so the tapped row does not stay checked, and returns
                        // before selectPosition.
                        case 52:
                            if (btService.getConnectedDevice().getPosition() == 21 ||
                                    btService.getConnectedDevice().getPosition() == 22) {
                                if(!btService.getConnectedDevice().isDjModeAllowedOnOptical()) {
                                    showGuideToast(R.string.optical_function_disable_guide);
                                    highlightItem(savedPosition);
                                    return;
                                }
                            }
                            break;
                        case 56:
                            if (btService.getConnectedDevice().getPosition() == 21 ||
                                    btService.getConnectedDevice().getPosition() == 22) {
                                if(!btService.getConnectedDevice().isKaraokeAllowedOnOptical()) {
                                    showGuideToast(R.string.optical_function_disable_guide);
                                    highlightItem(savedPosition);
                                    return;
                                }
                            }
                            break;
                        case 53:
                            if (btService.getConnectedDevice().getPosition() != 0) {
                                showGuideToast(R.string.mjukebox_function_guide);
                                highlightItem(savedPosition);
                                return;
                            }
                            break;
                    }
                }
                // Row clicks are confirmed choices: the host is notified, and types of 50 or more
                // become saved and highlighted.
                selectPosition(items.get(position).getType(), true);
            }
        });

        // Fills the rows once the adapter exists.
        rebuildMenu();

        // In selection mode the rows stay unchecked, matching selectDrawerItem.
        if(!LgxBoomBaseActivity.isSelectionMode()) {
            highlightItem(selectedPosition);
        }
        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ensures later selections skip the host callbacks once the fragment is detached.
        callbacks = null;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null) {
            // The toggle handles the home button only while the lock mode for edge 3 is unlocked,
            // so a locked drawer does not open from the home button.
            if (drawerLayout.getDrawerLockMode(3) == DrawerLayout.LOCK_MODE_UNLOCKED && drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }

            // Search is started from the activity with request code 7, so the result goes to the
            // activity's onActivityResult, not this fragment's. This is reached only when a toggle
            // exists.
            if (item.getItemId() == R.id.media_search_menu_item) {
                Intent intent = new Intent(getActivity(), MusicSearchActivity.class);
                getActivity().startActivityForResult(intent, 7);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the drawer and the sliding panel from overlapping. Expanding the panel closes the
     * drawer and locks it closed. Collapsing or hiding the panel unlocks the drawer unless
     * setDrawerLocked(true) holds. Other panel states leave the lock alone.
     */
    private SlidingUpPanelLayout.SimplePanelSlideListener panelSlideListener =
            new SlidingUpPanelLayout.SimplePanelSlideListener() {
                @Override
                public void onPanelStateChanged(View panel,
                                                SlidingUpPanelLayout.PanelState previousState,
                                                SlidingUpPanelLayout.PanelState newState) {
                    switch (newState) {
                        case COLLAPSED:
                            if (drawerLayout != null) {
                                applyDrawerLockMode(false);
                            }
                            break;
                        case EXPANDED:
                            if (isDrawerOpen()) {
                                closeDrawer();
                            }
                            if (drawerLayout != null) {
                                applyDrawerLockMode(true);
                            }
                            break;
                        case HIDDEN:
                            if (drawerLayout != null) {
                                applyDrawerLockMode(false);
                            }
                            break;
                    }
                }
    };

    /**
     * Registers the panel listener while the fragment is started, and onStop removes the same
     * instance. The cast assumes the host is an LgxBoomBaseActivity.
     */
    @Override
    public void onStart() {
        super.onStart();

        LgxBoomBaseActivity lgxBoomBaseActivity = (LgxBoomBaseActivity) getActivity();
        if (lgxBoomBaseActivity != null && lgxBoomBaseActivity.getSlidingPanel() != null) {
            lgxBoomBaseActivity.getSlidingPanel().addPanelSlideListener(panelSlideListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removes the listener so a stopped fragment gets no panel events.
        LgxBoomBaseActivity lgxBoomBaseActivity = (LgxBoomBaseActivity) getActivity();
        if (lgxBoomBaseActivity != null && lgxBoomBaseActivity.getSlidingPanel() != null) {
            lgxBoomBaseActivity.getSlidingPanel().removePanelSlideListener(panelSlideListener);
        }

    }
}
