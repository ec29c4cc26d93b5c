/*
 * Status screen that polls the device and formats each reply into a name/value row. configItems
 * creates the rows and keeps references so the reply handlers can update them in place.
 * requestItems pairs each request command with the reply it expects and a handler. Type replies
 * (VTC, VWT, VOT, VFT) only store state that the handler of the next reading uses, so each type
 * request must stay ahead of the reading it qualifies. reqRespDone trims the list to the first ten
 * polls after a one-second delay and restarts at index 0, so the version queries run on the first
 * pass only. BIMManager is disabled while the screen is started.
 */
package com.bralavex.automotive.fragments;

import com.bralavex.automotive.BIMManager;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.NameValueConfig;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;
import com.bralavex.automotive.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagnosticsFragment extends SetupFragment {

    /**
     * These hold the result of the latest type reply (B means BIM) and are read by the matching
     * reading handler that follows.
     */
    private boolean waterBim;
    private boolean oilBim;
    private boolean fuelBim;
    /**
     * This is the tach value from VTC, and 0 makes the tach row show BIM.
     */
    private int vtc;

    private NameValueConfig bluetooth;
    private NameValueConfig speed;
    private NameValueConfig tach;
    private NameValueConfig water;
    private NameValueConfig oil;
    private NameValueConfig fuelSetting;
    private NameValueConfig fuelReading;
    private TextConfig versions;

    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    @Override
    public String getScreenTitle() {
        return "diagnostics";
    }

    @Override
    protected ArrayList<BaseConfig> configItems() {
        ArrayList<BaseConfig> ret = new ArrayList<>();

        bluetooth = new NameValueConfig("bluetoothStatus", "bluetooth status","");
        speed = new NameValueConfig("speed", "speed","");
        tach = new NameValueConfig("tach", "tach","");
        water = new NameValueConfig("water", "water reading","");
        oil = new NameValueConfig("oil", "oil reading","");
        fuelSetting = new NameValueConfig("fuelsetting", "fuel setting","");
        fuelReading = new NameValueConfig("fuelreading", "fuel reading","");
        // Header row: one extra TextConfig per distinct version reply is appended after it.
        versions = new TextConfig("versions", "versions");

        ret.add(bluetooth);
        ret.add(speed);
        ret.add(tach);
        ret.add(water);
        ret.add(oil);
        ret.add(fuelSetting);
        ret.add(fuelReading);
        ret.add(versions);

        return ret;
    }

    @Override
    protected ArrayList<ReqItem> requestItems() {

        // One handler is shared by all 31 RIV queries, from RIV00 to RIV30.
        RespHandler versionHandler = new RespHandler() {
            @Override
            public void handle(String message, String value) {

                // The parsed value is ignored, and the raw message is cut from index 3 with NULs
                // removed. For example, "VIV051234ABCD" gives "051234ABCD", so part is "05", pn is
                // "1234" and version is "ABCD", and the row reads "05:1234ABCD".
                value = message.substring(3).replace("\0", "");
                // The length is checked on the trimmed text, but the untrimmed string is at least
                // as long, so substring(2, 6) can't go out of range. Shorter replies are dropped.
                if (value.trim().length() >= 10) {
                    String part = value.substring(0, 2);
                    // Rows are named by part, so a repeat reply with the same part adds nothing.
                    if (getConfigByName(part) == null) {
                        String pn = value.substring(2, 6);
                        String version = value.substring(6);
                        configItems.add(new TextConfig(part, part + ":" + pn + version));
                        // reload is needed because configItems was changed directly rather than
                        // rebuilt.
                        reload();
                    }
                }
            }
        };

        // List order is the poll order, and each type request must precede the reading it
        // qualifies: RTC before RTT, RWT before RWO, ROT before ROO, RFT before RFO.
        ArrayList<ReqItem> reqItems = new ArrayList<>(Arrays.asList(
            new ReqItem("RHV", "VHV", new RespHandler() {
                @Override
                public void handle(String message, String value) {

                    // Any value other than R, S or T, including empty, shows N/A.
                    if(value.equals("R")) {
                        bluetooth.setValue("Read Only");
                    } else if(value.equals("S")) {
                        bluetooth.setValue("HDX Setup");
                    } else if(value.equals("T")) {
                        bluetooth.setValue("RTX Setup");
                    } else {
                        bluetooth.setValue("N/A");
                    }

                    bluetooth.update();
                }
            }),
            new ReqItem("RSC", "VSC", new RespHandler() {
                @Override
                public void handle(String message, String value) {
                    // For example, "BIM75" shows "75% BIM", while a plain "1200" shows "1200 PPM".
                    if (value.startsWith("BIM")) {
                        int bim = util.parseInt(value.substring(3));
                        speed.setValue(String.format("%d%% BIM", bim));
                    } else {
                        speed.setValue(String.format("%d PPM", util.parseInt(value)));
                    }
                    speed.update();

                }
            }),
            new ReqItem("RTC", "VTC", new RespHandler() {
                @Override
                public void handle(String message, String value) {
                    // The count is only stored here, and the row is written when VTT arrives.
                    vtc = util.parseInt(value);
                }
            }),
            new ReqItem("RTT", "VTT", new RespHandler() {
                @Override
                public void handle(String message, String value) {
                    if(vtc == 0) tach.setValue("BIM");
                    else tach.setValue(String.format("%d %s", vtc, value.equals("H") ? "hi" : "lo"));
                    tach.update();
                }
            }),
            new ReqItem("RWT", "VWT", new RespHandler() {
                @Override
                public void handle(String message, String value) {
                    waterBim = value.equals("B");
                }
            }),
            new ReqItem("RWO", "VWO", new RespHandler() {
                @Override
                public void handle(String message, String value) {

                    if(waterBim) water.setValue("BIM");
                    else {
                        if(value.equals("OPEN")) {
                            water.setValue("OPEN");
                        } else {
                            // For example, "245" shows "245 OHM", and OPEN is passed through as
                            // text.
                            water.setValue(String.format("%d OHM", util.parseInt(value)));
                        }
                    }
                    water.update();
                }
            }),
            new ReqItem("ROT", "VOT", new RespHandler() {
                @Override
                public void handle(String message, String value) {
                    oilBim = value.equals("B");
                }
            }),
            new ReqItem("ROO", "VOO", new RespHandler() {
                @Override
                public void handle(String message, String value) {
                    if(oilBim) oil.setValue("BIM");
                    else {
                        // The reply is in tenths, so "125" becomes 12.5 and shows "12.5 V".
                        oil.setValue(String.format("%.1f V", ((double)util.parseFloat(value))/10));
                    }
                    oil.update();
                }
            }),
            new ReqItem("RFT", "VFT", new RespHandler() {
                @Override
                public void handle(String message, String value) {
                    String val = "unknown";
                    int i = util.parseInt(value);
                    // Codes 0 to 11 map to labels, and any other code leaves "unknown".
                    switch (i) {
                        case 0:
                            val = "manual adj";
                            break;
                        case 1:
                            val = "gm 0-30";
                            break;
                        case 2:
                            val = "gm 0-90";
                            break;
                        case 3:
                            val = "63 vette";
                            break;
                        case 4:
                            val = "gm 40-250";
                            break;
                        case 5:
                            val = "gm 250-40";
                            break;
                        case 6:
                            val = "ford 73-10";
                            break;
                        case 7:
                            val = "ford 20-150";
                            break;
                        case 8:
                            val = "vdo 10-180";
                            break;
                        case 9:
                            val = "sw 240-33";
                            break;
                        case 10:
                            val = "import 112-4";
                            break;
                        case 11:
                            val = "bim";
                            break;
                    }
                    fuelSetting.setValue(val);
                    fuelSetting.update();
                    // Only code 11 sets fuelBim, and the VFO handler that follows reads it.
                    fuelBim = (i == 11);
                }
            }),
            new ReqItem("RFO", "VFO", new RespHandler() {
                @Override
                public void handle(String message, String value) {
                    if(fuelBim) fuelReading.setValue("BIM");
                    else {
                        if(value.equals("OPEN")) {
                            fuelReading.setValue("OPEN");
                        } else {
                            fuelReading.setValue(String.format("%d OHM", util.parseInt(value)));
                        }
                    }
                    fuelReading.update();
                }
            }),
            new ReqItem("RIV00", "VIV00", versionHandler),
            new ReqItem("RIV01", "VIV01", versionHandler),
            new ReqItem("RIV02", "VIV02", versionHandler),
            new ReqItem("RIV03", "VIV03", versionHandler),
            new ReqItem("RIV04", "VIV04", versionHandler),
            new ReqItem("RIV05", "VIV05", versionHandler),
            new ReqItem("RIV06", "VIV06", versionHandler),
            new ReqItem("RIV07", "VIV07", versionHandler),
            new ReqItem("RIV08", "VIV08", versionHandler),
            new ReqItem("RIV09", "VIV09", versionHandler),
            new ReqItem("RIV10", "VIV10", versionHandler),
            new ReqItem("RIV11", "VIV11", versionHandler),
            new ReqItem("RIV12", "VIV12", versionHandler),
            new ReqItem("RIV13", "VIV13", versionHandler),
            new ReqItem("RIV14", "VIV14", versionHandler),
            new ReqItem("RIV15", "VIV15", versionHandler),
            new ReqItem("RIV16", "VIV16", versionHandler),
            new ReqItem("RIV17", "VIV17", versionHandler),
            new ReqItem("RIV18", "VIV18", versionHandler),
            new ReqItem("RIV19", "VIV19", versionHandler),
            new ReqItem("RIV20", "VIV20", versionHandler),
            new ReqItem("RIV21", "VIV21", versionHandler),
            new ReqItem("RIV22", "VIV22", versionHandler),
            new ReqItem("RIV23", "VIV23", versionHandler),
            new ReqItem("RIV24", "VIV24", versionHandler),
            new ReqItem("RIV25", "VIV25", versionHandler),
            new ReqItem("RIV26", "VIV26", versionHandler),
            new ReqItem("RIV27", "VIV27", versionHandler),
            new ReqItem("RIV28", "VIV28", versionHandler),
            new ReqItem("RIV29", "VIV29", versionHandler),
            new ReqItem("RIV30", "VIV30", versionHandler)
        ));
        return reqItems;
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart runs the base start hook first, and BIM handling stays off until onStop
        // turns it back on.
        BIMManager.getInstance().setDisabled(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        BIMManager.getInstance().setDisabled(false);
    }

    @Override
    protected String helpText() {
        return null;
    }

    @Override
    protected void reqRespDone() {
        // This adds a one-second pause before each new polling pass.
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // keep only the first ten requests for the repeating poll
                while(reqItems.size() > 10) {
                    // The first ten entries are RHV through RFO, so all the version queries go and
                    // each type/reading pair stays intact. On later passes the list is already ten
                    // long and nothing is removed.
                    reqItems.remove(reqItems.size()-1);
                }
                // This restarts the cycle from RHV.
                sendRequestAtIndex(0);
            }
        }, 1000);
    }
}
