/*
 * Tests of the diagnostics screen after connect(). Once RIV30 has gone out, every row must hold
 * the instrument's canned replies. The request chain is then checked three ways: it must start
 * another pass, resend a request answered with ERROR, and restart from RHV when a reply it did not
 * ask for arrives.
 */
package com.bralavex.automotive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;

/** The diagnostics screen and the request chain of SetupFragment it runs on. */
public class DiagnosticsTest extends AppTest {

    @Test
    public void theChainFillsEveryRowAndPollsAgain() {
        connect();
        tap("diagnostics");
        waitForSent("RIV30");

        assertEquals("HDX Setup", valueOf("bluetooth status"));
        assertEquals("1500 PPM", valueOf("speed"));
        assertEquals("8 hi", valueOf("tach"));
        assertEquals("120 OHM", valueOf("water reading"));
        assertEquals("12.5 V", valueOf("oil reading"));
        assertEquals("gm 0-30", valueOf("fuel setting"));
        assertEquals("45 OHM", valueOf("fuel reading"));
        assertTrue(find("00:CB011.04") != null);
        assertTrue(find("02:TA022.10") != null);

        // the last reply ends the chain; the second pass polls the ten readings, fuel included
        int count = instrument.received().indexOf("RIV30") + 1;
        // count is the index just after the first RIV30. If RIV30 sits at index 40, count is 41,
        // and get(41) must be RHV, the first request of the next pass.
        instrument.set("RFO", "VFO060");
        waitForSent("RFO", count);
        assertEquals("RHV", instrument.received().get(count));
        waitUntil("the new fuel reading", () -> "60 OHM".equals(valueOf("fuel reading")));
        // Waiting from the current sentCount() proves yet another pass begins. No request sent
        // from count onward may be RIV00.
        waitForSent("RHV", sentCount());
        assertTrue(!sentSince(count).contains("RIV00"));
    }

    @Test
    public void anErrorReplyResendsTheRequest() {
        connect();
        // An ERROR reply to RTC must make the screen send RTC at least twice, while the screen
        // stays on diagnostics.
        instrument.set("RTC", "ERROR");
        tap("diagnostics");

        waitUntil("RTC sent again", () -> Collections.frequency(instrument.received(), "RTC") >= 2);
        assertEquals("diagnostics", activity.getActiveFragment().getScreenTitle());
    }

    @Test
    public void anUnmatchedReplyRestartsTheChain() {
        connect();
        // RFO is set without a reply value. Once RFO has gone out, the unrelated *VXDOF line must
        // make the chain start over with RHV.
        instrument.set("RFO");
        tap("diagnostics");
        waitForSent("RFO");

        int count = sentCount();
        instrument.transmit("*VXDOF\r\n");
        waitForSent("RHV", count);
    }
}
