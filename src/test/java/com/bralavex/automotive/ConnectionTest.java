/*
 * Robolectric tests of how the app finds, chooses, keeps and loses its Bluetooth link to an
 * instrument. Each test drives the activity from launch and checks the screen shown, the dialogs,
 * the saved preferences and the messages the instrument received. Most tests start from connect()
 * with one paired instrument. The cases with several instruments or a failing socket pair their
 * own through StandInInstrument.pair before launch(), so that pairing is already in place when the
 * activity starts.
 */
package com.bralavex.automotive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;

import com.bralavex.automotive.comm.BluetoothClassicManager;
import com.bralavex.automotive.comm.BluetoothLEManager;
import com.bralavex.automotive.fragments.SelectDeviceFragment;
import com.bralavex.automotive.standin.StandInInstrument;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.UUID;

public class ConnectionTest extends AppTest {

    @Test
    public void connectsToThePairedInstrumentAndAsksForDoorOpenSupport() {
        connect();

        assertShows("HDX-1234");
        // Showing the name is not enough: the app must also store _doorOpenCompatible in its
        // private preferences and must have sent RXDO. The flag is polled with waitUntil rather
        // than read once.
        waitUntil("door open support recorded", () ->
                activity.getPreferences(Context.MODE_PRIVATE).getBoolean("_doorOpenCompatible", false));
        assertTrue(instrument.received().contains("RXDO"));
    }

    @Test
    public void withTwoInstrumentsAndNoneSavedTheChosenOneIsConnected() {
        // Two paired instruments and no saved address must open the device list. The tapped entry
        // becomes the link, shown by RXDO being sent and HDX-2222 appearing.
        instrument = StandInInstrument.pair(new StandInInstrument("HDX-1111", "00:11:22:33:44:01"),
                new StandInInstrument("HDX-2222", "00:11:22:33:44:02"));
        launch();

        assertTrue(activity.getActiveFragment() instanceof SelectDeviceFragment);
        tap("HDX-2222");
        waitForSent("RXDO");
        assertShows("HDX-2222");
    }

    @Test
    public void withTwoInstrumentsTheSavedOneIsConnectedWithoutTheList() {
        // The address goes into the "MainActivity" preferences file, which is the name
        // Activity.getPreferences uses for an activity of that class. The app therefore reads it
        // as its saved device and must connect to HDX-2222 without showing the list.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putString("DEVICE_MAC", "00:11:22:33:44:02").commit();
        instrument = StandInInstrument.pair(new StandInInstrument("HDX-1111", "00:11:22:33:44:01"),
                new StandInInstrument("HDX-2222", "00:11:22:33:44:02"));
        launch();

        assertFalse(activity.getActiveFragment() instanceof SelectDeviceFragment);
        waitForSent("RXDO");
        assertShows("HDX-2222");
    }

    @Test
    public void theBluetoothEnableRequestIsStarted() {
        launch();
        // Both managers are asked for the enable prompt. The recorded starts must include one with
        // REQUEST_ENABLE_BT as its request code and one whose action is ACTION_REQUEST_ENABLE.
        BluetoothClassicManager.getInstance().showBluetoothEnableRequest(activity);
        BluetoothLEManager.getInstance().showBluetoothEnableRequest(activity);
        assertEquals(BluetoothClassicManager.REQUEST_ENABLE_BT, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutBluetoothTheUserIsTold() {
        // The Bluetooth system feature is turned off before launch, so startup must end in the
        // unavailable message rather than a connect attempt.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, false);
        launch();
        assertEquals("Bluetooth isn't available on this device.", dialogMessage());
    }

    @Test
    public void withBluetoothOffTheUserIsAskedToEnableIt() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        // The feature is present but the default adapter is disabled, so the app must ask the user
        // to enable Bluetooth in settings.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch();
        assertEquals("You must go to setting and enable bluetooth.", dialogMessage());
    }

    @Test
    public void pausingDropsTheLinkAndResumingReconnects() {
        connect();

        controller.pause();
        waitUntil("the link to drop", () -> activity.getActiveFragment() instanceof SelectDeviceFragment);
        controller.resume();
        // The condition checks both the link and the screen, so a resume that only leaves the list
        // without linking again does not pass.
        waitUntil("the main menu again", () -> instrument.linked()
                && !(activity.getActiveFragment() instanceof SelectDeviceFragment));
        assertShows("HDX-1234");
    }

    @Test
    public void aLostLinkOpensTheDeviceList() {
        connect();

        // Stopping the instrument ends the link from its side. The device list must open, still
        // naming HDX-1234.
        instrument.stop();
        waitUntil("the device list", () -> activity.getActiveFragment() instanceof SelectDeviceFragment);
        assertShows("HDX-1234");
    }

    @Test
    public void aFailedConnectShowsTheErrorAndOpensTheDeviceList() throws IOException {
        instrument = StandInInstrument.pair();
        // The socket is made for the paired device with the test's service UUID, closed, and given
        // a connect exception before launch. The app's connect must then fail with the shown text
        // and fall back to the device list.
        BluetoothSocket socket = instrument.device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        socket.close();
        shadowOf(socket).setConnectException(new IOException("refused"));
        launch();

        assertShows("Error connecting to device. In Setup Only?");
        assertTrue(activity.getActiveFragment() instanceof SelectDeviceFragment);
    }
}
