/*
 * Keeps one shared registry of BIM channels, filled from replies passed into messageReceived after
 * requests sent over Dakota. scan() resets state and sends "RB?". The VBQ reply starts the value
 * phase ("RBV?"), whose VBV replies set each channel's label id and reading. After 17 such replies
 * the part phase ("RBN?") fills part numbers from VBN replies and reports to the Listener. Both
 * phases check again after 2 seconds and resend while too few replies have been counted, using the
 * Handler made in scan(); reloadLabels() reruns the value phase alone and reports to a
 * ReloadListener.
 */
package com.bralavex.automotive;

import android.os.Handler;

import com.bralavex.automotive.comm.Dakota;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BIMManager {

    private final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

    /**
     * One channel's entry, built up over several replies: channel, labelId and reading come from
     * VBV replies and part from VBN replies, so a field can still hold its default when only one
     * kind has arrived. It is an inner class so its display methods can reach the manager's label
     * tables.
     */
    public class BIM {
        public String part;
        public int channel;
        public String unit;
        public int labelId;
        public String reading;

        /**
         * Example: channel 3, part "12-34" and labelId 19 give "03 BIM-12-34 (BOOST)"; while part
         * is still null, %s prints "null" in its place.
         */
        public String displayName() {
            return String.format("%02d BIM-%s (%s)", channel, part, textForLabelId(labelId));
        }

        /**
         * Same zero-padded channel with only the short label, e.g. channel 3 and labelId 34 give
         * "03 TIRE RF".
         */
        public String shortDisplayName() {
            return String.format("%02d %s", channel, shortTextForLabelId(labelId));
        }
    }

    /**
     * bimsUpdated fires after each VBN reply that carries a part; bimScanComplete fires on the
     * 16th VBN reply counted in a pass and again on every later one.
     */
    public interface Listener {
        void bimsUpdated();
        void bimScanComplete();
    }

    /**
     * Called once, when a reload sees a VBV reply for channel 16 or above; the listener is then
     * dropped.
     */
    public interface ReloadListener {
        void reloadComplete();
    }

    /**
     * Created eagerly, so every caller of getInstance() shares the list, counters, handler and
     * listeners below.
     */
    private static BIMManager ourInstance = new BIMManager();

    public static BIMManager getInstance() {
        return ourInstance;
    }

    private Listener listener;

    /**
     * Only one listener is held; a new call replaces it, and null turns the callbacks off because
     * each one is null-checked.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * While true, messageReceived ignores every reply, but requests and timed resends still go
     * out.
     */
    private boolean disabled;

    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(boolean forceDisabled) {
        this.disabled = forceDisabled;
    }

    /**
     * Made in scan() for the calling thread's Looper; until then messageReceived returns early and
     * the resend loops have nowhere to post.
     */
    private Handler handler;

    private ArrayList<BIM> bims = new ArrayList<>();

    private int bimCount = 0;

    /**
     * Replies counted in the current pass of each phase; when a 2-second check finds a count
     * short, it is set back to zero and the pass starts over.
     */
    private int vbqCount = 0;
    private int rbnCount = 0;

    /**
     * Starts a full scan and must run on a thread with a Looper, because new Handler() binds to
     * it. Clearing reloadListener makes later VBV replies count toward the scan instead of ending
     * a reload.
     */
    public void scan() {
        handler = new Handler();

        bims.clear();

        vbqCount = 0;
        rbnCount = 0;

        reloadListener = null;

        // Only the request goes out here; the VBQ reply handled in messageReceived starts the
        // value phase.
        Dakota.getInstance().sendMessage("RB?");
    }

    private ReloadListener reloadListener;

    /**
     * Reruns the value phase on top of the entries from an earlier scan, whose handler loadVBVs
     * posts to. VBV replies then update or add entries without being counted, so no part phase
     * follows.
     */
    public void reloadLabels(ReloadListener listener) {
        reloadListener = listener;
        loadVBVs();
    }

    /**
     * Counts the entries collected so far, which can be fewer than the channels polled because
     * NONE replies add nothing.
     */
    public int bimCount() {
        return bims.size();
    }

    /**
     * Returns null for an index past the end; a negative index passes the check and bims.get
     * throws IndexOutOfBoundsException.
     */
    public BIM getBIM(int index) {
        return index < bims.size() ? bims.get(index) : null;
    }

    /**
     * Linear search, since entries are appended in reply order and list position need not match
     * the channel number. Returns null until that channel has replied with data.
     */
    public BIM bimForChannel(int channel) {

        for (BIM bim : bims) {
            if (bim.channel == channel) {
                return bim;
            }
        }

        return null;
    }

    /**
     * Sends "RBV?" and checks again after 2 seconds. In a scan, fewer than 17 counted replies
     * resets the count and resends, and 17 or more ends the loop. During a reload the count does
     * not grow, so one branch or the other resends every 2 seconds while reloadListener is set.
     */
    private void loadVBVs() {
        Dakota.getInstance().sendMessage("RBV?");

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (vbqCount < 17) {
                    vbqCount = 0;
                    loadVBVs();
                } else if (reloadListener != null) {
                    loadVBVs();
                }
            }
        }, 2000);
    }

    private void loadVBNs() {
        Dakota.getInstance().sendMessage("RBN?");

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 16 is the number of VBN replies a part pass waits for, the same number at which
                // messageReceived reports the scan complete.
                if (rbnCount < 16) {
                    rbnCount = 0;
                    loadVBNs();
                }
            }
        }, 2000);
    }

    /**
     * Sorts each reply by code into the count, value or part phase; the channel is read from
     * message and the data from value.
     */
    public void messageReceived(String message, String code, String value) {

        // Replies that arrive before any scan() are dropped, since the resends they could trigger
        // need the handler.
        if (handler == null) {
            return;
        }

        if (disabled) {
            return;
        }

        // VBQ answers the "RB?" request; its value is stored and the value phase begins.
        if (code.equals("VBQ")) {
            bimCount = util.parseInt(value);
            loadVBVs();
        } else if (code.startsWith("VBV")) {

            // Characters 3 and 4 of message, right after the three-letter prefix, hold the
            // channel; a message shorter than 5 characters throws here.
            int channel = util.parseInt(message.substring(3, 5));

            if (!value.equals("NONE")) {
                //0102 MPH

                int labelId = util.parseInt(value.substring(0,2));
                // The first two characters of value are the label id and the rest is kept as the
                // reading text, e.g. "1912.5" splits into "19" and reading "12.5".
                String val = value.substring(2);

                // An existing entry is updated in place, so a reload refreshes readings without
                // duplicating a channel.
                BIM bim = bimForChannel(channel);

                boolean newBIM = false;

                if (bim == null) {
                    newBIM = true;
                    bim = new BIM();
                    bim.channel = channel;
                }

                bim.labelId = labelId;
                bim.reading = val;

                // Entries are added only when bimForChannel found none, so each channel appears in
                // the list at most once.
                if (newBIM) {
                    bims.add(bim);
                    logger.debug("new bim {} {}", channel, labelId);
                }
            }

            // A reload ends on the first reply for channel 16 or above, NONE or not; clearing the
            // listener sends later replies back to the scan counting below and stops loadVBVs
            // resending.
            if (reloadListener != null) {
                if (channel >= 16) {
                    reloadListener.reloadComplete();
                    reloadListener = null;
                }
            }
            else {
                // During a scan, the 17th VBV reply (channels 0-16) moves the scan on to the
                // part-number phase, once; later replies start no second pass. "NONE" replies
                // count too, so empty channels still advance the scan.
                vbqCount++;
                if (vbqCount == 17) {
                    loadVBNs();
                }
            }
        } else if (code.startsWith("VBN")) {
            // VBN replies carry the channel in the same position as VBV replies.
            int channel = util.parseInt(message.substring(3,5));

            if (!value.equals("NONE")) {

                boolean newBIM = false;

                BIM bim = bimForChannel(channel);

                if (bim == null) {
                    newBIM = true;
                    bim = new BIM();
                    bim.channel = channel;
                }

                // A dash goes in after the second character, e.g. "1234" becomes "12-34"; a value
                // shorter than 2 characters throws.
                bim.part = value.substring(0,2) + "-" + value.substring(2);

                if (newBIM) {
                    bims.add(bim);
                    logger.debug("new bim {}", channel);
                }

                // Listeners hear of each part as it arrives, before the scan is complete.
                if (listener != null) {
                    listener.bimsUpdated();
                }
            }

            // NONE replies count too, so empty channels still complete the pass; because the test
            // is >=, bimScanComplete repeats for every reply past the 16th, including late replies
            // to an earlier request.
            rbnCount++;
            if (rbnCount >= 16) {
                if (listener != null) {
                    listener.bimScanComplete();
                }
            }
        }
    }

    /**
     * Long label for a label id from a VBV reply; ids 14 and 15 and any id outside 0 to 36 give
     * "?".
     */
    public String textForLabelId(int labelId) {
        String text;

        switch (labelId) {
            case 0:
                text = "TEMP";
                break;

            case 1:
                text = "WATER";
                break;

            case 2:
                text = "OIL";
                break;

            case 3:
                text = "TRANS";
                break;

            case 4:
                text = "DIFF";
                break;

            case 5:
                text = "INTAKE";
                break;

            case 6:
                text = "IN";
                break;

            case 7:
                text = "AIR";
                break;

            case 8:
                text = "EGT";
                break;

            case 9:
                text = "EGT A";
                break;

            case 10:
                text = "EGT B";
                break;

            case 11:
                text = "HEAD";
                break;

            case 12:
                text = "HEAD A";
                break;

            case 13:
                text = "HEAD B";
                break;

            case 14:
            case 15:
                text = "?";
                break;

            case 16:
                text = "PSI";
                break;

            case 17:
                text = "FUEL";
                break;

            case 18:
                text = "AIR";
                break;

            case 19:
                text = "BOOST";
                break;

            case 20:
                text = "NOS";
                break;

            case 21:
                text = "VOLT";
                break;

            case 22:
                text = "ALTMTR";
                break;

            case 23:
                text = "AMPS";
                break;

            case 24:
                text = "A/F";
                break;

            case 25:
                text = "COMPASS";
                break;

            case 26:
                text = "LEFT FRONT";
                break;

            case 27:
                text = "RIGHT FRONT";
                break;

            case 28:
                text = "LEFT REAR";
                break;

            case 29:
                text = "RIGHT REAR";
                break;

            case 30:
                text = "TANK";
                break;

            case 31:
                text = "CLOCK";
                break;

            case 32:
                text = "GEAR DATA";
                break;

            case 33:
                text = "TIRE LEFT FRONT";
                break;

            case 34:
                text = "TIRE RIGHT FRONT";
                break;

            case 35:
                text = "TIRE LEFT REAR";
                break;

            case 36:
                text = "TIRE RIGHT REAR";
                break;

            default:
                text = "?";
                break;
        }

        return text;
    }

    /**
     * Same ids and text as textForLabelId except the wheel and tire labels, 26 to 29 and 33 to 36,
     * which are abbreviated, e.g. 33 gives "TIRE LF" instead of "TIRE LEFT FRONT". An id added to
     * one table needs adding to the other.
     */
    public String shortTextForLabelId(int labelId) {

        String text;

        switch (labelId) {
            case 0:
                text = "TEMP";
                break;

            case 1:
                text = "WATER";
                break;

            case 2:
                text = "OIL";
                break;

            case 3:
                text = "TRANS";
                break;

            case 4:
                text = "DIFF";
                break;

            case 5:
                text = "INTAKE";
                break;

            case 6:
                text = "IN";
                break;

            case 7:
                text = "AIR";
                break;

            case 8:
                text = "EGT";
                break;

            case 9:
                text = "EGT A";
                break;

            case 10:
                text = "EGT B";
                break;

            case 11:
                text = "HEAD";
                break;

            case 12:
                text = "HEAD A";
                break;

            case 13:
                text = "HEAD B";
                break;

            case 14:
            case 15:
                text = "?";
                break;

            case 16:
                text = "PSI";
                break;

            case 17:
                text = "FUEL";
                break;

            case 18:
                text = "AIR";
                break;

            case 19:
                text = "BOOST";
                break;

            case 20:
                text = "NOS";
                break;

            case 21:
                text = "VOLT";
                break;

            case 22:
                text = "ALTMTR";
                break;

            case 23:
                text = "AMPS";
                break;

            case 24:
                text = "A/F";
                break;

            case 25:
                text = "COMPASS";
                break;

            case 26:
                text = "L FRONT";
                break;

            case 27:
                text = "R FRONT";
                break;

            case 28:
                text = "L REAR";
                break;

            case 29:
                text = "R REAR";
                break;

            case 30:
                text = "TANK";
                break;

            case 31:
                text = "CLOCK";
                break;

            case 32:
                text = "GEAR DATA";
                break;

            case 33:
                text = "TIRE LF";
                break;

            case 34:
                text = "TIRE RF";
                break;

            case 35:
                text = "TIRE LR";
                break;

            case 36:
                text = "TIRE RR";
                break;

            default:
                text = "?";
                break;
        }

        return text;
    }

    /**
     * Lower end of the value range for a label id; grouped cases share a bound, e.g. 8 to 10 all
     * give 500, and unlisted ids give 0.
     */
    public float lowForLabelId(int labelId) {

        float value;

        switch (labelId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 11:
            case 12:
            case 13:
                value = 100;
                break;

            case 5:
            case 6:
            case 7:
                value = 40;
                break;

            case 8:
            case 9:
            case 10:
                value = 500;
                break;

            case 14:
            case 15:
                value = 0;
                break;

            case 16:
                value = 0;
                break;

            case 17:
                value = 0;
                break;

            case 18:
                value = 0;
                break;

            case 19:
                value = -30;
                break;

            case 20:
                value = 0;
                break;

            case 21:
                value = 0;
                break;

            case 22:
                value = 0;
                break;

            case 23:
                value = 0;
                break;

            case 24:
                value = 10;
                break;

            case 25:
                value = 0;
                break;

            case 26:
                value = 0;
                break;

            case 27:
                value = 0;
                break;

            case 28:
                value = 0;
                break;

            case 29:
                value = 0;
                break;

            case 30:
                value = 0;
                break;

            case 31:
                value = 0;
                break;

            case 32:
                value = 0;
                break;

            case 33:
                value = 0;
                break;

            case 34:
                value = 0;
                break;

            case 35:
                value = 0;
                break;

            case 36:
                value = 0;
                break;

            default:
                value = 0;
                break;
        }

        return value;
    }

    /**
     * Upper end matching lowForLabelId, e.g. label 19 spans -30 to 30 and labels 26 to 29 span 0
     * to 300. Ids 14, 15, 22, 31 and 32, and unlisted ids, give 0 here and in lowForLabelId, a
     * range of zero width.
     */
    public float highForLabelId(int labelId) {

        float value;

        switch (labelId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                value = 320;
                break;

            case 5:
            case 6:
            case 7:
                value = 160;
                break;

            case 8:
            case 9:
            case 10:
                value = 1500;
                break;

            case 11:
            case 12:
            case 13:
                value = 600;
                break;

            case 14:
                value = 0;
                break;

            case 15:
                value = 0;
                break;

            case 16:
                value = 300;
                break;

            case 17:
                value = 100;
                break;

            case 18:
                value = 300;
                break;

            case 19:
                value = 30;
                break;

            case 20:
                value = 1600;
                break;

            case 21:
                value = 50;
                break;

            case 22:
                value = 0;
                break;

            case 23:
                value = 250;
                break;

            case 24:
                value = 20;
                break;

            case 25:
                value = 300;
                break;

            case 26:
            case 27:
            case 28:
            case 29:
                value = 300;
                break;

            case 30:
                value = 300;
                break;

            case 31:
                value = 0;
                break;

            case 32:
                value = 0;
                break;

            case 33:
            case 34:
            case 35:
            case 36:
                value = 100;
                break;

            default:
                value = 0;
                break;
        }

        return value;
    }
}
