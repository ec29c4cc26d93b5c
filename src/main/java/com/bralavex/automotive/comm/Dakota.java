/*
 * Keeps one shared link to the device over a Bluetooth Classic connection and turns it into a
 * stream of text messages. Outgoing text goes through sendMessage into sendQueue, and a SendThread
 * sends each item as "*" + text + "\r\n" through BluetoothClassicManager, then records it in
 * sentQueue. Incoming bytes collect in receiveBuffer until a full "*...\r\n" frame is present.
 * Each frame goes to the Listener and the on-screen log, and it also settles the waiting sentQueue
 * entry. A reply that contains "ERROR" puts that entry back at the front of sendQueue until its
 * tries are used up.
 */
package com.bralavex.automotive.comm;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bralavex.automotive.MainActivity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dakota
{
    private final Logger logger = LoggerFactory.getLogger("Dakota");

    /**
     * Created when the class loads, so the constructor registers bluetoothListener with the
     * manager before any caller can use getInstance().
     */
    private static Dakota ourInstance = new Dakota();
    /**
     * Lines of the form "HH:mm:ss.SSS S|R text". logCommMessage appends to it on the UI thread and
     * drops the oldest line beyond 1000.
     */
    public ArrayList<String> commLog = new ArrayList<String>();
    /**
     * Used only inside logCommMessage's UI-thread runnable, which keeps this SimpleDateFormat on
     * one thread.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    public static Dakota getInstance() {
        return ourInstance;
    }

    /**
     * Written by the connected and disconnected callbacks and read by SendThread's loop. It is the
     * only thing besides replacement that stops a running send thread.
     */
    private boolean isConnected;
    private Context context;

    public interface Listener
    {
        void connected(boolean result);
        void disconnected();
        void discovered(boolean result);
        void recvMessage(String message);
        void sentMessage(String message);
        void error(String message);
        void connectionError(String message);
    }

    public Listener listener = null;
    final String SAVED_PERIPHERAL_ID = "SAVED_PERIPHERAL_ID";

    /**
     * Hands the device to the manager. Success or failure is handled by the bluetoothListener
     * callbacks below.
     */
    public void connect(Context context, BluetoothDevice device) {
        this.context = context;
        BluetoothClassicManager.getInstance().connect(device);
    }

    public void disconnect() {
        BluetoothClassicManager.getInstance().disconnect();
    }

    /**
     * Marks the current send thread. Each SendThread checks it against itself, so starting a new
     * one makes any older thread leave its loops.
     */
    private volatile SendThread sendThread;

    /**
     * Holds partial text between receivedData calls. It is emptied on connect and disconnect so
     * that a fragment from an earlier link is never joined to new data.
     */
    private StringBuffer receiveBuffer = new StringBuffer(256);
    /**
     * A deque so that retries can jump ahead of newer messages: sendMessage adds at the back, and
     * ERROR handling uses addFirst.
     */
    private BlockingDeque<MessageWrapper> sendQueue = new LinkedBlockingDeque<>();
    /**
     * Messages waiting for a reply. cleanupSentQueue empties it before each add, so it holds at
     * most the one most recently sent message.
     */
    private LinkedBlockingQueue<MessageWrapper> sentQueue = new LinkedBlockingQueue<MessageWrapper>();

    private Dakota()
    {
        // From here on, every manager callback is routed through this object.
        BluetoothClassicManager.getInstance().listener = bluetoothListener;
    }

    private BluetoothClassicManager.Listener bluetoothListener = new BluetoothClassicManager.Listener() {
        @Override
        public void discovered(boolean result) {
            if (listener != null) {
                listener.discovered(result);
            }
        }

        @Override
        public void connected(boolean result) {
            if (result) {
                isConnected = true;
                receiveBuffer.setLength(0);
                // A new send thread is started on every successful connect. The previous one ends
                // on its own once isConnected goes false or it is no longer the current one.
                sendThread = new SendThread();
                sendThread.start();
            }

            if (listener != null) {
                listener.connected(result);
            }
        }

        @Override
        public void disconnected() {
            isConnected = false;
            receiveBuffer.setLength(0);

            if (listener != null) {
                listener.disconnected();
            }
        }

        // May receive message fragments or multiple messages at a time. Collect received data until a complete message is received.
        @Override
        public void receivedData(byte[] data) {
            try {
                receiveBuffer.append(new String(data, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            logger.debug("RLT buffer: [{}]", receiveBuffer);

            // skip through any non-start characters
            while(receiveBuffer.length() > 0 && receiveBuffer.charAt(0) != '*') {
                logger.debug("RLT dropping character: {}", receiveBuffer.charAt(0));
                receiveBuffer.deleteCharAt(0);
            }

            int endIdx = receiveBuffer.indexOf("\r\n");
            while(receiveBuffer.length() > 0 && endIdx > -1) {
                // Index 1 skips the leading '*', which the drop loops above guarantee sits at
                // index 0. For example, "xx*RLT1\r\n*AB" loses "xx", and then endIdx is 5. The
                // message becomes "RLT1", and "*AB" stays in the buffer until its "\r\n" arrives.
                final String message = receiveBuffer.substring(1, endIdx);
                receiveBuffer.delete(0, endIdx + "\r\n".length());

                if (listener != null) {
                    listener.recvMessage(message);
                } else {
                    logger.debug("RLT null Dakota listener");
                }

                logCommMessage(message, false);
                logger.debug("RLT message: [{}]", message);
                logger.debug("RLT updated buffer: [{}]", receiveBuffer);

                // the next message may follow stray characters or an empty line
                while(receiveBuffer.length() > 0 && receiveBuffer.charAt(0) != '*') {
                    receiveBuffer.deleteCharAt(0);
                }

                // A reply is matched to whatever is waiting in sentQueue. A new wrapper starts
                // with 3 tries, so ERROR replies resend it at 2 and at 1 tries left. The third
                // ERROR brings it to 0, and "RHV" is queued instead.
                if (message.contains("ERROR")) {
                    MessageWrapper messageWrapper = sentQueue.poll();
                    if (messageWrapper != null) {
                        messageWrapper.tries--;
                        if (messageWrapper.tries > 0) {
                            Dakota.getInstance().sendQueue.addFirst(messageWrapper);
                            logger.debug("resend " + messageWrapper.message);
                        } else {
                            // out of retries
                            Dakota.getInstance().sendMessage("RHV");
                        }
                    }
                } else {
                    // Any other reply counts as confirmation. poll on an empty queue just returns
                    // null.
                    sentQueue.poll();  // remove confirmed item from queue
                }

                // Looking again after each message lets one chunk deliver several messages in
                // order.
                endIdx = receiveBuffer.indexOf("\r\n");
            }

            if (receiveBuffer.length() > 0) {
                logger.debug("RLT incomplete buffer remaining: [{}]", receiveBuffer);
            }
        }

        @Override
        public void sentData(byte[] data) {
        }

        @Override
        public void error(int errorCode) {
            if (listener != null) {
                listener.error("Error");
            }
        }

        @Override
        public void connectionError(String message) {
            if (listener != null) {
                listener.connectionError(message);
            }
        }
    };

    /**
     * Drains sendQueue while connected. It waits 100 ms after each message and 100 ms between
     * empty polls, which paces output to about ten messages a second.
     */
    private class SendThread extends Thread {
        private final Logger logger = LoggerFactory.getLogger("SendThread");

        public void run() {
            byte[] bytes;

            logger.debug("starting");

            while(isConnected && sendThread == this) {
                MessageWrapper messageWrapper;
                while(sendThread == this && (messageWrapper = Dakota.getInstance().sendQueue.pollFirst()) != null) {
                    // Uses the same framing that receivedData expects on input.
                    String message = "*" + messageWrapper.message + "\r\n";
                    try {
                        bytes = message.getBytes("UTF-8");
                        BluetoothClassicManager.getInstance().send(bytes);
                        // Emptying first means only this message can be confirmed or retried. An
                        // earlier message that got no reply is no longer tracked.
                        cleanupSentQueue();
                        sentQueue.add(messageWrapper);
                        logger.debug("sent " + messageWrapper.message);
                        logCommMessage(messageWrapper.message, true);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            logger.debug("stopping");
        }
    }

    /**
     * Can be called from any thread, connected or not. Queued items are not cleared on disconnect,
     * so they are sent once a new SendThread starts.
     */
    public void sendMessage(String message) {
        sendQueue.addLast(new MessageWrapper(message));
    }

    private class MessageWrapper {
        public String message;
        public int tries;
        /**
         * Creation time in milliseconds; the resend path reuses the same wrapper, so this value is
         * not reset.
         */
        public long sent;

        public MessageWrapper(String message) {
            this.message = message;
            this.tries = 3;
            this.sent = System.currentTimeMillis();
        }

        public MessageWrapper(String message, int tries) {
            this.message = message;
            this.tries = tries;
            this.sent = System.currentTimeMillis();
        }
    }

    /**
     * Posts to the UI thread because commLog backs the log fragment's adapter. It needs
     * MainActivity.instance to be set.
     */
    private void logCommMessage(final String message, boolean send) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commLog.add(dateFormat.format(new Date()) + " " + (send?"S":"R") + " " + message);
                if (commLog.size() > 1000) {
                    commLog.remove(0);
                }

                // refresh the log view if it is shown
                if (MainActivity.instance.logFragment != null) {
                    MainActivity.instance.logFragment.adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void cleanupSentQueue() {
        sentQueue.clear();  // flush entire queue
    }

    /**
     * These four methods pass device caching straight through to BluetoothClassicManager.
     */
    public void saveDevice() {
        BluetoothClassicManager.getInstance().saveDeviceToCache();
    }

    public void clearSavedDevice() {
        BluetoothClassicManager.getInstance().clearCachedDevice();
    }

    public boolean haveSavedDevice() {
        return BluetoothClassicManager.getInstance().haveCachedDevice();
    }

    public boolean connectToSavedDevice() {
        return BluetoothClassicManager.getInstance().connectToCachedDevice();
    }
}
