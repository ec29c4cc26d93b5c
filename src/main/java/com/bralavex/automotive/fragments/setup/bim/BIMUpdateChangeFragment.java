/*
 * Edits one setting of one BIM, chosen by updateType as label, low warning or high warning,
 * through a previous/current/next strip. start() reads the three values one at a time: it asks for
 * next, and each reply fills the row named by currentReq and sends the request for the following
 * one, in the order next, current, previous. Progress hides once all three have arrived. Choosing
 * the previous or next row sends a step command and calls start() again. After such a step, the
 * previous reply also reloads BIM labels and refreshes the name row.
 */
package com.bralavex.automotive.fragments.setup.bim;

import com.bralavex.automotive.BIMManager;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.SpacerConfig;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;
import com.bralavex.automotive.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BIMUpdateChangeFragment extends SetupFragment {
    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    /**
     * Marks which of the three reads is in flight. Replies carry no such marker, so this value
     * alone decides which row a reply fills.
     */
    private enum ReqType {
        Current,
        Previous,
        Next
    }

    private TextConfig bimName, previous, current, next;
    public BIMManager.BIM bim;
    public BIMUpdateSelectFragment.UpdateType updateType;

    /**
     * Each flag is set when its row's reply arrives and cleared by start(). Progress hides only
     * when all three are true.
     */
    private boolean gotPrevious;
    private boolean gotCurrent;
    private boolean gotNext;

    private ReqType currentReq;
    /**
     * This is true only between a step command and the end of the following read chain. The label
     * reload therefore runs once per step and not on the first load.
     */
    private boolean updateBIMS;

    public String getScreenTitle() {
        String title = "";
        switch (updateType){
            case Label:
                title = "label";
                break;
            case WarnLow:
                title = "warn lo";
                break;
            case WarnHigh:
                title = "warn hi";
                break;
        }
        return title;
    }

    protected ArrayList<BaseConfig> configItems() {
        bimName = new TextConfig("name", bim.displayName());
        previous = new TextConfig("previous", "");
        previous.setDecorator(TextConfig.Decorator.Up);
        current = new TextConfig("current", "");
        current.setDecorator(TextConfig.Decorator.Selected);
        next = new TextConfig("next", "");
        next.setDecorator(TextConfig.Decorator.Down);

        return new ArrayList<BaseConfig>(Arrays.asList(
                bimName,
                new SpacerConfig("spacer", 15),
                previous,
                current,
                next
        ));
    }

    /**
     * Example for Label: RBLN is sent here. The VBL reply fills next and sends RBLC, the next
     * reply fills current and sends RBLP, and the last reply fills previous.
     */
    protected void start() {
        gotPrevious = false;
        gotCurrent = false;
        gotNext = false;
        showProgress("Loading");

        currentReq = ReqType.Next;
        switch (updateType) {
            case Label:
                Dakota.getInstance().sendMessage("RBLN");
                break;
            case WarnLow:
                Dakota.getInstance().sendMessage("RBWN");
                break;
            case WarnHigh:
                Dakota.getInstance().sendMessage("RBHN");
                break;
        }
    }

    /**
     * Rows 2 and 4 are previous and next. A row showing not allowed sends nothing. Otherwise the
     * step command for the current updateType is sent, and start() reads the whole strip again.
     */
    protected void selected(int index) {
        if (index == 2) {
            if (!previous.getText().equals("not allowed")) {
                switch (updateType) {
                    case Label:
                        Dakota.getInstance().sendMessage("SBLP");
                        break;
                    case WarnLow:
                        Dakota.getInstance().sendMessage("SBWP");
                        break;
                    case WarnHigh:
                        Dakota.getInstance().sendMessage("SBHP");
                        break;
                }
                updateBIMS = true;
                start();
            }
        }
        else if (index == 4) {
            if (!next.getText().equals("not allowed")) {
                switch (updateType) {
                    case Label:
                        Dakota.getInstance().sendMessage("SBLN");
                        break;
                    case WarnLow:
                        Dakota.getInstance().sendMessage("SBWN");
                        break;
                    case WarnHigh:
                        Dakota.getInstance().sendMessage("SBHN");
                        break;
                }
                updateBIMS = true;
                start();
            }
        }
    }

    protected void stop(){}

    protected String helpText() {
        return null;
    }

    public void messageReceived(final String message, final String code, final String value){
        super.messageReceived(message, code, value);
        // Every reply is handled on the main thread because it updates rows and progress. Codes
        // other than VBL, VBW and VBH reach only the final progress check.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (code.equals("VBL") || code.equals("VBW") || code.equals("VBH")) {
                    // Dropping the leading letter of code gives the request stem. For example, VBW
                    // gives BW, so the follow-up requests become RBWC and RBWP.
                    String prefix = code.substring(1);
                    // The first character of value is dropped and surrounding spaces are trimmed
                    // before the text is compared with NA.
                    String valueString = value.substring(1).trim();
                    if (updateType == BIMUpdateSelectFragment.UpdateType.Label) {
                        // For labels the value is a numeric id, which textForLabelId turns into
                        // display text. NA and empty values stay as they are.
                        if (!valueString.equals("NA") && valueString.length() > 0) {
                            valueString = BIMManager.getInstance().textForLabelId(util.parseInt(valueString));
                        }
                    }

                    // Previous is the last reply in the chain, so it sends no further request.
                    if (currentReq == ReqType.Previous) {
                        gotPrevious = true;
                        if (valueString.equals("NA")) {
                            previous.setText("not allowed");
                        }
                        else {
                            previous.setText(valueString);
                        }
                        previous.update();
                        // The label reload completes later through a callback, which posts back to
                        // the main thread to show the refreshed name of bim.
                        if (updateBIMS) {
                            updateBIMS = false;
                            BIMManager.getInstance().reloadLabels(new BIMManager.ReloadListener() {
                                @Override
                                public void reloadComplete() {
                                    mainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            bimName.setText(bim.displayName());
                                            bimName.update();
                                        }
                                    });
                                }
                            });
                        }
                    }
                    else if (currentReq == ReqType.Current) {
                        gotCurrent = true;
                        if (valueString.equals("NA")) {
                            current.setText("not allowed");
                        }
                        else {
                            current.setText(valueString);
                        }
                        current.update();
                        // currentReq moves on before the request is sent, so the next reply is not
                        // taken as another current value.
                        currentReq = ReqType.Previous;
                        Dakota.getInstance().sendMessage("R" + prefix + "P");
                    }
                    else if (currentReq == ReqType.Next) {
                        gotNext = true;
                        if (valueString.equals("NA")) {
                            next.setText("not allowed");
                        } else {
                            next.setText(valueString);
                        }
                        next.update();
                        currentReq = ReqType.Current;
                        Dakota.getInstance().sendMessage("R" + prefix + "C");
                    }
                }
                // This is checked after every reply, so a step that reruns start() keeps progress
                // showing until its three new replies are in.
                if (gotPrevious && gotCurrent && gotNext) {
                    hideProgress();
                }
            }
        });
    }
}
