/*
 * UI tests for the BIM setup screens, driven through AppTest's tap, wait and assert helpers. Each
 * test connects, opens the bim setup entry, taps through screens and checks both what appears on
 * screen and which messages the instrument received. search is the shared start: it runs a search,
 * checks the three listed BIMs and backs out to the BIM menu. A wait given a count checks only
 * messages sent after that count was taken, so an earlier identical message does not satisfy it.
 */
package com.bralavex.automotive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The BIM screens: search, format, and label and warning set points. */
public class BimTest extends AppTest {

    /**
     * Leaves the app on the bim menu after the three BIMs are found, ready for the format, label
     * and warning tests to pick one.
     */
    private void search() {
        connect();
        openSetup("bim");
        tap("search for bims");
        waitForSent("RBN?");
        assertShows("01 BIM-12-345 (TRANS)");
        assertShows("02 BIM-12-346 (OIL)");
        assertShows("03 BIM-12-347 (FUEL)");
        back();
    }

    @Test
    public void searchListsEveryBimFound() {
        search();
        assertTrue(instrument.received().containsAll(java.util.Arrays.asList("RB?", "RBV?", "RBN?")));
    }

    @Test
    public void aSearchFindingNoBimsOffersScanAgain() {
        connect();
        // Builds 17 label replies for channels 0 to 16 and 16 part replies for channels 1 to 16,
        // all reporting NONE, for example "VBV03NONE" and "VBN03NONE".
        String[] labels = new String[17];
        String[] parts = new String[16];
        for (int channel = 0; channel <= 16; channel++) {
            labels[channel] = String.format("VBV%02dNONE", channel);
            if (channel > 0) {
                parts[channel - 1] = String.format("VBN%02dNONE", channel);
            }
        }
        instrument.set("RBV?", labels);
        instrument.set("RBN?", parts);
        openSetup("bim");
        tap("search for bims");
        assertShows("no bims found press back to return to menu. to search again press scan.");

        // Counting from here means the wait below needs a fresh RB? from scan, not the one sent by
        // the first search.
        int count = sentCount();
        tap("scan");
        waitForSent("RB?", count);
    }

    @Test
    public void formatSelectsTheBimAndChangesItsFormat() {
        search();
        tap("format");

        int count = sentCount();
        tap("01 BIM-12-345 (TRANS)");
        waitForSent("SBI01", count);
        waitForSent("RBF", count);
        assertEquals("bim format", activity.getActiveFragment().getScreenTitle());
        assertShows("digital");
        tap("bar");
        waitForSent("SBFB", count);
        tap("digital");
        waitForSent("SBFD", count);
        back();

        // From here the RBF reply is VBFN, and the next BIM is expected to show the cannot-set
        // message instead of the format screen.
        instrument.set("RBF", "VBFN");
        tap("02 BIM-12-346 (OIL)");
        assertShows("Can't set the format for this BIM.");
    }

    @Test
    public void labelReadsNextCurrentPreviousAndSteps() {
        search();
        tap("label");

        int count = sentCount();
        tap("02 BIM-12-346 (OIL)");
        waitForSent("SBI02", count);
        waitForSent("RBLP", count);
        assertShows("TRANS");
        assertShows("OIL");
        assertShows("WATER");

        count = sentCount();
        // Tapping TRANS is expected to send SBLN and then re-read the labels with RBV?. Tapping
        // WATER sends SBLP.
        tap("TRANS");
        waitForSent("SBLN", count);
        waitForSent("RBV?", count);

        count = sentCount();
        tap("WATER");
        waitForSent("SBLP", count);
    }

    @Test
    public void warningSetPointsStepBothWays() {
        search();
        tap("warn lo");
        tap("03 BIM-12-347 (FUEL)");
        waitForSent("RBWP");
        assertShows("160");
        assertShows("150");
        int count = sentCount();
        tap("140");
        waitForSent("SBWP", count);
        // The first back leaves the set-point screen and the second leaves the BIM list, which
        // returns to the menu where "warn hi" is tapped.
        back();
        back();

        tap("warn hi");
        tap("03 BIM-12-347 (FUEL)");
        waitForSent("RBHP");
        assertShows("220");
        count = sentCount();
        tap("230");
        waitForSent("SBHN", count);
    }
}
