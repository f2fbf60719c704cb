/*
 * Shows a Bluetooth troubleshooting screen that scans for nearby speakers, lists bonded and
 * discovered devices whose names start with one of two fixed prefixes, and connects to the row the
 * user taps. A broadcast receiver registered in onCreate fills the shared devices list: a
 * discovery-started event first reloads the bonded devices, and each found device is then
 * appended. The list adapter renders that list, and updateSearchUi locks or unlocks it from the
 * service's connection state. onStart runs onPadsChanged, which checks Bluetooth, location
 * services and location permission in turn before a scan starts, while service messages arriving
 * in dispatchMessage are acted on and then forwarded.
 */
package com.lge.media.lgxboom.home.connecthelp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.bluetooth.controller.ProductModel;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConnectTroubleshootingFragment extends BaseMusicFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "d";

    /**
     * Built in onCreate and unregistered in onDetach. It is kept as a field so onCreate can
     * unregister an earlier instance before registering again.
     */
    private BroadcastReceiver receiver = null;

    private DeviceListAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so every change is made in place and
     * followed by notifyDataSetChanged. Both the receiver and loadBondedDevices write to it.
     */
    private List<ProductModel> devices = new ArrayList<>();
    private ProgressBar progressBar;
    private Button searchButton;
    private ListView deviceListView;

    /**
     * The tapped device's name and address. When both are non-null, updateSearchUi may lock the
     * list. Message 50 and cancelling the fail dialog clear them.
     */
    private String selectedName = null;
    private String selectedAddress = null;
    private View rootView;
    /**
     * Set on the first measured layout pass, so the description text is resized at most once per
     * fragment instance.
     */
    private boolean textResized = false;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * The last location dialog, kept so showLocationDialog never stacks a second copy while one is
     * showing.
     */
    private AlertDialog dialog;

    public static ConnectTroubleshootingFragment newInstance() {
        return new ConnectTroubleshootingFragment();
    }

    /**
     * Acts on a few message codes, then forwards the message through postMessage. Forwarding also
     * happens when the switch throws a NullPointerException, because that exception is caught
     * before the forwarding call.
     */
    @Override
    public void dispatchMessage(Message msg) {

        try {
            switch (msg.what) {
                case 75: {
                    updateSearchUi();
                    break;
                }
                case 53: {
                    updateSearchUi();
                    break;
                }
                case 51: {
                    // Code 51 restarts discovery before refreshing the UI. The started broadcast
                    // that follows rebuilds the list from the bonded devices.
                    startDiscovery2();
                    updateSearchUi();
                    break;
                }
                case 50: {
                    // Code 50 drops the pending selection, so later updateSearchUi calls leave the
                    // list unlocked.
                    selectedName = null;
                    selectedAddress = null;
                    break;
                }
                case 52: {
                    // Code 52 restarts discovery, re-enables the list and dismisses the activity's
                    // current dialog.
                    startDiscovery2();
                    deviceListView.setEnabled(true);
                    activityRef.get().dismissDialog();
                    break;
                }
                default:
                    break;
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());


    }

    /**
     * The name shown comes from the arguments only when both are non-null. For example, a name
     * with a null address still shows service.getDeviceName(). Retry reconnects, and Cancel
     * restores the last saved device.
     */
    public void showConnectionFailDialog(String deviceName, String deviceAddress) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

        String loadDeviceName = deviceName != null && deviceAddress != null ? deviceName : service.getDeviceName();

        String message = getResources().getString(R.string.connection_fail_dialog_message1, loadDeviceName);
        // The two string resources are joined with a newline into one dialog body.
        message = message + "\n" + getString(R.string.connection_fail_dialog_message2);

        createContentDialog(getString(R.string.connection_fail_dialog_title),
                message,
                new DialogOption(R.string.retry, (dialog, which) -> {
                    retryConnection(service, deviceName, deviceAddress, dialog, which);
                }),
                new DialogOption(R.string.cancel, (dialog, which) -> {
                    useLastDevice(service, dialog, which);
                })).show();
    }

    /**
     * Runs on start and after a permission grant. With Bluetooth on, platforms above API 28 first
     * need location services enabled, then coarse location permission, and only then does scanning
     * start. Each failed check stops any running scan and prompts the user.
     */
    public void onPadsChanged() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        // A null service takes the else branch, the same as Bluetooth being off.
        if (service != null && service.getBluetoothAdapter().isEnabled()){
            if (Build.VERSION.SDK_INT > 28 && !activityRef.get().isGpsEnabled()){
                stopSearchIfEnabled();
                showLocationDialog();
            } else if (PermissionUtils.hasCoarseLocationPermission(activityRef.get())){
                startSearchIfEnabled();
            } else {
                stopSearchIfEnabled();
                requestLocationPermission();
            }



        }else {
            // The activity's pending flag stops repeated calls from stacking enable prompts. It is
            // set right after launching and stays set until it is cleared elsewhere.
            if (!activityRef.get().isBluetoothEnablePending()) {
                Intent enableBleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activityRef.get().startActivityForResult(enableBleIntent, 33);
                activityRef.get().setBluetoothEnablePending(true);
            }

        }
    }

    /**
     * Does nothing once PermissionUtils.storageGranted is true. If the preference records an
     * earlier request and the system no longer offers a rationale for the third entry of
     * requiredPermissions, the activity's own permission dialog is shown instead of a system
     * request.
     */
    public void requestLocationPermission() {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        if (!PermissionUtils.storageGranted) {
            boolean rationale = prefs.getBoolean("display_check_request_permission_for_access_coarse_location", false)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activityRef.get(), PermissionUtils.requiredPermissions[2]);

            if (rationale) {
                activityRef.get().showPermissionDialog();
            } else {
                // Request code 5; the result comes back through onRequestPermissionsResult.
                requestPermissionsWithFlag(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 5, true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This is the enable prompt launched with code 23. The pending flag is cleared whatever
        // the user chose, but discovery starts only on RESULT_OK.
        if (requestCode == 23 ) {
            if (activityRef != null &&  activityRef.get() != null) {
                activityRef.get().setBluetoothEnablePending(false);
            }
            if (resultCode == Activity.RESULT_OK) {
                startDiscovery2();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is only logged here. In that case receiver stays non-null, and the same instance is
        // registered again below.
        if (receiver != null){
            try {
                activityRef.get().unregisterReceiver(receiver);
                receiver = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        BluetoothDevice device;
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Keeps only named devices whose first three characters match one of the
                        // two prefixes. The length check stops substring(0, 3) from throwing on
                        // shorter names.
                        if (device != null && device.getName() != null
                                && device.getName().length() >= 3
                                && (device.getName().substring(0, 3).equals("LG ")
                                || device.getName().substring(0, 3).equals("LG-"))) {
                            // Discovery can report the same device several times, so addresses are
                            // deduplicated case-insensitively.
                            if (!containsAddress(device.getAddress())) {
                                // Found devices get false as the third argument; loadBondedDevices
                                // passes true for bonded ones.
                                devices.add(new ProductModel(device.getName(), device.getAddress(), false));

                                // Drops the null-address placeholder row added by
                                // loadBondedDevices once a real device is listed.
                                for (int i = 0; i < devices.size(); i++) {
                                    if (devices.get(i).getAlias() == null){
                                        devices.remove(i);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        // When the scan ends, the spinner hides and the button's accessibility
                        // text switches to the idle wording.
                        progressBar.setVisibility(View.GONE);
                        searchButton.setContentDescription(getString(R.string.label_connect_trouble_shooting_no_refresh));
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                        // Each new scan first resets the list to the bonded devices, so rows from
                        // earlier scans disappear.
                        loadBondedDevices();

                        progressBar.setVisibility(View.VISIBLE);
                        searchButton.setContentDescription(getString(R.string.label_connect_trouble_shooting_refreshing));
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);;
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);

        // Registered on the activity context; onDetach must unregister it on the same activity.
        activityRef.get().registerReceiver(receiver, filter);

        ready = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, wires the search button and the device list to the shared list, and
        // installs a global layout listener for the one-time text resize.
        rootView = inflater.inflate(R.layout.fragment_connect_troubleshooting, container, false);
        AppUtils.setLayerType(rootView.findViewById(R.id.txt_connect_troubleshooting_refresh), View.LAYER_TYPE_HARDWARE);
        searchButton = rootView.findViewById(R.id.search_speaker_button);
        // Does nothing without the service. With Bluetooth off, it asks to enable it with code 23,
        // so onActivityResult starts discovery on success. With Bluetooth on, it restarts the
        // scan.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null) {
                    boolean bluetoothEnabled = service.getBluetoothAdapter().isEnabled();

                    if (!bluetoothEnabled) { // Bluetooth is off
                        if (!activityRef.get().isBluetoothEnablePending()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            activityRef.get().startActivityForResult(enableBtIntent, 23);
                            activityRef.get().setBluetoothEnablePending(true);
                        }
                    }else { // Bluetooth is on

                        if (service.getBluetoothAdapter().isDiscovering()) {
                            cancelDiscovery2();
                        }

                        startDiscovery2();
                    }
                }

            }
        });
        progressBar = rootView.findViewById(R.id.search_speaker_progress);

        // The adapter shares the devices list and gets this fragment as its last argument.
        adapter = new DeviceListAdapter(activityRef.get(), R.layout.item_devices_list, devices, this);

        deviceListView = rootView.findViewById(R.id.listview_pairing_search_result);
        deviceListView.setAdapter(adapter);
        deviceListView.setOnItemClickListener(this);

        setActionBarTitle(getTroubleshootingTitle());
        // The listener fires on every layout pass; adjustDescriptionTextSize acts only on the
        // first pass where the text view has a width.
        layoutListener = () -> {
            ConnectTroubleshootingFragment.this.adjustDescriptionTextSize();

        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listener keeps it from firing against a destroyed view hierarchy.
        removeLayoutListener();
    }

    @Override
    public void onDetach() {

        if (receiver != null){
            try {
                // Matches the registration made in onCreate; the field is cleared only when
                // unregistering succeeds.
                activityRef.get().unregisterReceiver(receiver);
                receiver = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null) {

            boolean bluetoothEnabled = service.getBluetoothAdapter().isEnabled();

            if (!bluetoothEnabled) { // Bluetooth is off
                if (!activityRef.get().isBluetoothEnablePending()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    activityRef.get().startActivityForResult(enableBtIntent, 23);
                    activityRef.get().setBluetoothEnablePending(true);
                }
            }else { // Bluetooth is on
                selectedName =  devices.get(i).getName();
                selectedAddress = devices.get(i).getAlias();

                // The placeholder row has a null address, so a tap on it stops here. selectedName
                // keeps the placeholder text, while selectedAddress is null.
                if (selectedName == null || selectedAddress == null) {
                    return;
                }

                if (service.getBluetoothAdapter().isDiscovering()) {
                    // An ongoing scan slows Bluetooth connections, so it is cancelled before
                    // connecting.
                    service.getBluetoothAdapter().cancelDiscovery();
                }

                // Another device is connected: disconnect it before connecting the selected one
                if (service.getA2dpProfile() != null
                        && service.getA2dpProfile().getConnectedDevices().size() > 0
                        && !service.getA2dpProfile().getConnectedDevices().contains(service.getBluetoothAdapter().getRemoteDevice(selectedAddress))) {
                    // When a different A2DP device is connected, every connected device is
                    // disconnected and the service connects after a delay. Otherwise the selection
                    // is stored in the service and the SPP client connects at once.
                    for (BluetoothDevice toRemove : service.getA2dpProfile().getConnectedDevices()) {
                        service.disconnectA2dp(activityRef.get(), toRemove);
                    }

                    service.connectAfterDelay(selectedName, selectedAddress);
                }else {
                    service.setDeviceAddress(selectedAddress);
                    service.setDeviceName(selectedName);
                    service.getSppClient().connect(selectedName, selectedAddress);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        BTControllerService s = LgxBoomBaseActivity.getBluetoothService();
        // Stops scanning once the screen is not in front, when the service is available.
        if (s != null && s.getBluetoothAdapter().isDiscovering()) {
            s.getBluetoothAdapter().cancelDiscovery();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean result = false;

        for (int i = 0; i < grantResults.length; i++) {
            switch (permissions[i]) {
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    if (grantResults[i] == 0) {
                        result = true;
                    }
                    break;
                default:
                    break;
            }
        }

        if (result) {
            onPadsChanged();
        } else if (activityRef != null && activityRef.get() != null){
            activityRef.get().finish();
        }
    }

    @Override
    public void onStart() {
        // Re-runs the checks whenever the screen becomes visible, for example after returning from
        // location settings.
        super.onStart();

        if (activityRef != null && activityRef.get() != null) {
            onPadsChanged();
        }
    }

    /**
     * A linear, case-insensitive scan over the shared list; rows with a null address never match.
     */
    private boolean containsAddress(String address) {


        for (ProductModel device : devices) {
            if (device.getAlias() != null && device.getAlias().equalsIgnoreCase(address)) {
                return true;
            }
        }

        return false;
    }

    private String getTroubleshootingTitle() {
        return getString(R.string.connect_trouble_shooting_title);
    }

    /**
     * API 16 introduced removeOnGlobalLayoutListener; older levels use the earlier name.
     */
    private void removeLayoutListener() {
        if (Build.VERSION.SDK_INT >= 16) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }

    }

    /**
     * First enables the list and the search button, and with a connected device it turns selection
     * highlighting off. For example, getSppState() returning 2 with both selected fields set
     * disables the list and dims the button. With selectedName null, the list stays enabled.
     */
    private void updateSearchUi() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

        if (service != null && service.getConnectedDevice() != null) {
            adapter.setSelectionEnabled(false);
            adapter.notifyDataSetChanged();
        }

        deviceListView.setEnabled(true);

        AppUtils.setViewEnabledAlpha(searchButton, true);

        // Lock the list while a selected device is connecting
        if (service != null && (service.getSppState() == 2
                || (service.getConnectedDevice() != null && service.getDeviceManager().isRunning()))) {

            if (selectedName != null && selectedAddress != null) {
                adapter.setSelectionEnabled(true);
                adapter.notifyDataSetChanged();
                deviceListView.setEnabled(false);
                AppUtils.setViewEnabledAlpha(searchButton, false);
            }
        }

    }

    /**
     * Restores the service's device from the last_devicename and last_deviceaddress preferences,
     * which are null if never saved. It then drops the pending selection, so updateSearchUi
     * unlocks the list, and closes the dialog.
     */
    private void useLastDevice(BTControllerService service, DialogInterface dialog, int which) {

        service.setDeviceName(prefs.getString("last_devicename", null));
        service.setDeviceAddress(prefs.getString("last_deviceaddress", null));

        selectedName = null;
        selectedAddress = null;

        updateSearchUi();

        dialog.dismiss();
    }

    /**
     * Resets the SPP client, locks the list with highlighting on, stops any scan and reconnects.
     * Non-null arguments become the service's device; otherwise the service's current device is
     * reused.
     */
    private void retryConnection(BTControllerService service, String loadDeviceName, String loadDeviceAddress, DialogInterface dialog, int which) {
        service.getSppClient().init();

        adapter.setSelectionEnabled(true);
        adapter.notifyDataSetChanged();
        deviceListView.setEnabled(false);

        if (service.getBluetoothAdapter().isDiscovering()) {
            service.getBluetoothAdapter().cancelDiscovery();
        }

        if (loadDeviceName != null && loadDeviceAddress != null) {
            service.setDeviceName(loadDeviceName);
            service.setDeviceAddress(loadDeviceAddress);
        } else {
            loadDeviceName = service.getDeviceName();
            loadDeviceAddress = service.getDeviceAddress();
        }

        service.getSppClient().connect(loadDeviceName, loadDeviceAddress);

        dialog.dismiss();
    }

    private void openLocationSettings(DialogInterface dialog, int which) {
        // Opens the system location settings so the user can turn location on.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        dialog.dismiss();
    }

    /**
     * Cancelling the location prompt closes the activity, because scanning
     * cannot work without location.
     */
    private void finishWithoutLocation(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().finish();
        }
    }

    /**
     * Rebuilds the shared list in place. It clears the list, adds a placeholder row with null
     * address, then adds each bonded device with a matching prefix. A device whose address matches
     * the connected one gets an extra true flag. If any bonded device exists, even one filtered
     * out, the placeholder is removed; with none, it stays as the only row.
     */
    private void loadBondedDevices() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        List<ProductModel> searchedProductList = devices;
        Set<BluetoothDevice> bondedDevices = null;

        searchedProductList.clear();
        adapter.setSelectionEnabled(false);
        searchedProductList.add(new ProductModel(getString(R.string.search_list_no_item), null, false, false));

        bondedDevices = service.getBluetoothAdapter().getBondedDevices();

        if (bondedDevices.size() > 0) {
            for (BluetoothDevice device : bondedDevices) {

                if (device.getName() != null && device.getName().length() >= 3
                        && (device.getName().substring(0, 3).equals("LG ")
                            || device.getName().substring(0, 3).equals("LG-"))) {
                    if (service.getConnectedDevice() != null && service.getConnectedDevice().getDeviceAddress().equalsIgnoreCase(device.getAddress())) {
                        searchedProductList.add(new ProductModel(device.getName(), device.getAddress(), true, true));
                    } else {
                        searchedProductList.add(new ProductModel(device.getName(), device.getAddress(), true));
                    }
                }
            }

            for (int j = 0; j < searchedProductList.size(); j++) {
                if (searchedProductList.get(j).getAlias() == null) {
                    searchedProductList.remove(j);
                }
            }
        }

        adapter.notifyDataSetChanged();

    }

    /**
     * Expects a non-null service. Any running scan is cancelled so a fresh one starts, which fires
     * ACTION_DISCOVERY_STARTED and reloads the list.
     */
    private void startDiscovery2() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

        if (service.getBluetoothAdapter().isDiscovering()) {
            service.getBluetoothAdapter().cancelDiscovery();
        }

        service.getBluetoothAdapter().startDiscovery();
    }

    private void cancelDiscovery2() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service.getBluetoothAdapter().isDiscovering()) {
            service.getBluetoothAdapter().cancelDiscovery();
        }
    }

    /**
     * Scans only when the service exists and Bluetooth is on, then refreshes the list's lock
     * state.
     */
    private void startSearchIfEnabled() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

        if (service != null) {
            if (service.getBluetoothAdapter().isEnabled()) {
                startDiscovery2();
            }

            updateSearchUi();
        }
    }

    /**
     * The stopping counterpart of startSearchIfEnabled, also refreshing the lock state afterwards.
     */
    private void stopSearchIfEnabled() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

        if (service != null) {
            if (service.getBluetoothAdapter().isEnabled()) {
                cancelDiscovery2();
            }

            updateSearchUi();
        }
    }

    private void showLocationDialog() {
        // Settings opens the system location screen; Cancel finishes the activity.
        if (dialog == null || !dialog.isShowing()) {
            dialog = createContentDialog(null,
                    getString(R.string.location_setting_dialog_content),
                    new DialogOption(R.string.settings, this::openLocationSettings),
                    new DialogOption(R.string.cancel, this::finishWithoutLocation));
            dialog.show();
        }
    }

    /**
     * Runs from the layout listener. Once the view has a non-zero width, the flag is set before
     * counting, so the check runs once even when the text fits in three lines. At four or more
     * lines, the size switches to description_4line_above_text_size in pixels.
     */
    private void adjustDescriptionTextSize() {
        TextView descriptionTextView = rootView.findViewById(R.id.txt_description);
        if (descriptionTextView != null) {
            int width = descriptionTextView.getWidth();
            if (width > 0 && !textResized) {
                textResized = true ;

                int lineCount = AppUtils.getTextLineCount(descriptionTextView);

                if (lineCount > 3) {
                    descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.description_4line_above_text_size));
                }

            }
        }
    }
}
