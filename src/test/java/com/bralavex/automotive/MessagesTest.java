/*
 * Tests of how replies are framed and logged. A line counts as received when Dakota's commLog
 * holds an entry with " R " followed by that text. The tests cover lines joined across chunks,
 * several lines in one chunk, bytes before '*' dropped, resending after ERROR, replies with an
 * unknown prefix and the size cap on the log.
 */
package com.bralavex.automotive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.standin.StandInInstrument;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Dakota's framing and retries, and MainActivity's split of each reply into code and value. */
public class MessagesTest extends AppTest {

    private List<String> received() {
        List<String> lines = new ArrayList<>();
        // Each entry marked " R " keeps only its text after the marker. An entry ending " R VHTN"
        // gives "VHTN", and sent entries are skipped.
        for (String line : Dakota.getInstance().commLog) {
            if (line.contains(" R ")) {
                lines.add(line.substring(line.indexOf(" R ") + 3));
            }
        }
        return lines;
    }

    private void waitForReceived(String message) {
        waitUntil(message, () -> received().contains(message));
    }

    @Test
    public void repliesAreJoinedSplitAndCleanedOfLeadingBytes() {
        connect();

        // The line arrives in two chunks with a pause between them, and it must still be logged as
        // one VHVT.
        instrument.transmit("*VHVT");
        idle(300);
        instrument.transmit("\r\n");
        waitForReceived("VHVT");

        instrument.transmit("*VHTS\r\n*VHTN\r\n");
        waitForReceived("VHTN");
        List<String> lines = received();
        // Two lines in one chunk must be logged in the order they arrived.
        assertEquals("VHTS", lines.get(lines.indexOf("VHTN") - 1));

        // The bytes before '*' are dropped, and so is the empty line between the frames.
        instrument.transmit("junk*VEVN\r\n");
        waitForReceived("VEVN");

        instrument.transmit("*VHTS\r\n\r\nxx*VEVT\r\n");
        waitForReceived("VEVT");
    }

    @Test
    public void anErrorReplyResendsTheMessageThreeTimesThenAsksForTheMode() {
        instrument = StandInInstrument.pair();
        instrument.set("RXDO", "ERROR");
        launch();

        waitForSent("RHV");
        List<String> sent = instrument.received();
        // RXDO answered with ERROR must be sent exactly three times before the first RHV.
        assertEquals(3, Collections.frequency(sent.subList(0, sent.indexOf("RHV")), "RXDO"));
    }

    @Test
    public void aReplyWithAnUnknownPrefixReachesNoScreen() {
        connect();
        tap("demo mode");
        waitForSent("RHV");

        // the demo screen asks for the mode again after any reply but VHV
        int count = sentCount();
        // After any reply except VHV, the demo screen sends RHV. So no RHV after *QQQ1 shows that
        // the line reached no screen, while VEVN must bring RHV.
        instrument.transmit("*QQQ1\r\n");
        idle(500);
        assertFalse(sentSince(count).contains("RHV"));

        instrument.transmit("*VEVN\r\n");
        waitForSent("RHV", count);
    }

    @Test
    public void theLongestPrefixIsTheCode() {
        connect();
        tap("realtime\ngauges");
        waitForSent("R+?");

        // VBV05 + 123: channel 5, label 12 (HEAD A), reading 3
        instrument.transmit("*VBV05123\r\n");
        assertShows("HEAD A");
        assertEquals("3 ", valueOf("HEAD A"));
    }

    @Test
    public void theCommLogKeepsTheNewest1000() {
        connect();

        StringBuilder burst = new StringBuilder();
        // This sends 1005 lines, QQQ0000 to QQQ1004. With nothing else logged in between, the
        // newest 1000 entries are QQQ0005 to QQQ1004, so 0000 must be gone and 0005 kept.
        for (int i = 0; i < 1005; i++) {
            burst.append(String.format("*QQQ%04d\r\n", i));
        }
        instrument.transmit(burst.toString());
        waitForReceived("QQQ1004");

        assertEquals(1000, Dakota.getInstance().commLog.size());
        assertFalse(received().contains("QQQ0000"));
        assertTrue(received().contains("QQQ0005"));
    }
}
