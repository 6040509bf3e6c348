/*
 * Wraps the platform Bluetooth adapter so the SDK can run a low-latency BLE scan filtered to its
 * device service UUIDs, report on-off and location-permission state, and learn when the radio
 * turns off. The constructor resolves the adapter once from the application context. startScan and
 * stopScan both fetch the current LE scanner and share one scanCallback, which forwards each
 * result's device, RSSI and scan record to the listener set by connectCallbackListener. A
 * BroadcastReceiver, registered through registerConnectivityChangesCallbackListener, reports a
 * switch to STATE_OFF once and then unregisters itself, so a caller that wants further notices
 * must register again.
 */
package dk.alnolin.devicesdk.bluetooth.wrappers;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDeviceManager;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V2.BatteryServiceV2Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V2.DeviceInfoServiceV2Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V2.DeviceServiceV2Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V2.IOServiceV2Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V3.BootLoaderServiceV3Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V3.DeviceServiceV3Definition;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter wrapper implementation
 */
public class AndroidBluetoothAdapterWrapperImpl implements AndroidBluetoothAdapterWrapper {

    /**
     * Resolved once in the constructor and never replaced; every scan, state and enabled check
     * goes through it.
     */
    private final BluetoothAdapter adapter;

    /**
     * Receives every scan result. Each connectCallbackListener call replaces it rather than adding
     * to it, so only the most recent listener is notified, and it must be set before a scan
     * delivers results.
     */
    @Nullable
    private AndroidBluetoothScanCallbackListener listener = null;

    /**
     * Set by registerConnectivityChangesCallbackListener and cleared once Bluetooth reports
     * STATE_OFF; while it is null the receiver does nothing.
     */
    @Nullable
    private AndroidBluetoothConnectivityListener listenerBluetoothConnectivity = null;

    private Context applicationContext;

    /**
     * AndroidBluetoothAdapterWrapperImpl
     * @param context Any context; its application context is kept
     * @throws IllegalStateException if the Bluetooth system service is unavailable
     */
    public AndroidBluetoothAdapterWrapperImpl(@NonNull Context context) throws IllegalStateException {
        // The application context is kept instead of the passed one, so the receiver is registered
        // on a context that lives as long as the process rather than on a short-lived Activity.
        applicationContext = context.getApplicationContext();
        BluetoothManager bluetoothManager = (BluetoothManager)applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without the BluetoothManager service no adapter can be obtained, so construction fails
        // here instead of leaving the final adapter field unset.
        if (bluetoothManager == null) {
            throw new IllegalStateException("getSystemService() returned null");
        }

        adapter = bluetoothManager.getAdapter();
    }

    @Override
    public void startScan() {
        // The scanner is fetched on each call rather than cached, because getBluetoothLeScanner
        // returns null while Bluetooth is off, so a stored value could be stale.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();

        // Six filters in all, two V3 and four V2 service UUIDs, each built by turning the
        // definition's short UUID value into a string and parsing it into a ParcelUuid.
        List<ScanFilter> filters = new ArrayList<>();

        // Add filter for V3 boot loader devices
        filters.add (new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(String.valueOf(BootLoaderServiceV3Definition.getInstance().getShortServiceUUID()))).build());

        // Add filter for V3 devices
        filters.add (new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(String.valueOf(DeviceServiceV3Definition.getInstance().getShortServiceUUID()))).build());

        //Add filters for V2 devices
        filters.add (new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(String.valueOf(BatteryServiceV2Definition.getInstance().getShortServiceUUID()))).build());
        filters.add (new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(String.valueOf(DeviceInfoServiceV2Definition.getInstance().getShortServiceUUID()))).build());
        filters.add (new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(String.valueOf(DeviceServiceV2Definition.getInstance().getShortServiceUUID()))).build());
        filters.add (new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(String.valueOf(IOServiceV2Definition.getInstance().getShortServiceUUID()))).build());

        // Low-latency mode scans most aggressively, trading battery for faster discovery.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode (ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay (0)
                .build();
        // The same scanCallback instance must reach stopScan, or that call cannot stop this scan.
        // A result matching any one filter is reported, and a report delay of 0 delivers each
        // result at once instead of in batches. With Bluetooth off there is no scanner, and as in
        // stopScan nothing is done.
        if (scanner != null) {
            scanner.startScan(filters, settings, scanCallback);
        }
    }

    @Override
    public void stopScan() {
        // If Bluetooth has gone off there is no scanner, and nothing is stopped.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    @Override
    @NonNull
    public LegoBluetoothDeviceManager.BluetoothState getBluetoothState() {
        // Permission is checked before the radio, so with location permission missing the result
        // is BLUETOOTH_MISSING_LOCATION_PERMISSION even when Bluetooth is also off.
        if (isPermissionGranted()) {
            if (isBluetoothEnabledOnDevice()) {
                return LegoBluetoothDeviceManager.BluetoothState.BLUETOOTH_ON;
            } else {
                return LegoBluetoothDeviceManager.BluetoothState.BLUETOOTH_OFF;
            }
        } else {
            return LegoBluetoothDeviceManager.BluetoothState.BLUETOOTH_MISSING_LOCATION_PERMISSION;
        }
    }

    private boolean isPermissionGranted() {
        // Below API 23 (M) permissions are granted at install time, so the result is true without
        // a check; from M on, coarse location must be granted at run time for BLE scans to return
        // results.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isBluetoothEnabledOnDevice() {
        return adapter.isEnabled();
    }

    @Override
    public void connectCallbackListener(AndroidBluetoothScanCallbackListener listener) {
        this.listener = listener;
    }


    @Override
    public void registerConnectivityChangesCallbackListener (AndroidBluetoothConnectivityListener listener) {
        listenerBluetoothConnectivity = listener;

        if (applicationContext != null) {
            // The listener is stored before the receiver is registered, so a broadcast arriving
            // right after registration already finds it.
            applicationContext.registerReceiver (broadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    /**
     * The receiver is its only caller, after STATE_OFF. Clearing the listener first makes
     * onReceive a no-op for any later broadcast.
     */
    private void unregisterConnectivityChangesCallbackListener() {
        listenerBluetoothConnectivity = null;
        if (applicationContext != null) {
            applicationContext.unregisterReceiver (broadcastReceiver);
        }
    }

    /**
     * Only onScanResult is overridden, so batch results and scan failures fall back to the empty
     * ScanCallback defaults.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, @NonNull ScanResult result) {
            super.onScanResult(callbackType, result);
            assert listener != null;
            listener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord());
        }
    };

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listenerBluetoothConnectivity != null) {
                final String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // -1 is returned when the extra is absent; it matches none of the cases and
                    // falls through to default.
                    final int state = intent.getIntExtra (BluetoothAdapter.EXTRA_STATE, -1);

                    switch(state) {
                        case BluetoothAdapter.STATE_OFF:
                            // The listener is notified before unregistering, because
                            // unregisterConnectivityChangesCallbackListener nulls the field this
                            // call uses.
                            listenerBluetoothConnectivity.onConnectionLost();
                            unregisterConnectivityChangesCallbackListener();
                            break;
                        // Only a completed switch to off is reported; intermediate states and
                        // STATE_ON pass without any action.
                        case BluetoothAdapter.STATE_TURNING_OFF:
                        case BluetoothAdapter.STATE_ON:
                        case BluetoothAdapter.STATE_TURNING_ON:
                        default:
                            break;
                    }
                }
            }
        }
    };
}
