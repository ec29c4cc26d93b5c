/*
 * Stand-in for the Bluetooth instrument, which these machines do not have. It pairs itself with
 * Robolectric's shadow adapter and answers on the shadow RFCOMM socket, from the table in
 * instrument.txt:
 *   R<code>           the table's reply lines for that request
 *   S<code><value>    the entry R<code> with the longest code the message starts with now answers
 *                     V<code><value>, and that line is sent back
 *   anything else     the table's lines for exactly that message
 *   no entry          ERROR
 * Frames are "*" + text + "\r\n" both ways. A test can set entries and read what the app sent.
 */
package com.bralavex.automotive.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class StandInInstrument {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final Map<String, List<String>> table = new HashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final Queue<String> unasked = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private volatile boolean linked;
    private BluetoothSocket socket;

    public StandInInstrument(String name, String mac) {
        device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        load();
    }

    /** Bluetooth on, the instruments bonded, the first one answering on the shared socket. */
    public static StandInInstrument pair(StandInInstrument... instruments) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        HashSet<BluetoothDevice> bonded = new HashSet<>();
        for (StandInInstrument instrument : instruments) {
            bonded.add(instrument.device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        instruments[0].start();
        return instruments[0];
    }

    public static StandInInstrument pair() {
        return pair(new StandInInstrument("HDX-1234", "00:11:22:33:44:55"));
    }

    private void load() {
        InputStream in = StandInInstrument.class.getResourceAsStream("/instrument.txt");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split(" \\| ");
                set(parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void set(String request, String... replies) {
        synchronized (table) {
            table.put(request, new ArrayList<>(Arrays.asList(replies)));
        }
    }

    /** Every message the app has sent, oldest first. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Sends these bytes as they are, unasked, in one write. */
    public void transmit(String raw) {
        unasked.add(raw);
    }

    /** True while the app holds the link open. */
    public boolean linked() {
        return linked;
    }

    /** The instrument goes away: the app's reads fail, as when the link drops. */
    public void stop() {
        running = false;
    }

    /**
     * Each link is served by a thread of its own. A piped read fails once the thread that wrote
     * to the pipe has ended, so when the app closes the link, or the instrument stops, that
     * thread ends and the app's reads fail, as with a real socket; a new thread then waits on a
     * new socket for the next connect.
     */
    private void start() {
        start(null, null);
    }

    private void start(final Thread previous, final PipedOutputStream previousFeeder) {
        socket = takeSocket();
        final PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                hangUp(previous, previousFeeder);
                serve();
                final Thread served = Thread.currentThread();
                if (running) {
                    ShadowBluetoothDevice.reset();
                    start(served, feeder);
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            hangUp(served, feeder);
                        }
                    }).start();
                }
            }
        }, "stand-in instrument");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Once the writer has ended, the app's waiting read is woken until it sees that and fails.
     */
    private static void hangUp(Thread writer, PipedOutputStream feeder) {
        if (writer == null) {
            return;
        }
        try {
            writer.join();
            for (int i = 0; i < 3; i++) {
                feeder.flush();
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private BluetoothSocket takeSocket() {
        try {
            return device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve() {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        StringBuilder frame = new StringBuilder();
        byte[] buffer = new byte[256];
        try {
            while (running) {
                if (socket.isConnected()) {
                    linked = true;
                } else if (linked) {
                    linked = false;
                    return;
                }
                String raw = unasked.poll();
                if (raw != null && linked) {
                    shadow.getInputStreamFeeder().write(raw.getBytes(StandardCharsets.UTF_8));
                    shadow.getInputStreamFeeder().flush();
                }
                InputStream sink = shadow.getOutputStreamSink();
                int available = sink.available();
                if (available == 0) {
                    Thread.sleep(5);
                    continue;
                }
                int count = sink.read(buffer, 0, Math.min(available, buffer.length));
                frame.append(new String(buffer, 0, count, StandardCharsets.UTF_8));
                int end;
                while ((end = frame.indexOf("\r\n")) > -1) {
                    String text = frame.substring(frame.indexOf("*") + 1, end);
                    frame.delete(0, end + 2);
                    received.add(text);
                    for (String reply : answer(text)) {
                        shadow.getInputStreamFeeder().write(("*" + reply + "\r\n").getBytes(StandardCharsets.UTF_8));
                    }
                    shadow.getInputStreamFeeder().flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<String> answer(String text) {
        synchronized (table) {
            if (text.startsWith("S")) {
                String best = null;
                for (String request : table.keySet()) {
                    if (request.startsWith("R") && text.startsWith(request.substring(1), 1)
                            && (best == null || request.length() > best.length())) {
                        best = request;
                    }
                }
                if (best != null) {
                    String reply = "V" + text.substring(1);
                    set(best, reply);
                    return Collections.singletonList(reply);
                }
            } else if (table.containsKey(text)) {
                return table.get(text);
            }
            return Collections.singletonList("ERROR");
        }
    }
}
