/*
 * Serves as the SDK's single device manager: one process-wide instance that takes calls from the
 * app and hands Bluetooth work to a BluetoothDeviceManagerImpl, created lazily by the first scan
 * or Bluetooth-state query. Reconnect and connect-timeout settings are kept here and pushed to
 * that manager whenever they change and on every scan, so values set before it exists are not
 * lost. The manager calls back into this class, which records appearing and disappearing devices
 * in two sets and relays every event to registered listeners through a
 * DeviceManagerCallbackHelper. Until the manager exists, list queries return empty lists, state
 * queries return a default, and device commands are ignored.
 */
package dk.alnolin.devicesdk.device;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.BluetoothDeviceManagerImpl;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDevice;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDeviceManager;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDeviceManagerCallbackListener;
import dk.alnolin.devicesdk.bluetooth.V3.AttachedIOManager;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothAdapterWrapper;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothAdapterWrapperImpl;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of the LegoDeviceManager.
 */
public class LegoDeviceManagerImpl implements LegoDeviceManager, LegoBluetoothDeviceManagerCallbackListener {

    /**
     * The holder idiom defers creating the instance until getInstance first loads Holder, and JVM
     * class initialisation guarantees that creation happens only once, even across threads.
     */
    private static class Holder {
        static final LegoDeviceManagerImpl INSTANCE = new LegoDeviceManagerImpl();
    }

    @NonNull
    public static LegoDeviceManagerImpl getInstance() {
        return LegoDeviceManagerImpl.Holder.INSTANCE;
    }

    @Nullable
    private BluetoothDeviceManagerImpl bluetoothDeviceManager;
    /**
     * Set only by the first scan that passes a non-null Application and never replaced afterwards;
     * getBlueToothState does not set it.
     */
    private Context applicationContext;
    /**
     * Changed only by the appear and disappear callbacks below; membership follows
     * LegoBluetoothDevice equality, so a device reported twice is stored once.
     */
    private final Set<LegoBluetoothDevice> devices = new HashSet<>();
    /**
     * Same rules as devices, for devices reported through the boot loader callbacks.
     */
    private final Set<LegoBluetoothDevice> bootLoaderDevices = new HashSet<>();
    /**
     * Cached here so a value chosen before the first scan still reaches the Bluetooth manager once
     * scan creates it.
     */
    private boolean automaticReconnectOnConnectionLostEnabled;
    private long connectRequestTimeoutInterval = 10000; //default 10 seconds

    private final DeviceManagerCallbackHelper callbackHelper = new DeviceManagerCallbackHelper();

    @Override
    public void flashFirmware(LegoDevice device, byte[] firmwareUpdateData, FlashCompletionActions completionAction) {
        if (device instanceof LegoBluetoothDevice) {
            // Scanning is stopped before flashing starts. Devices of other types, or a call before
            // any manager exists, are ignored without a log or callback.
            stopScanning();
            if (bluetoothDeviceManager != null) {
                bluetoothDeviceManager.flashFirmwareFile(firmwareUpdateData, (LegoBluetoothDevice) device, completionAction);
            }
        }
    }

    @NonNull
    @Override
    public FlashFirmwareState getFlashFirmwareState() {
        // Before the first scan or state query no manager exists, so IDLE is reported and an error
        // is logged.
        if (bluetoothDeviceManager != null) {
            return bluetoothDeviceManager.getFlashFirmwareState();
        } else {
            LDSDKLogger.e("BluetoothDeviceManager not available! Returning state: " + FlashFirmwareState.IDLE.name());
            return FlashFirmwareState.IDLE;
        }
    }

