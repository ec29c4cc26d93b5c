/*
 * Tests of the setup menu and its screens, apart from lighting and BIM. Each test connects, opens
 * a screen through openSetup or tap, and waits for that screen's first read. It then checks the
 * values shown and the writes sent, counted from a sentCount() taken just before the action. Some
 * replies are replaced with instrument.set before a screen opens, so that the screen's reads get
 * those values. Dialog tests check that a write happens only when the user answers OK.
 */
package com.bralavex.automotive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The setup menu and its screens, lighting and BIM aside. */
public class SetupTest extends AppTest {

    private boolean rtxFlag() {
        // The flag is read from the activity's private preferences and is false when the key is
        // missing.
        return activity.getPreferences(Context.MODE_PRIVATE).getBoolean("isRtxSystem", false);
    }

    private String title() {
        return activity.getActiveFragment().getScreenTitle();
    }

    private boolean enabled(String label) {
        // A row counts as enabled only when both the first View found in it and its Button are
        // enabled.
        return inRow(label, android.view.View.class).isEnabled() && inRow(label, Button.class).isEnabled();
    }

    @Test
    public void theSetupMenuChecksTheModeAndOpensItsScreens() {
        connect();
        // VHVT as the RHV reply must set the RTX flag. Each entry is then opened, its title
        // compared by index with titles, and the screen closed with back.
        instrument.set("RHV", "VHVT");
        tap("setup");
        waitForSent("RHV");
        assertTrue(rtxFlag());

        List<String> titles = Arrays.asList("bluetooth", "speed setup", "tach setup", "gauges", "lighting", "bim setup",
                "display setup", "preset odo", "warn out", "sw sound", "extra input");
        List<String> entries = Arrays.asList("bluetooth", "speed", "tach", "gauges", "lighting", "bim",
                "display", "preset odo", "warn out", "sw sound", "extra input");
        for (int i = 0; i < entries.size(); i++) {
            tap(entries.get(i));
            assertEquals(titles.get(i), title());
            back();
        }
        back();

        // A VHVS reply must clear the flag. It is polled because the reply comes in after the tap.
        instrument.set("RHV", "VHVS");
        tap("setup");
        waitUntil("the RTX flag cleared", () -> !rtxFlag());
        back();

        instrument.set("RHV", "VHVR");
        tap("setup");
        // A VHVR reply must block the menu with a dialog. After OK, the main menu shows again.
        assertTrue(dialogMessage().startsWith("READ ONLY MODE: TO MODIFY SETTINGS"));
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("main menu", title());
    }

