/*
 * Tests BluetoothLEManager's scanning with Robolectric's Bluetooth shadows and without launching
 * the app. startScanning declares BLE support, turns the adapter on or off, installs a listener
 * that records only error codes, starts the scan and drains the main looper. The tests then feed
 * devices through the adapter's registered LE scan callback, advance the looper 2.1 s so delayed
 * work can run, and inspect the gatt connections recorded on each device's shadow.
 */
package com.bralavex.automotive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.bralavex.automotive.comm.BluetoothLEManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Not an AppTest: only the manager singleton and the shadows are used, and no activity is started.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLETest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the codes passed to listener.error, in the order they arrive.
     */
    private final List<Integer> errors = new ArrayList<>();

    private void startScanning(boolean bluetoothOn) {
        // Declares BLE support on the shadow package manager before scanning starts.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // Replaces the singleton's listener for each test. Every callback except error is empty,
        // so connections are checked through the shadows instead.
        BluetoothLEManager.getInstance().listener = new BluetoothLEManager.Listener() {
            public void connectToDevice(String macAddr) { }
            public void receivedData(byte[] data) { }
            public void sentData(byte[] data) { }
            public void disconnectedFromDevice(String macAddr) { }
            public void error(int e) {
                errors.add(e);
            }
        };
        BluetoothLEManager.getInstance().startScanning(context);
        // Runs the main-looper tasks posted by startScanning before any scan result is fed in.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScannedRestoGetsAGattConnect() {
        startScanning(true);

        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(other).setName("OTHER");
        BluetoothDevice resto = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
        shadowOf(resto).setName("RESTO");
        // getSingleLeScanCallback expects exactly one registered callback, which is the manager's
        // scan.
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        scan.onLeScan(other, -50, new byte[0]);
        scan.onLeScan(resto, -50, new byte[0]);
        // Advancing 2100 ms of looper time lets tasks posted with a delay of up to 2.1 s run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        // Only the device named RESTO gets a gatt connection, and OTHER gets none.
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        assertFalse(shadowOf(resto).getBluetoothGatts().isEmpty());
    }

    @Test
    public void theChosenDeviceIsConnectedOnceAndKeptWhenItsLinkDrops() {
        startScanning(true);
        BluetoothDevice resto = ShadowBluetoothDevice.newInstance("00:11:22:33:44:78");
        shadowOf(resto).setName("RESTO");
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        scan.onLeScan(resto, -50, new byte[0]);
        // The same device is reported twice, and the size check below requires that only one gatt
        // was opened.
        scan.onLeScan(resto, -50, new byte[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(1, shadowOf(resto).getBluetoothGatts().size());

        BluetoothGatt gatt = shadowOf(resto).getBluetoothGatts().get(0);
        // Adds a primary service with this UUID so that service discovery finds it.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // Drives the gatt callback by hand through connected, services discovered and then
        // disconnected, idling after each step so posted work runs.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        // After the link drops, the gatt must still be open.
        assertFalse(shadowOf(gatt).isClosed());
    }

    @Test
    public void withBluetoothOffTheListenerIsTold() {
        startScanning(false);
        // Exactly one error, ERROR_BT_NOT_ENABLED, is reported, and nothing else.
        assertEquals(List.of(BluetoothLEManager.ERROR_BT_NOT_ENABLED), errors);
    }
}
