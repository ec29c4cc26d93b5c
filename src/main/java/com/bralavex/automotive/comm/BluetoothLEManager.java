/*
 * Finds the target BLE device by scanning and then confirms it through GATT service discovery.
 * startScanning checks BLE support and adapter state, then starts the legacy LE scan on the main
 * looper. Each newly seen matching address gets a delayed autoconnect connectGatt, and once
 * connected its services are discovered. A client reporting UUID_ISSC_SERVICE becomes
 * restomodGatt, and the other connected clients are told to disconnect and are closed when their
 * disconnect arrives. GATT callbacks arrive off the main thread, so Bluetooth calls are posted to
 * handler, while connectAttempts and connectedAddresses are changed directly from the callbacks.
 */
package com.bralavex.automotive.comm;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans for advertising devices named exactly "RESTO", opens one GATT connection to each, and keeps
 * only the one exposing UUID_ISSC_SERVICE.
 */
public class BluetoothLEManager {
    //request code for the enable bluetooth request
    public static final int REQUEST_ENABLE_BT = 9919;

    /**
     * Passed to listener.error by startScanning when it cannot start a scan.
     */
    public static final int ERROR_BTLE_NOT_SUPPORTED = -1;
    public static final int ERROR_BT_NOT_ENABLED = -2;

    /**
     * Created eagerly, and every getInstance caller shares this object and its connection lists.
     */
    private static BluetoothLEManager ourInstance = new BluetoothLEManager();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set when a client's services include UUID_ISSC_SERVICE. The disconnect branch skips closing
     * this client.
     */
    private BluetoothGatt restomodGatt;
    public Listener listener;

    /**
     * Bound to the main looper by startScanning, so every posted Bluetooth call runs on the main
     * thread. It stays null until startScanning runs.
     */
    private Handler handler;
    Logger logger = LoggerFactory.getLogger(BluetoothLEManager.class);

    //cache UUID for ISSC Technologies service
    private static UUID UUID_ISSC_SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");

    //cache UUID for ISSC Technologies transparent data service
    private static UUID UUID_ISSC_TRANS_RX = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private static UUID UUID_ISSC_TRANS_TX = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");

    /**
     * Stored by startScanning and reused later by the delayed connectGatt.
     */
    private Context context;

    //gatt connections whose services are being checked
    private List<BluetoothGatt> connectAttempts = new ArrayList<>();

    //addresses of the devices already connected to, so repeated advertisements open no more clients
    private List<String> connectedAddresses = new ArrayList<>();

    private BluetoothLEManager() {
    }

    public static BluetoothLEManager getInstance() {
        return ourInstance;
    }

    /**
     * Returns true only when the scan was posted; the scan itself starts later on the main thread.
     * On failure it reports one error code and returns false. A second call replaces handler and
     * context but keeps connectedAddresses, so devices already seen are not connected again.
     */
    public boolean startScanning(Context context) {
        logger.info("Starting bluetooth scanning");

        boolean started = false;
        this.context = context;
        handler = new Handler(context.getMainLooper());

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            logger.error("Bluetooth low energy not supported");
            if (listener != null) {
                listener.error(ERROR_BTLE_NOT_SUPPORTED);
            }
        } else {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                logger.error("Bluetooth not enabled");
                if (listener != null) {
                    listener.error(ERROR_BT_NOT_ENABLED);
                }
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // stopLeScan must receive the same callback object that started the scan,
                        // which is why scanCallback is kept in a field.
                        bluetoothAdapter.startLeScan(scanCallback);
                    }
                });
                started = true;
            }
        }
        return started;
    }

    public void stopScanning() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.stopLeScan(scanCallback);
                }
            }
        });
    }

    //scan for bluetooth devices
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // getName can be null for devices whose name has not been resolved, which the check
            // below guards against.
            logger.info("Scan: {} {}", device.getName(), device.getAddress());

            //if the name is what we want, try and connect
            if (device.getName() != null && device.getName().equals("RESTO")
                    && !connectedAddresses.contains(device.getAddress())) {
                // Recording the address before the delayed connect means advertisements that
                // arrive during the 2000 ms delay queue no further connects. Addresses are only
                // ever added, so each device is tried at most once for the life of this instance.
                connectedAddresses.add(device.getAddress());
                //connect to the gatt server using the context passed to startScanning
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //true means autoconnect. So it will reconnect if it gets dropped
                        device.connectGatt(context, true, gattCallback);
                    }
                }, 2000);
            }
        }
    };

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            //status  Status is GATT_SUCCESS if the operation succeeded.
            //newState  Can be either STATE_CONNECTED or STATE_DISCONNECTED
            logger.info("onConnectionStateChange {} {}", status, newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Only clients that reach the connected state are tracked. A client whose connect
                // never completes is not in the list, so it is not disconnected when the target is
                // found.
                connectAttempts.add(gatt);
                logger.info("connected to {}", gatt.getDevice().getName());

                //Don't do any real work on bluetooth thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        gatt.discoverServices();
                    }
                });
            } else {
                // remove does nothing if onServicesDiscovered already dropped the client. Example:
                // a non-matching client is removed when discovery ends, is disconnected, then
                // arrives here and is closed.
                connectAttempts.remove(gatt);
                //gatt disconnected, free the resources. The chosen device's client stays open, so
                //autoconnect brings it back.
                if (gatt != restomodGatt) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            gatt.close();
                        }
                    });
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // status is logged but not checked, so the decision rests only on the returned
            // services list.
            List<BluetoothGattService> services = gatt.getServices();
            logger.info("onServicesDiscovered {} {}", status, services);

            if (services != null) {
                boolean foundRestomod = false;
                //check for the service we need
                for (BluetoothGattService service : services) {
                    logger.info("service {}", service.getUuid());
                    if (service.getUuid().equals(UUID_ISSC_SERVICE)) {
                        logger.info("Found restomod");
                        foundRestomod = true;
                        restomodGatt = gatt;
                        // Removed before the loop below so the chosen client does not disconnect
                        // itself.
                        connectAttempts.remove(gatt);

                        //kill connections to everything else
                        for (final BluetoothGatt stopGatt : connectAttempts) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    stopGatt.disconnect();
                                }
                            });
                        }
                    }
                }

                if (!foundRestomod) {
                    //not the device we want, disconnect from it
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            gatt.disconnect();
                        }
                    });

                    // Removed at once, so a later match elsewhere does not post a second
                    // disconnect to this client.
                    connectAttempts.remove(gatt);

                }
            }
        }

        // This and the callbacks below only log; none of them passes data to the Listener.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            logger.info("onCharacteristicRead {}", characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            logger.info("onCharacteristicWrite {}", characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            logger.info("onCharacteristicChanged {}", characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            logger.info("onDescriptorRead {}", descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            logger.info("onDescriptorWrite {}", descriptor);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            logger.info("onReliableWriteCompleted {}", status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            logger.info("onReadRemoteRssi {}", rssi);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            logger.info("onMtuChanged {}", mtu);
        }
    };

    public void sendData() {

    }

    public void disconnect() {

    }

    public void showBluetoothEnableRequest(Activity activity) {
        // The user's answer comes back to the Activity's onActivityResult under REQUEST_ENABLE_BT.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    /**
     * error receives ERROR_BTLE_NOT_SUPPORTED or ERROR_BT_NOT_ENABLED from startScanning, on the
     * caller's thread.
     */
    public interface Listener {
        void connectToDevice(String macAddr);

        void receivedData(byte[] data);

        void sentData(byte[] data);

        void disconnectedFromDevice(String macAddr);

        void error(int e);
    }
}