    @Override
    public void scan(@Nullable Application application) {
        // Only the first non-null Application is used; later calls may pass null or another
        // Application and the stored context stays. Example: scan(app) then scan(null) both scan
        // with app's context, while a first call of scan(null) only logs and returns.
        if (application != null && applicationContext == null) {
            applicationContext = application.getApplicationContext();
        }
        if (applicationContext == null) {
            LDSDKLogger.e("An application must be passed to the first scan. Scanning request ignored.");
            return;
        }

        // The first call builds the manager on a new adapter wrapper, which throws
        // IllegalStateException if the Bluetooth service is missing; later calls reuse it and only
        // re-register for Bluetooth changes.
        if (bluetoothDeviceManager == null) {
            bluetoothDeviceManager = new BluetoothDeviceManagerImpl(getAndroidBluetoothAdapter(applicationContext));
        } else {
            bluetoothDeviceManager.registerListenerForBluetoothChanges();
        }

        // Settings and this callback listener are pushed on every scan, not only at creation, so a
        // manager built earlier by getBlueToothState also receives them.
        bluetoothDeviceManager.setAutomaticReconnectOnConnectionLostEnabled(automaticReconnectOnConnectionLostEnabled);
        bluetoothDeviceManager.setConnectRequestTimeoutInterval(this.connectRequestTimeoutInterval);
        bluetoothDeviceManager.registerCallbackListener(this);

        // Same location check as the adapter wrapper: skipped below API 23, otherwise coarse
        // location must be granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Only BLUETOOTH_OFF blocks the scan; any other state the manager returns lets it go
            // ahead.
            if (bluetoothDeviceManager.getBluetoothState() != LegoBluetoothDeviceManager.BluetoothState.BLUETOOTH_OFF) {
                bluetoothDeviceManager.scan(applicationContext);
            } else {
                LDSDKLogger.w("Bluetooth is disabled. Cannot scan for devices");
            }
        } else {
            LDSDKLogger.e("Permissions for ACCESS_COARSE_LOCATION must be acquired by using application. Scanning request ignored.");

            // Besides the log, listeners learn which permission is missing through the callback
            // helper.
            String[] missingPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
            callbackHelper.performOnDidFailPermissionsCheck(missingPermissions);
        }
    }

    @Override
    public void stopScanning() {
        if (bluetoothDeviceManager != null) {
            bluetoothDeviceManager.stopScanning();
        }
    }

    @Override
    public DeviceManagerState getScanState() {
        if (bluetoothDeviceManager != null) {
            return bluetoothDeviceManager.getScanState();
        } else {
            LDSDKLogger.d("BluetoothDeviceManager has not been initialized! Returning " + DeviceManagerState.NOT_SCANNING.name());
            return DeviceManagerState.NOT_SCANNING;
        }
    }

    @Override
    public LegoBluetoothDeviceManager.BluetoothState getBlueToothState(Context applicationContext) {
        // Builds the manager from the given context if none exists, without storing that context,
        // pushing settings or registering this class as its listener; a later scan adds the
        // settings and the listener.
        if (bluetoothDeviceManager == null) {
            bluetoothDeviceManager = new BluetoothDeviceManagerImpl(getAndroidBluetoothAdapter(applicationContext));
        }
        return bluetoothDeviceManager.getBluetoothState();
    }

    @Override
    public void connectToDevice(LegoDevice device) {
        // Non-Bluetooth devices are logged and dropped; a Bluetooth device is dropped silently
        // while no manager exists.
        if (device instanceof LegoBluetoothDevice) {
            if (bluetoothDeviceManager != null) {
                bluetoothDeviceManager.connectToDevice((LegoBluetoothDevice) device);
            }
        } else {
            LDSDKLogger.e("Can only connect to devices of type LegoBluetoothDevice");
        }
    }

    @Override
    public void setConnectRequestTimeoutInterval(long timeoutInterval) {
        // Stored even without a manager so the next scan applies it; with a manager it is
        // forwarded at once.
        this.connectRequestTimeoutInterval = timeoutInterval;

        if (bluetoothDeviceManager != null) {
            bluetoothDeviceManager.setConnectRequestTimeoutInterval(this.connectRequestTimeoutInterval);
        }
    }

    @Override
    public long getConnectRequestTimeoutInterval() {
        return this.connectRequestTimeoutInterval;
    }

    @Override
    public void setAutomaticReconnectOnConnectionLostEnabled(boolean enabled) {
        // Like the timeout, kept here and forwarded at once when a manager exists.
        automaticReconnectOnConnectionLostEnabled = enabled;

        if (bluetoothDeviceManager != null) {
            bluetoothDeviceManager.setAutomaticReconnectOnConnectionLostEnabled(automaticReconnectOnConnectionLostEnabled);
        }
    }

    @Override
    public boolean isAutomaticReconnectOnConnectionLostEnabled() {
        return automaticReconnectOnConnectionLostEnabled;
    }

    @Override
    public void disconnect(LegoDevice device) {
        // Same guards as connectToDevice.
        if (device instanceof LegoBluetoothDevice) {
            if (bluetoothDeviceManager != null) {
                bluetoothDeviceManager.disconnect((LegoBluetoothDevice) device);
            }
        } else {
            LDSDKLogger.e("Can only connect to devices of type LegoBluetoothDevice");
        }
    }

    @Override
    public void requestDeviceToSwitchOff(LegoDevice device) {
        if (device instanceof LegoBluetoothDevice) {
            if (bluetoothDeviceManager != null) {
                bluetoothDeviceManager.requestDeviceToSwitchOff((LegoBluetoothDevice) device);
            }
        } else {
            LDSDKLogger.e("Can only connect to devices of type LegoBluetoothDevice");
        }
    }

    @Override
    public void requestDeviceToDisconnect(LegoDevice device) {
        if (device instanceof LegoBluetoothDevice) {
            if (bluetoothDeviceManager != null) {
                bluetoothDeviceManager.requestDeviceToDisconnect((LegoBluetoothDevice) device);
            }
        } else {
            LDSDKLogger.e("Can only connect to devices of type LegoBluetoothDevice");
        }
    }

    @NonNull
    @Override
    public List<? extends LegoDevice> devicesInState(LegoDevice.DeviceState connectionState) {
        // Without a manager an immutable empty list is returned, never null; the list queries
        // below follow the same rule.
        if (bluetoothDeviceManager != null) {
            return bluetoothDeviceManager.devicesInState(connectionState);
        }

        return Collections.emptyList();
    }

    @Override
    public List<? extends LegoDevice> bootLoaderDevicesInState(LegoDevice.DeviceState connectionState) {
        if (bluetoothDeviceManager != null) {
            return bluetoothDeviceManager.bootLoaderDevicesInState(connectionState);
        }

        return Collections.emptyList();
    }

    @Override
    public List<? extends LegoDevice> nonBootLoaderDevicesInState(LegoDevice.DeviceState connectionState) {
        if (bluetoothDeviceManager != null) {
            return bluetoothDeviceManager.nonBootLoaderDevicesInState(connectionState);
        }

        return Collections.emptyList();
    }

    @NonNull
    @Override
    public List<? extends LegoDevice> allDevices() {

        if (bluetoothDeviceManager != null) {
            return bluetoothDeviceManager.allDevices();
        }

        return Collections.emptyList();
    }

    @NonNull
    @Override
    public List<? extends LegoDevice> allBootLoaderDevices() {

        if (bluetoothDeviceManager != null) {
            return bluetoothDeviceManager.allBootLoaderDevices();
        }

        return Collections.emptyList();
    }

    @NonNull
    @Override
    public List<? extends LegoDevice> allNonBootLoaderDevices() {

        if (bluetoothDeviceManager != null) {
            return bluetoothDeviceManager.allNonBootLoaderDevices();
        }

        return Collections.emptyList();
    }

    @Override
    public void clearPersistedModeInformationCache() {
        // Warnings are allowed only when no device is interrogating or has finished interrogation.
        // Example: one device in INTERROGATION_FINISHED makes it false. With no manager both lists
        // are empty, so it is true.
        boolean allowDeviceWarnings = devicesInState(LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_INTERROGATING).isEmpty() && devicesInState(LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED).isEmpty();
        AttachedIOManager.getInstance().clearCache (allowDeviceWarnings);
    }


    @Override
    public void registerCallbackListener(DeviceManagerCallbackListener callbackListener) {
        // Listener bookkeeping lives in callbackHelper; this class only forwards.
        callbackHelper.registerCallbackListener(callbackListener);
    }

    @Override
    public void unregisterCallbackListener(DeviceManagerCallbackListener callbackListener) {
        callbackHelper.unregisterCallbackListener(callbackListener);
    }

    @Override
    public String getSDKVersion() {
        return "3.1.2-SNAPSHOT";
    }

    @Override
    public Context getApplicationContext() {
        // Null until a scan has received an Application.
        return applicationContext;
    }

    @Override
    public void onDeviceDidAppear(LegoBluetoothDevice device) {
        // The appeared callback fires on every report, even when the device was already in the
        // set.
        if (!devices.contains(device)) {
            devices.add(device);
        }

        callbackHelper.performDeviceAppearedCallback(device);
    }

    @Override
    public void onBootLoaderDeviceDidAppear(LegoBluetoothDevice device) {
        if (!bootLoaderDevices.contains(device)) {
            bootLoaderDevices.add(device);
        }

        callbackHelper.performBootLoaderAppearedCallback(device);
    }

    @Override
    public void onDeviceDidDisappear(LegoBluetoothDevice device) {
        // Removing a device that was never added changes nothing, and the disappeared callback
        // still fires.
        devices.remove(device);

        callbackHelper.performDeviceDisappearedCallback(device);
    }

    @Override
    public void onBootLoaderDidDisappear(LegoBluetoothDevice device) {
        bootLoaderDevices.remove(device);

        callbackHelper.performBootLoaderDisappearedCallback(device);
    }

    @Override
    public void onWillStartConnectingToDevice(LegoBluetoothDevice device) {
        // This and the callbacks below pass each event to listeners unchanged and leave the device
        // sets alone.
        callbackHelper.performWillStartConnectingToDeviceCallback(device);
    }

    @Override
    public void onDidFailToConnectToDevice(LegoBluetoothDevice device, boolean autoReconnect, @Nullable LDSDKError error) {
        callbackHelper.performDidFailToConnectToDevice(device, autoReconnect, error);
    }

    @Override
    public void onDidDisconnectFromDevice(LegoBluetoothDevice device, boolean autoReconnect, @Nullable LDSDKError error) {
        callbackHelper.performDidDisconnectFromDevice(device, autoReconnect, error);
    }

    @Override
    public void onDidStartInterrogatingDevice(LegoBluetoothDevice device) {
        callbackHelper.performDidStartInterrogatingDevice(device);
    }

    @Override
    public void onDidFinishInterrogatingDevice(LegoBluetoothDevice device) {
        callbackHelper.performDidFinishInterrogratingDevice(device);
    }

    @Override
    public void onDidUpdateFlashState(FlashFirmwareState state, @Nullable LDSDKError error) {
        callbackHelper.performDidUpdateFlashState(state, error);
    }

    @Override
    public void onDidUpdateFlashProgress(int spaceFilled) {
        callbackHelper.performDidUpdateFlashProgress(spaceFilled);
    }

    @Override
    public void onDidChangeState(DeviceManagerState state) {
        callbackHelper.performDidChangeState(state);
    }

    @NonNull
    private AndroidBluetoothAdapterWrapper getAndroidBluetoothAdapter(@NonNull Context applicationContext) throws IllegalStateException {
        // Builds a new wrapper on each call. Both callers reach it only while
        // bluetoothDeviceManager is null, so one wrapper backs the manager.
        return new AndroidBluetoothAdapterWrapperImpl(applicationContext);
    }
}
