/*
 * Checks what the app shows when Bluetooth is present and switched on but no instrument is bonded:
 * every entry of the main menu, and a dialog saying the device must be paired in Bluetooth
 * settings.
 */
package com.bralavex.automotive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    @Test
    public void withNoPairedInstrumentShowsTheMenuAndAsksToPair() {
        // Only the feature and an enabled adapter are set here; unlike StandInInstrument.pair, no
        // devices are bonded and no instrument answers.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        launch();

        // The gauges entry is expected with its line break, as two lines of text.
        for (String entry : new String[] {"setup", "realtime\ngauges", "diagnostics", "information", "demo mode"}) {
            assertTrue(entry, shows(entry));
        }
        assertEquals("Northwind Instruments devices must be paired using Bluetooth settings.", dialogMessage());
    }
}
