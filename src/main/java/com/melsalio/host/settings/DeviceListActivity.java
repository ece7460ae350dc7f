/*
 * Lets the user pick a Bluetooth accessory by listing bonded devices whose names carry the
 * expected prefix and adding matching devices found by repeated discovery. A broadcast receiver
 * feeds found devices into the devices list behind DeviceAdapter, and it restarts discovery a
 * second after each scan ends while the activity is resumed. The scanning flag drives the menu:
 * the scan item is hidden and an animated search icon is shown while it is true. Choosing a device
 * stores it in SettingsStore and returns its address as the result. The recognition service is
 * stopped while the activity is visible and started again in onStop.
 */
package com.melsalio.host.settings;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.melsalio.host.R;
import com.melsalio.host.RecognitionService;
import com.melsalio.host.SettingsStore;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class DeviceListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private final Logger logger = LoggerFactory.getLogger("DeviceListActivity");
    private AlertDialog errorDialog;
    private AlertDialog tipsDialog;
    private BluetoothAdapter bluetoothAdapter;
    private ActionBar actionBar;
    private ListView listView;
    private View headerView;
    /**
     * Each entry's state is 0 when found only by discovery, 1 when bonded, and 2 when bonded and
     * reported connected; rssi stays 0 for bonded entries until a discovery broadcast updates
     * them.
     */
    private List<DeviceInfo> devices;
    private DeviceAdapter adapter;
    /**
     * Set in onResume and cleared in onPause; a pending restartDiscovery checks it so scanning
     * does not resume in the background.
     */
    private boolean resumed;
    private boolean scanning;
    private ValueAnimator valueAnimator;

    private void dismissTipsDialog() {
        if (tipsDialog != null && tipsDialog.isShowing()) {
            tipsDialog.cancel();
        }
        tipsDialog = null;
    }

    /**
     * Calls BluetoothDevice's isConnected by reflection; any reflection failure is treated as not
     * connected, which lists the device with state 1.
     */
    private boolean isDeviceConnected(BluetoothDevice device) {
        try {
            Method method = BluetoothDevice.class.getDeclaredMethod("isConnected");
            return (boolean) method.invoke(device);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothClass bluetoothClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                if (device != null && bluetoothClass != null) {
                    logger.info("FOUND: " + device.getName() + " | "
                            + device.getAddress() + " | "
                            + String.format(Locale.ENGLISH, "%06X", bluetoothClass.hashCode()));
                    runOnUiThread(() -> handleFoundDevice(device, intent));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                logger.info("ACTION_DISCOVERY_STARTED");
                scanning = true;
                runOnUiThread(this::refreshOptionsMenu);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                logger.info("ACTION_DISCOVERY_FINISHED");
                // onPause clears scanning before it cancels discovery, so the finished broadcast
                // caused by leaving is ignored and triggers no restart.
                if (scanning) {
                    scanning = false;
                    runOnUiThread(this::onDiscoveryFinished);
                    // Posting through the list view delays the next scan by one second after each
                    // finished one, which keeps discovery running in a loop.
                    listView.postDelayed(this::restartDiscovery, 1000);
                }
            }
        }

        private void handleFoundDevice(BluetoothDevice device, Intent intent) {
            String deviceName = device.getName();
            // Discovery accepts both name casings, as the bonded list in onResume does.
            if (deviceName != null && (deviceName.startsWith("hearbysee") || deviceName.startsWith("HEARBYSEE"))) {
                boolean foundInList = false;
                // Devices are matched by address, so a device already listed as bonded only has
                // its name and rssi refreshed instead of being added twice.
                for (DeviceInfo info : devices) {
                    if (TextUtils.equals(info.address, device.getAddress())) {
                        foundInList = true;
                        info.name = deviceName;
                        // A missing RSSI extra yields 0, which onDiscoveryFinished treats the same
                        // as not discovered.
                        info.rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                        break;
                    }
                }

                if (!foundInList) {
                    DeviceInfo newDevice = new DeviceInfo();
                    newDevice.name = deviceName;
                    newDevice.address = device.getAddress();
                    newDevice.rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                    newDevice.state = 0;
                    devices.add(newDevice);
                }
                adapter.notifyDataSetChanged();
            }
        }

        private void refreshOptionsMenu() {
            invalidateOptionsMenu();
        }

        // A device counts as discovered only if its rssi is negative. For example, a list holding
        // only bonded devices at rssi 0 opens the Bluetooth tips dialog after every scan.
        private void onDiscoveryFinished() {
            invalidateOptionsMenu();
            boolean hasDiscoveredDevice = false;
            for (DeviceInfo info : devices) {
                if (info.rssi < 0) {
                    hasDiscoveredDevice = true;
                    break;
                }
            }
            if (!hasDiscoveredDevice) {
                showBluetoothTips();
            }
        }

        private void restartDiscovery() {
            if (resumed) {
                scanning = true;
                bluetoothAdapter.startDiscovery();
            }
        }
    };

    /**
     * After headerView is set to null, onItemClick stops shifting positions by one, so list
     * indexes map directly to devices again.
     */
    private void clearSelectedDevice(DialogInterface dialog, int which) {
        SettingsStore.setLastDevice(this, "");
        SettingsStore.setLastDeviceName(this, "");
        SettingsStore.setLastDeviceVersion(this, "");
        SettingsStore.setLastDeviceSn(this, "");
        SettingsStore.setAccessoryType(this, 0);
        findViewById(R.id.header_title).setVisibility(View.GONE);
        listView.removeHeaderView(headerView);
        headerView = null;
    }

    /**
     * FLAG_ACTIVITY_NO_HISTORY keeps the system Bluetooth settings screen off the back stack once
     * the user leaves it.
     */
    private void openBluetoothSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    private void showBluetoothTips() {
        // Repeated scans without results call this after every discovery, so this check keeps the
        // dialogs from stacking.
        if (tipsDialog != null && tipsDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.bluetooth_tips);
        dialogBuilder.setMessage(R.string.bluetooth_tips_summary);
        dialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        });
        dialogBuilder.setPositiveButton(R.string.bluetooth_tips_launch_settings, this::openBluetoothSettings);
        dialogBuilder.setCancelable(true);
        tipsDialog = dialogBuilder.create();
        tipsDialog.show();
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devices = new ArrayList<>();
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminateVisibility(false);
        setContentView(R.layout.activity_device_list);

        // Canceled is the default result, so leaving by back, by the header row or by an error
        // dialog returns no address.
        setResult(RESULT_CANCELED);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.ic_search);
            int size = getResources().getDimensionPixelSize(R.dimen.action_bar_item_size);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(size, size, Gravity.CENTER_VERTICAL | Gravity.END);
            actionBar.setCustomView(imageView, params);
            // The custom search icon stays hidden until onPrepareOptionsMenu sees scanning set to
            // true.
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Moves the search icon in a circle while scanning
            valueAnimator = ValueAnimator.ofFloat(0, (float) (Math.PI * 2f));
            valueAnimator.setStartDelay(0);
            valueAnimator.setDuration(1000);
            valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            valueAnimator.setRepeatMode(ValueAnimator.RESTART);
            valueAnimator.setInterpolator(new LinearInterpolator());
            // The angle sweeps 0 to 2π each second, moving the icon on a 15-pixel circle; at π/2,
            // translationX is 15 and translationY is about 0.
            valueAnimator.addUpdateListener(animation -> {
                Float value = (Float) animation.getAnimatedValue();
                float translationX = (float) (Math.sin(value) * 15);
                float translationY = (float) (Math.cos(value) * 15);
                imageView.setTranslationX(translationX);
                imageView.setTranslationY(translationY);
            });
            valueAnimator.start();
        }

        listView = findViewById(R.id.list_view);
        listView.setHeaderDividersEnabled(false);
        String lastDevice = SettingsStore.getLastDevice(this);
        if (!TextUtils.isEmpty(lastDevice)) {
            findViewById(R.id.header_title).setVisibility(View.VISIBLE);
            headerView = LayoutInflater.from(this).inflate(R.layout.device_list_head, listView, false);
            TextView deviceName = headerView.findViewById(R.id.device_name);
            TextView deviceAddress = headerView.findViewById(R.id.device_address);
            deviceName.setText(SettingsStore.getLastDeviceName(this));
            String lastDeviceSn = SettingsStore.getLastDeviceSn(this);
            if (TextUtils.isEmpty(lastDeviceSn)) {
                deviceAddress.setText(lastDevice);
            } else {
                // With a serial number stored, the header shows it followed by the address in
                // parentheses; otherwise it shows only the address.
                deviceAddress.setText(lastDeviceSn + "  (" + lastDevice + ")");
            }
            listView.addHeaderView(headerView, null, true);
        }

        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        final IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, intentFilter);

        // Starts as true so the scan item stays hidden until onResume or the discovery broadcasts
        // update the menu.
        scanning = true;

        logger.info(UUID.randomUUID().toString());
        logger.info(UUID.randomUUID().toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.device_list, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver in onCreate; the receiver stays registered across pause
        // and resume.
        unregisterReceiver(discoveryReceiver);
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The saved-device header occupies list position 0, so with a header, clicking position 3
        // selects devices index 2, and clicking the header closes with the canceled result.
        if (headerView != null) {
            if (position == 0) {
                finish();
                return;
            }
            position -= 1;
        }
        DeviceInfo deviceInfo = devices.get(position);
        String deviceName = deviceInfo.name;

        // Only these name prefixes set an accessory type and audio input mode; any other name
        // keeps the values already stored.
        if (deviceName.startsWith("HEARBYSEE HARG200") ||
                deviceName.startsWith("hearbysee Mono")) {
            SettingsStore.setAccessoryType(this, 1);
            SettingsStore.setHostAudioInputMode(this, false);
        } else if (deviceName.startsWith("HEARBYSEE HARG100") ||
                deviceName.startsWith("hearbysee Color")) {
            SettingsStore.setAccessoryType(this, 2);
            SettingsStore.setHostAudioInputMode(this, false);
        } else if (deviceName.startsWith("hearbysee Badge")) {
            SettingsStore.setAccessoryType(this, 4);
            SettingsStore.setHostAudioInputMode(this, true);
        }
        SettingsStore.setLastDevice(this, deviceInfo.address);
        SettingsStore.setLastDeviceName(this, deviceInfo.name);
        // Version and serial number are cleared because they belonged to the previous device and
        // are unknown for the new one.
        SettingsStore.setLastDeviceVersion(this, "");
        SettingsStore.setLastDeviceSn(this, "");
        Intent intent = new Intent();
        intent.putExtra("address", deviceInfo.address);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press only acts on the saved-device header, where it offers to clear the stored
        // selection.
        if (position == 0 && headerView != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.clear_selected_accessory);
            dialogBuilder.setPositiveButton(android.R.string.ok, this::clearSelectedDevice);
            dialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            });
            dialogBuilder.create().show();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_scan) {
            // Any scan already running is canceled first so the manual scan begins fresh; the
            // started broadcast then hides the scan item.
            bluetoothAdapter.cancelDiscovery();
            bluetoothAdapter.startDiscovery();
            return true;
        } else if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Error dialogs are dismissed here so a dialog from this resume does not outlive the
        // pause.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        resumed = false;
        bluetoothAdapter.cancelDiscovery();
        scanning = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem scanMenuItem = menu.findItem(R.id.menu_scan);
        scanMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        scanMenuItem.setVisible(!scanning);

        if (actionBar != null) {
            // While scanning, the custom view with the moving search icon replaces the hidden scan
            // item.
            actionBar.setDisplayShowCustomEnabled(scanning);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void exitOnBluetoothOffConfirm(DialogInterface dialog, int which) {
        finish();
    }

    private void clearErrorDialogOnDismiss(DialogInterface dialog) {
        errorDialog = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        // Bluetooth was enabled in onCreate too; this repeats it in case it was turned off while
        // the activity was in the background.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
        // Polls up to 10 times at 200 ms, waiting at most about two seconds on the calling thread
        // for the adapter to report enabled.
        int retry = 10;
        while (!bluetoothAdapter.isEnabled() && (retry--) > 0) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignore) {
            }
        }
        // If the adapter is still not on, a non-cancelable dialog offers only OK, which closes the
        // activity.
        if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            logger.error("Bluetooth is turned off");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.need_open_bluetooth);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, this::exitOnBluetoothOffConfirm);
            builder.setOnDismissListener(this::clearErrorDialogOnDismiss);
            errorDialog = builder.show();
            return;
        }

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager != null) {
            // Discovery is not attempted unless at least one of the network, GPS or passive
            // location providers is enabled.
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                    !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                    !locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                logger.error("Location is turned off");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.need_location_enable);
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, this::exitOnLocationOffConfirm);
                builder.setOnDismissListener(this::clearErrorDialogOnLocationDismiss);
                errorDialog = builder.show();
                return;
            }
        }

        // The list is rebuilt on every resume from the bonded devices, and discovery then adds or
        // updates entries.
        devices.clear();
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        if (bondedDevices.size() > 0) {
            for (BluetoothDevice bluetoothDevice : bondedDevices) {
                String deviceName = bluetoothDevice.getName();
                if (deviceName != null && (deviceName.startsWith("hearbysee") || deviceName.startsWith("HEARBYSEE"))) {
                    DeviceInfo newDevice = new DeviceInfo();
                    newDevice.name = deviceName;
                    newDevice.address = bluetoothDevice.getAddress();
                    // Bonded devices start as state 2 if reported connected and 1 otherwise; both
                    // display as paired.
                    newDevice.state = isDeviceConnected(bluetoothDevice) ? 2 : 1;
                    devices.add(newDevice);
                }
            }
        }
        adapter.notifyDataSetChanged();
        if (!bluetoothAdapter.startDiscovery()) {
            logger.error("Bluetooth startDiscovery failed");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.discovery_bluetooth_device_error);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, this::exitOnDiscoveryErrorConfirm);
            builder.setOnDismissListener(this::clearErrorDialogOnDiscoveryDismiss);
            errorDialog = builder.show();
            return;
        }
        // Marks scanning before the started broadcast arrives so the menu is refreshed to the
        // scanning state right away.
        scanning = true;
        invalidateOptionsMenu();
    }

    private void exitOnLocationOffConfirm(DialogInterface dialog, int which) {
        finish();
    }

    private void clearErrorDialogOnLocationDismiss(DialogInterface dialog) {
        errorDialog = null;
    }

    private void exitOnDiscoveryErrorConfirm(DialogInterface dialog, int which) {
        finish();
    }

    private void clearErrorDialogOnDiscoveryDismiss(DialogInterface dialog) {
        errorDialog = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Stop Background Recognition Service
        stopService(new Intent(this, RecognitionService.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissTipsDialog();
        final Intent intent = new Intent("com.melsalio.host.RecognitionService.ACTION_CONNECTED_DEVICE_CHANGED");
        intent.setComponent(new ComponentName(this, RecognitionService.class));
        // From Android O on, starting a service from the background requires
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private static class DeviceInfo {
        String name;
        String address;
        int rssi;
        int state;
    }

    private class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions are used as ids because entries have no stable identifier and the list is
            // rebuilt on each resume.
            return position;
        }

        @Override
        @SuppressLint("SetTextI18n")
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row when the list provides one and inflates a new row only
            // otherwise.
            if (view == null) {
                view = LayoutInflater.from(DeviceListActivity.this).inflate(R.layout.device_list_item, parent, false);
            }
            TextView rssi = view.findViewById(R.id.rssi);
            TextView deviceName = view.findViewById(R.id.device_name);
            TextView deviceAddress = view.findViewById(R.id.device_address);
            TextView deviceState = view.findViewById(R.id.device_state);
            DeviceInfo deviceInfo = devices.get(position);
            rssi.setText("RSSI:" + deviceInfo.rssi);
            deviceName.setText(deviceInfo.name);
            deviceAddress.setText(deviceInfo.address);
            int state = deviceInfo.state;
            // States 1 and 2 both read as paired; discovered-only entries (state 0) show no state
            // text.
            if (2 == state || 1 == state) {
                deviceState.setText(R.string.paired);
            } else {
                deviceState.setText("");
            }
            return view;
        }
    }
}
