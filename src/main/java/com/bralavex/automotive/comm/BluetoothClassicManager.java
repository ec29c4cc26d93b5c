/*
 * Manages one Bluetooth Classic serial link for the whole app through a single shared instance.
 * init must run first, because it stores the Activity used for preferences and feature checks and
 * fetches the default adapter. A device is picked from paired devices, either directly or by
 * matching the MAC address saved in the activity's private preferences. connect then opens an
 * RFCOMM socket on a background task, with retries, and hands it to a CommThread that reads in a
 * loop and pushes each chunk to the Listener. currentDevice, bluetoothSocket and commThread are
 * shared between the caller's thread, the background task and the reader thread.
 */
package com.bralavex.automotive.comm;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothClassicManager {
    //request code for the enable bluetooth request
    public static final int REQUEST_ENABLE_BT = 9919;

    private final Logger logger = LoggerFactory.getLogger("BluetoothClassicManager");

    public static final int ERROR_BT_NOT_SUPPORTED = -1;
    public static final int ERROR_BT_NOT_ENABLED = -2;
    public static final int ERROR_BT_CANT_CONNECT = -3;

    /**
     * Created eagerly when the class loads, and getInstance hands out this one object, so every
     * caller shares the same socket, reader thread and listener.
     */
    private static BluetoothClassicManager ourInstance = new BluetoothClassicManager();
    private BluetoothAdapter bluetoothAdapter;
    private boolean deviceFindFailed;
    private BluetoothSocket bluetoothSocket;
    /**
     * Set only after a successful connect. It is cleared by disconnect or when the reader thread
     * loses the link, and connectToCachedDevice does nothing while it is non-null.
     */
    public BluetoothDevice currentDevice;
    private CommThread commThread;
    /**
     * Callbacks fire on whichever thread raises them: the AsyncTask worker for connect results,
     * the CommThread for received data and read failures, and the caller's thread for sentData and
     * write failures.
     */
    public Listener listener;
    private Handler handler = new Handler();
    private static final String PREF_DEVICE_MAC = "DEVICE_MAC";

    //serial port profile UUID
    private static UUID UUID_ISSC_SERVICE = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private Activity mainActivity;
    private byte[] deviceResponse;

    private BluetoothClassicManager() {
    }

    public static BluetoothClassicManager getInstance() {
        return ourInstance;
    }

    /**
     * Must run before any method that touches preferences, feature checks or the adapter, since
     * mainActivity and bluetoothAdapter stay null until then. The adapter itself is null on
     * hardware without Bluetooth.
     */
    public void init(Activity activity) {
        mainActivity = activity;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean bluetoothAvailable() {
        return mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    public boolean bluetoothEnabled() {
        // False when the adapter is missing or switched off, the same as adapter != null &&
        // adapter.isEnabled().
        return !(null == bluetoothAdapter || !bluetoothAdapter.isEnabled());
    }

    public boolean saveDeviceToCache() {
        boolean saved = false;
        if (currentDevice != null) {
            // Only the MAC address is stored, in the activity-scoped preferences, so the cache
            // belongs to the Activity passed to init. commit writes synchronously, but its result
            // is ignored: saved only reports that a device was present.
            SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PREF_DEVICE_MAC, currentDevice.getAddress());
            editor.commit();
            saved = true;
        }
        return saved;
    }

    public boolean haveCachedDevice() {
        SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
        return sharedPreferences.contains(PREF_DEVICE_MAC);
    }

    public boolean clearCachedDevice() {
        SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(PREF_DEVICE_MAC);
        editor.commit();
        return true;
    }

    /**
     * Returns true once a matching paired device is found and connect has been started, not once
     * the link is up; the real outcome arrives later through the Listener. Returns false when a
     * device is already current, nothing is cached, or no filtered paired device has the cached
     * MAC.
     */
    public boolean connectToCachedDevice() {
        boolean found = false;
        if (currentDevice == null) {
            SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
            String deviceMac = sharedPreferences.getString(PREF_DEVICE_MAC, null);
            if (deviceMac != null) {
                // Only devices that pass the name filter in getDevices are searched, so a cached
                // MAC whose device name no longer matches is not found.
                List<BluetoothDevice> listOfDevices = getDevices();
                if (listOfDevices != null) {
                    Iterator<BluetoothDevice> iterator = listOfDevices.iterator();
                    while (iterator.hasNext()) {
                        BluetoothDevice device = iterator.next();
                        if (device.getAddress().equals(deviceMac)) {
                            connect(device);
                            found = true;
                            break;
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Keeps bonded devices whose name starts with one of the three prefixes and skips devices
     * whose name is still null. The result is a fresh list, empty rather than null when nothing
     * matches.
     */
    public List<BluetoothDevice> getDevices() {
        List<BluetoothDevice> results = new ArrayList<BluetoothDevice>();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            logger.debug("findDevice checking: {} {}", device.getName(), device.getAddress());

            String name = device.getName();
            if (name != null && (name.startsWith("HDX") ||
                    name.startsWith("DDA") ||
                    name.startsWith("Dua"))) {
                results.add(device);
            }
        }
        return results;
    }

    /**
     * checks paired bluetooth devices for UUID_ISSC_SERVICE
     */
    public void findDevice() {
        // Runs on a background task so the per-device checks stay off the calling thread.
        // fetchUuidsWithSdp only starts an asynchronous query, so getUuids right after it returns
        // whatever was cached before, possibly null, hence the null check.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                boolean found = false;
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                if (pairedDevices.size() > 0) {
                    // There are paired devices. Get the name and address of each paired device.
                    for (BluetoothDevice device : pairedDevices) {
                        //todo: store device array and ask user which to connect to

                        logger.debug("findDevice checking: {} {}", device.getName(), device.getAddress());
                        //todo: the fetch is probably not needed but here just as a reference.
                        //May not be needed since the services are found after connect
                        device.fetchUuidsWithSdp();

                        ParcelUuid[] uuids = device.getUuids();
                        logger.debug("uuids {}", uuids);
                        boolean serviceUUIDFound = false;
                        if (uuids != null) {
                            for (ParcelUuid uuid : uuids) {
                                if (uuid.getUuid().equals(UUID_ISSC_SERVICE)) {
                                    serviceUUIDFound = true;
                                    break;
                                }
                            }
                        }
                        if (!serviceUUIDFound) {
                            logger.debug("findDevice missing service UUID");
                        }
                    }

                    // Reported once, after every paired device has been checked.
                    if (listener != null) {
                        listener.discovered(found);
                    }
                } else if (listener != null) {
                    listener.discovered(false);
                }

            }
        });
    }

    /**
     * Whether the bluetooth socket is connected
     */
    public boolean isConnected() {
        // bluetoothSocket is assigned only after a successful connect and nulled by
        // CommThread.close, so this follows the socket the reader thread uses.
        return !(bluetoothSocket == null || !bluetoothSocket.isConnected());
    }

    /**
     * Connects to a bluetooth device with UUID_ISSC_SERVICE
     */
    public void connect(final BluetoothDevice device) {
        //make sure we aren't still connected
        if (commThread != null) {
            // Closing the old thread closes its socket, which ends its blocking read with an
            // IOException. The old reader then clears currentDevice and calls
            // listener.disconnected.
            commThread.close();
        }

        //connect on a thread since blocking
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (device != null) {
                    logger.debug("connect connecting to {} {}", device.getName(), device.getAddress());
                    BluetoothSocket socket = null;

                    //get a socket
                    try {
                        // Creating the socket does not contact the device yet. If it fails, socket
                        // stays null and nothing runs beyond the error callback.
                        socket = device.createRfcommSocketToServiceRecord(UUID_ISSC_SERVICE);
                    } catch (IOException e) {
                        if (listener != null) {
                            listener.connectionError("Error creating connection.");
                        }
                    }
                    if (socket != null) {
                        try {
                            // Waits two seconds before the first attempt. Interruptions are
                            // swallowed, so the wait may be shorter.
                            Thread.sleep(2000, 0);
                        } catch (InterruptedException e) {
                        }

                        final int MAX_RETRIES = 3;
                        int retryCount = 0;
                        // Makes up to MAX_RETRIES attempts, each failure followed by a two-second
                        // pause. Example: three failures take the 2 s first pause plus 3 × 2 s,
                        // about 8 s plus connect timeouts, before the error branch runs. A success
                        // on the second try breaks out with retryCount still 1.
                        while (retryCount < MAX_RETRIES) {
                            try {
                                socket.connect();//this will block
                                break;
                            } catch (IOException e) {
                                //todo: handle errors more gracefuly
                                logger.error("connect failed connect", e);
                                try {
                                    Thread.sleep(2000, 0);
                                } catch (InterruptedException e1) {
                                }
                            }
                            retryCount++;
                        }

                        // Success is read from the socket state rather than tracked in the loop,
                        // so both a break on success and exhausted retries are decided here.
                        if (socket.isConnected()) {
                            // Published before the pause and thread start, so isConnected turns
                            // true as soon as the socket is up.
                            bluetoothSocket = socket;

                            try {
                                Thread.sleep(2000, 0);
                            } catch (InterruptedException e) {
                            }

                            // The constructor fetches the socket streams, and start launches the
                            // read loop on its own thread.
                            commThread = new CommThread(bluetoothSocket);
                            commThread.start();

                            // Set only after the reader is started, so a non-null currentDevice
                            // means a CommThread was launched for it.
                            currentDevice = device;

                            logger.debug("sending listener connected");
                            if (listener != null) {
                                listener.connected(true);
                            }
                        } else {
                            try {
                                // Releases the failed socket. Close errors are ignored because the
                                // failure is reported just below.
                                socket.close();
                            } catch (IOException e) {
                            }
                            if (listener != null) {
                                listener.connectionError("Error connecting to device. In Setup Only?");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Clearing currentDevice first lets connectToCachedDevice run again. Closing the thread breaks
     * its blocked read, and the reader then calls listener.disconnected itself.
     */
    public void disconnect() {
        //lose reference so we can connect to another device
        currentDevice = null;
        if (commThread != null) {
            commThread.close();
        }
    }

    /**
     * Drops the data silently when no connection was made. The write runs on the caller's thread
     * and may block.
     */
    public void send(byte[] data) {
        if (commThread != null) {
            commThread.send(data);
        }
    }

    public void showBluetoothEnableRequest(Activity activity) {
        // The user's answer comes back to the Activity's onActivityResult with REQUEST_ENABLE_BT
        // as the request code.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }


    /**
     * Thread to read bytes from bluetooth buffer
     */
    private class CommThread extends Thread {
        private final Logger logger = LoggerFactory.getLogger("CommThread");

        /**
         * Either stream may be null if fetching them failed. send checks outStream before writing.
         */
        private final InputStream inStream;
        private final OutputStream outStream;
        private final BluetoothSocket socket;
        /**
         * Cleared by close. The loop also ends through the IOException that closing the socket
         * raises in a blocked read.
         */
        private boolean running = true;

        public CommThread(BluetoothSocket socket) {
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            //get the socket streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            inStream = tmpIn;
            outStream = tmpOut;
        }

        public void run() {
            logger.info("Bluetooth comm thread started");
            byte[] buffer = new byte[1024];  // buffer store for the stream

            // Keep listening to the InputStream until an exception occurs
            while (running) {
                try {
                    // Blocks until data arrives, and bytes is the count actually read, at most
                    // 1024. Example: a 17-byte reply gives bytes 17, and out becomes a new 17-byte
                    // copy, so the listener may keep it while buffer is reused.
                    int bytes = inStream.read(buffer);

                    //todo: Don't allocate. Reuse byte array
                    // Send the obtained bytes to the listener
                    byte[] out = new byte[bytes];
                    for (int i = 0; i < bytes; i++) {
                        out[i] = buffer[i];
                    }

                    if (listener != null) {
                        listener.receivedData(out);
                    } else {
                        logger.debug("RLT null Comm listener");
                    }

                    logger.debug("bytes read: {} {}", bytes, out);
                } catch (IOException e) {
                    // Any read failure is treated as a lost link, including one caused by close
                    // being called from another thread, so cleanup runs here on the reader thread.
                    e.printStackTrace();
                    close();
                    // the link is gone, so connectToCachedDevice may connect again
                    currentDevice = null;
                    if (listener != null) {
                        listener.disconnected();
                    }
                    break;//stop loop
                }
            }

            logger.info("Bluetooth comm thread stopped");
        }

        /* Call this from the main activity to send data to the remote device */
        public void send(byte[] bytes) {
            if (outStream != null) {
                try {
                    logger.debug("sending {} bytes", bytes.length);
                    outStream.write(bytes);
                    if (listener != null) {
                        listener.sentData(bytes);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    close();
                    if (listener != null) {
                        listener.disconnected();
                    }
                }
            }
        }

        /* Call this from the main activity to shutdown the connection */
        public void close() {
            // running is cleared before the socket closes so the loop cannot go round again.
            // bluetoothSocket is nulled only if close succeeds, which is what turns isConnected
            // false.
            running = false;
            try {
                socket.close();
                bluetoothSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callback object for bluetooth connectivity
     */
    public interface Listener {
        /**
         * Implementations are called from worker threads, so any UI work must be posted to the
         * main thread.
         */
        void error(int e);

        void discovered(boolean discovered);

        /**
         * Only ever invoked with true in this class; failed connects go to connectionError
         * instead.
         */
        void connected(boolean connected);

        void connectionError(String err);

        void disconnected();

        void sentData(byte[] data);

        void receivedData(byte[] data);
    }


}