    @Test
    public void bluetoothAvailabilityIsSentAndAutoConnectIsKeptInTheApp() {
        connect();
        openSetup("bluetooth");
        waitForSent("RHT");
        assertEquals("always on", valueOf("availablity"));

        int count = sentCount();
        // Choosing "setup only" must send SHTS.
        pick("availablity", "setup only");
        waitForSent("SHTS", count);

        count = sentCount();
        // Auto connect only adds or removes DEVICE_MAC in the app's preferences. The empty list
        // since count proves nothing was sent, and the list's text is the failure message.
        toggle("auto connect", "on");
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).contains("DEVICE_MAC"));
        toggle("auto connect", "off");
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).contains("DEVICE_MAC"));
        idle(300);
        assertEquals(sentSince(count).toString(), 0, sentSince(count).size());
    }

    @Test
    public void speedSetupFollowsTheInstrumentAndSendsUnitAndService() {
        connect();
        openSetup("speed");
        waitForSent("RS?");
        // 1000 miles shown in km becomes 1609, which is 1000 × 1.609 rounded down.
        assertShows("1000 miles");

        int count = sentCount();
        toggle("unit", "km/h");
        waitForSent("SSUK", count);
        assertShows("1609 km");

        // Picking 4023 as the service interval must send SSR05.
        pick("service", "4023");
        waitForSent("SSR05", count);
    }

    @Test
    public void aBimSpeedSignalSwapsTheRowsThatApply() {
        connect();
        openSetup("speed");
        waitForSent("RS?");
        assertTrue(enabled("auto cal"));
        assertFalse(enabled("bim adjust"));

        // Choosing bim must send SSTB. It must also disable auto cal, speed adjust and the pullup
        // and output buttons, and enable bim adjust.
        toggle("signal", "bim");
        waitForSent("SSTB");
        assertFalse(enabled("auto cal"));
        assertFalse(enabled("speed adjust"));
        assertFalse(inRow("pullup", Button.class).isEnabled());
        assertFalse(inRow("output", Button.class).isEnabled());
        assertTrue(enabled("bim adjust"));
    }

    @Test
    public void autoCalStartsPollsAndFinishes() {
        connect();
        openSetup("speed");
        tap("auto cal");

        int count = sentCount();
        tap("start");
        waitForSent("SSAN", count);
        // The reply is changed after start, so the next RSA poll shows 4012 ppm. The wait counts
        // from the current sentCount() so that it needs a new poll.
        instrument.set("RSA", "VSA4012");
        waitForSent("RSA", sentCount());
        assertShows("4012 ppm");

        tap("done");
        // Done must send SSAF and return to speed setup.
        waitForSent("SSAF", count);
        assertEquals("speed setup", title());
    }

    @Test
    public void speedAdjustShowsBothSpeedsAndSendsTheChosenOne() {
        // Location permission is granted before launch so speed adjust can stay open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        connect();
        openSetup("speed");
        tap("speed adjust");

        waitForSent("RSV");
        assertShows("control box speed: 45");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Location.setSpeed takes metres per second, and 20 m/s is about 44.7 mph, shown as 44.
        fix.setSpeed(20);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertShows("gps speed: 44");

        int count = sentCount();
        tap("update");
        // With 45 from the control box and 44 from GPS, update must send SSV048. After 55 is
        // picked, update must send SSV055.
        waitForSent("SSV048", count);
        pick("cal speed", "55");
        tap("update");
        waitForSent("SSV055", count);
    }

    @Test
    public void speedAdjustWithoutLocationAsksForItAndCloses() {
        connect();
        openSetup("speed");
        tap("speed adjust");

        // Without the permission the screen must request ACCESS_FINE_LOCATION and fall back to
        // speed setup.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        waitUntil("the speed screen", () -> "speed setup".equals(title()));
    }

    @Test
    public void tachSendsInputTypeAndCylindersAndShowsApproval() {
        connect();
        openSetup("tach");
        waitForSent("RT?");
        assertEquals("8", valueOf("cylinder"));

        int count = sentCount();
        pick("cylinder", "6");
        waitForSent("STC06", count);
        tap("5v low");
        waitForSent("STTL", count);
        tap("bim");
        // Choosing bim must send STC00.
        waitForSent("STC00", count);
        tap("12v high");
        waitForSent("STTH", count);

        // A VDA line must bring the approval dialog.
        instrument.transmit("*VDA\r\n");
        assertEquals("SEE SYSTEM TO APPROVE CHANGE", dialogMessage());
    }

    @Test
    public void gaugesSendWarningsAndFollowTheWaterUnit() {
        connect();
        openSetup("gauges");
        waitForSent("ROW");
        assertEquals("11.8 v", valueOf("low warn"));
        // 230 f shown in c becomes 110, which is (230 − 32) × 5 / 9.
        assertShows("230 f");

        int count = sentCount();
        // Picking 12.0 must send SVW120.
        pick("low warn", "12.0");
        waitForSent("SVW120", count);

        toggle("unit", "c");
        waitForSent("SWUC", count);
        assertShows("110 c");

        tap("Fuel Setup");
        assertEquals("Fuel Setup", title());
    }

    @Test
    public void fuelSetupScansTheSensorsAndCalibratesByHand() {
        connect();
        openSetup("gauges");
        tap("Fuel Setup");
        // The sensor scan must reach DFT11 and DFT01 and then show "gm 0-30 48%".
        waitForSent("DFT11");
        waitForSent("DFT01");
        assertShows("gm 0-30 48%");

        int count = sentCount();
        pick("fuel input", "manual adj 50%");
        tap("start");
        // With "manual adj 50%", the steps must send SFC0, SFC3, SFC6 and SFC9 in turn. Done must
        // return to gauges.
        waitForSent("SFC0", count);
        tap("continue");
        waitForSent("SFC3", count);
        tap("continue");
        waitForSent("SFC6", count);
        tap("done");
        waitForSent("SFC9", count);
        waitUntil("the gauges screen", () -> "gauges".equals(title()));
    }

    @Test
    public void anApprovalAskedDuringTheSensorScanLetsTheScanFinish() {
        connect();
        // DFT03 first answers VDA, which brings the approval dialog. It is then changed to VFV033
        // before OK, so the scan can go on to DFT11.
        instrument.set("DFT03", "VDA");
        openSetup("gauges");
        tap("Fuel Setup");
        assertEquals("SEE SYSTEM TO APPROVE CHANGE", dialogMessage());

        instrument.set("DFT03", "VFV033");
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        waitForSent("DFT11");
    }

    @Test
    public void rangeLearnResetIsSentOnlyOnOk() {
        connect();
        openSetup("gauges");
        tap("Fuel Setup");
        waitForSent("DFT11");

        int count = sentCount();
        tap("range learn reset");
        assertEquals("Do you really want to reset?", dialogMessage());
        // Cancel must send no SFRRESET. The idle(300) lets any write go out before the check.
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        idle(300);
        assertFalse(sentSince(count).contains("SFRRESET"));

        tap("range learn reset");
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        waitForSent("SFRRESET", count);
    }

    @Test
    public void displayFactorySettingsAreSentOnlyOnOk() {
        connect();
        openSetup("display");
        waitForSent("RDG?");

        int count = sentCount();
        tap("factory settings");
        assertEquals("Do you really want to reset?", dialogMessage());
        // Cancel must send none of the defaults.
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        idle(300);
        assertFalse(sentSince(count).contains("SDG?C"));

        tap("factory settings");
        dialogMessage();
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        waitForSent("SDFRESET", count);
        List<String> sent = sentSince(count);
        // The 19 writes must run in this order, starting at the first SDG?C since count, and SGD1
        // must be both the second write and the last.
        int first = sent.indexOf("SDG?C");
        assertEquals(Arrays.asList("SDG?C", "SGD1", "SDRG", "SDIF", "SDW2", "SDM2", "SDGA123", "SDGA221", "SDGA322",
                "SDGA424", "SDGB136", "SDGB237", "SDGB334", "SDGB435", "SDGC128", "SDGC227", "SDGC329", "SDGC430", "SGD1"),
                sent.subList(first, first + 19));
    }

    @Test
    public void popupLocationsAreSent() {
        connect();
        openSetup("display");

        tap("info popup");
        waitForSent("RDM");
        // The location value is compared with its trailing space.
        assertEquals("3 ", valueOf("location"));
        int count = sentCount();
        pick("location", "2");
        waitForSent("SDM2", count);
        back();

        tap("warn popup");
        waitForSent("RDW");
        pick("location", "4");
        // Both waits count from before the first pick, so SDW4 only has to come after it.
        waitForSent("SDW4", count);
    }

    @Test
    public void groupSetReadsAndSendsTheScreens() {
        connect();
        openSetup("display");
        tap("group set");
        waitForSent("RDGA4");
        // Group A is read up to RDGA4, and s1 must show "range".
        assertEquals("range", valueOf("s1"));

        int count = sentCount();
        pick("group", "B");
        // Picking B must read RDGB1 to RDGB4 and show "water" in s3. Picking "bim ch1 TRANS" for
        // s1 must send SDGB100.
        waitForSent("RDGB1", count);
        waitForSent("RDGB4", count);
        assertEquals("water", valueOf("s3"));
        pick("s1", "bim ch1 TRANS");
        waitForSent("SDGB100", count);
    }

    @Test
    public void aGroupChosenWhileTheLastOneLoadsEndsItsChain() {
        connect();
        // RDGA2 is set without a reply value.
        instrument.set("RDGA2");
        openSetup("display");
        tap("group set");
        waitForSent("RDGA2");

        int count = sentCount();
        pick("group", "B");
        waitForSent("RDGB4", count);
        // After B has loaded, the late VDGA221 reply must not lead to RDGA3, and s2 must show
        // "fuel".
        instrument.transmit("*VDGA221\r\n");
        idle(500);
        assertFalse(sentSince(count).contains("RDGA3"));
        assertEquals("fuel", valueOf("s2"));
    }

    @Test
    public void presetOdoSavesTheMileageOnYes() {
        connect();
        openSetup("preset odo");
        waitForSent("RMC");
        assertShows("45");

        int count = sentCount();
        tap("save");
        assertEquals("Is 45 miles the correct milage?", dialogMessage());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // Yes must send SMC000045 and return to the setup menu.
        waitForSent("SMC000045", count);
        waitUntil("the setup menu", () -> "setup menu".equals(title()));
    }

    @Test
    public void presetOdoInKilometresConverts() {
        connect();
        // With VSUK the odometer shows 72, which is 45 × 1.609 rounded down, but the save still
        // sends SMC000045.
        instrument.set("RSU", "VSUK");
        openSetup("preset odo");
        waitForSent("RMC");
        assertShows("72");

        int count = sentCount();
        tap("save");
        assertEquals("Is 72 kilometers the correct milage?", dialogMessage());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        waitForSent("SMC000045", count);
    }

    @Test
    public void presetOdoPastItsMilesCannotBeSet() {
        connect();
        // A VMRNONE reply must disable both the miles input and save.
        instrument.set("RMR", "VMRNONE");
        openSetup("preset odo");
        waitForSent("RMC");
        idle(300);

        assertFalse(inRow("miles", EditText.class).isEnabled());
        assertFalse(((TextView) find("save")).isEnabled());
    }

    @Test
    public void warnOutSendsToneVolumeAndTests() {
        connect();
        openSetup("warn out");
        waitForSent("RNS");

        int count = sentCount();
        // Picking tone 7 must send SNT07.
        pick("buzzer tone", "7");
        waitForSent("SNT07", count);
        slide("buzzer volume", 8);
        waitForSent("DNV", count);
        // Sliding the volume to 8 must send SNV08 before the DNV play request.
        assertTrue(sentSince(count).indexOf("SNV08") < sentSince(count).indexOf("DNV"));
        tap("test buzzer");
        waitForSent("DNT", count);
    }

    @Test
    public void outputAndBuzzerSetsSendTheirSwitchesAndListTheBims() {
        connect();
        openSetup("warn out");
        tap("output set");
        // Output set reads up to RNOB16 and lists the BIMs. Turning volt off must send SNOVF.
        waitForSent("RNOB16");
        assertShows("BIM 01 TRANS");
        assertShows("BIM 16 NONE");
        int count = sentCount();
        toggle("volt", "off");
        waitForSent("SNOVF", count);
        back();

        tap("buzzer set");
        waitForSent("RNBB16");
        assertShows("BIM 03 FUEL");
        toggle("oil", "off");
        // Buzzer set reads up to RNBB16. Turning oil off must send SNBOF, counted from the earlier
        // start.
        waitForSent("SNBOF", count);
    }

    @Test
    public void switchSoundSendsAndPlaysItsSettings() {
        connect();
        openSetup("sw sound");
        waitForSent("RCS");

        int count = sentCount();
        slide("duration", 3);
        waitForSent("DCD", count);
        // Each slider must send its value, SCD03 or SCV09, along with its DCD or DCV request.
        assertTrue(sentSince(count).contains("SCD03"));
        slide("volume", 9);
        waitForSent("DCV", count);
        assertTrue(sentSince(count).contains("SCV09"));
        pick("speed cnt volume", "high");
        waitForSent("SCSH", count);
    }

    @Test
    public void extraInputWithoutDoorOpenSupportShowsTheShortList() {
        instrument = com.bralavex.automotive.standin.StandInInstrument.pair();
        // RXDO is set without a reply value, so the short list shows. The wait rows are missing
        // and RXWL is never sent.
        instrument.set("RXDO");
        launch();
        waitForSent("RXDO");
        openSetup("extra input");

        waitForSent("RXNT");
        idle(300);
        assertTrue(find("ex(-) input") != null);
        assertTrue(find("wait(+) input") == null);
        assertFalse(instrument.received().contains("RXWL"));
    }

    @Test
    public void extraInputSendsLabelsSwitchesAndDoorOpen() {
        connect();
        openSetup("extra input");
        waitForSent("RX4T");
        assertTrue(find("open door input") != null);

        int count = sentCount();
        EditText label = (EditText) find("horn");
        android.text.SpannableString typed = new android.text.SpannableString("c;r");
        typed.setSpan(new android.text.style.UnderlineSpan(), 0, 3, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setText("");
        label.append(typed);
        // The appended text "c;r" must show as "cr", without the ';'.
        assertEquals("cr", label.getText().toString());
        label.setText("car");
        label.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // "car" goes out upper-cased and padded with spaces to eight characters, "CAR" plus five
        // spaces. An empty label sends eight spaces.
        waitForSent("SXPLCAR     ", count);
        label.setText("");
        label.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForSent("SXPL        ", count);

        toggle("display", "on change");
        waitForSent("SXPDC", count);
        toggle("type", "warn");
        waitForSent("SXPTW", count);

        pick(find("off"), "extra +");
        // Choosing "extra +" must send SXDOP and disable the display row, while lights stays
        // enabled.
        waitForSent("SXDOP", count);
        waitUntil("the ex+ rows disabled", () -> !inRow("display", Button.class).isEnabled());
        assertTrue(find("lights").isEnabled());
    }
}
