/*
 * Tests of the main menu's screens: the log overlay, help, realtime gauges, information and demo
 * mode. Each test connects first and checks the texts shown and the messages sent. The overlay and
 * help tests also check that back returns to the screen underneath.
 */
package com.bralavex.automotive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.bralavex.automotive.fragments.RealtimeGaugesFragment;
import com.bralavex.automotive.fragments.setup.BluetoothFragment;

import org.junit.Test;

import java.util.Date;

/** The main menu's screens, the log overlay and the help screen. */
public class MainScreensTest extends AppTest {

    @Test
    public void theLogOverlayShowsSentAndReceivedLinesUntilBack() {
        connect();
        openSetup("bluetooth");
        waitForSent("RHT");

        // Holding and releasing home opens the log over the bluetooth screen. Its lines must end
        // in " S RHT" for the sent request and " R VHTN" for the reply.
        holdAndRelease(R.id.home);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.log_container).getVisibility());
        waitUntil("the log lines", () -> texts().stream().anyMatch(t -> t.getText().toString().endsWith(" S RHT"))
                && texts().stream().anyMatch(t -> t.getText().toString().endsWith(" R VHTN")));
        assertTrue(activity.getActiveFragment() instanceof BluetoothFragment);

        back();
        // Back must close only the log: logFragment is cleared, the container turns INVISIBLE and
        // BluetoothFragment stays active.
        assertNull(activity.logFragment);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.log_container).getVisibility());
        assertTrue(activity.getActiveFragment() instanceof BluetoothFragment);
    }

    @Test
    public void helpShowsTheScreensTextUntilBack() {
        connect();
        openSetup("bluetooth");

        press(R.id.help);
        assertShows("help");
        // The help text must be the bluetooth screen's own, found by its opening words.
        assertTrue(texts().stream().anyMatch(t -> t.getText().toString().startsWith("BLUETOOTH SETUP\n\nAvailability:")));

        back();
        assertShows("bluetooth");
    }

    @Test
    public void realtimeGaugesShowTheReadingsUntilLeft() {
        connect();
        tap("realtime\ngauges");
        waitForSent("R+?");

        assertShows("45 MPH");
        assertShows("3200 RPM");
        assertShows("12.6 V");
        assertShows("185 F");
        assertShows("40 PSI");
        assertShows("75 %");
        // The value is compared with its trailing space, as the row shows it.
        assertEquals("180 ", valueOf("TRANS"));

        // The VSVND reply must replace the reading with "NO DATA".
        instrument.transmit("*VSVND\r\n");
        assertShows("NO DATA");

        int count = sentCount();
        press(R.id.back);
        // Leaving the gauges must send R-? and SEVF.
        waitForSent("R-?", count);
        waitForSent("SEVF", count);
    }

    @Test
    public void realtimeGaugesMadeAgainShowTheReadings() {
        connect();
        tap("realtime\ngauges");
        assertShows("45 MPH");

        android.support.v4.app.Fragment gauges = activity.getActiveFragment();
        // Detaching and attaching remakes the gauges' view on the same fragment. R+? must be sent
        // again and the readings must return.
        activity.getSupportFragmentManager().beginTransaction().detach(gauges).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(gauges).commitNow();
        int count = sentCount();
        waitForSent("R+?", count);
        assertShows("45 MPH");
        assertShows("12.6 V");
    }

    @Test
    public void realtimeWaterInCelsiusIsLabelledC() {
        connect();
        tap("realtime\ngauges");
        waitForSent("R+?");

        instrument.transmit("*VWUC\r\n*VWV212\r\n");
        // 212 in Fahrenheit converts to 100 by (212 − 32) × 5 / 9. Once VWUC has switched the
        // unit, the reading must be labelled C.
        assertShows("100 C");
    }

    @Test
    public void openingTheLogFromTheGaugesKeepsThem() {
        connect();
        tap("realtime\ngauges");
        waitForSent("R+?");

        // Opening the log over the gauges and closing it must keep RealtimeGaugesFragment active.
        holdAndRelease(R.id.home);
        assertNotNull(activity.logFragment);
        back();
        assertTrue(activity.getActiveFragment() instanceof RealtimeGaugesFragment);
    }

    @Test
    public void informationShowsVersionBuildDateAndWebsite() {
        connect();
        tap("information");

        assertEquals("1.0", valueOf("app version"));
        // The expected text is Date.toString of that epoch-millisecond value, so it follows the
        // test machine's time zone.
        assertEquals(new Date(1530195536595L).toString(), valueOf("built"));
        assertEquals("link ", valueOf("gaugeworks website"));
    }

    @Test
    public void demoModeTurnsOnAndOff() {
        connect();
        tap("demo mode");
        waitForSent("RHV");

        int count = sentCount();
        tap("on");
        // Both waits count from the same start. SEVN must follow on and SEVF must follow off.
        waitForSent("SEVN", count);
        tap("off");
        waitForSent("SEVF", count);
    }

    @Test
    public void demoModeInReadOnlyModeTellsTheUserAndLeaves() {
        connect();
        // A VHVR reply to RHV must block demo mode with a dialog. After OK, the screen naming
        // HDX-1234 shows again.
        instrument.set("RHV", "VHVR");
        tap("demo mode");

        assertTrue(dialogMessage().startsWith("READ ONLY MODE: TO RUN DEMO MODE"));
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertShows("HDX-1234");
    }
}
