/*
 * Lists the BIMs held by BIMManager as buttons. Clicking one sends a select command with that
 * BIM's channel, then asks for its format with RBF two seconds later. The VBF reply either reports
 * that the format can't be set or opens BIMFormatChangeFragment with the chosen BIM and its
 * current format.
 */
package com.bralavex.automotive.fragments.setup.bim;

import com.bralavex.automotive.BIMManager;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.ButtonConfig;
import com.bralavex.automotive.config.SpacerConfig;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.BaseFragment;
import com.bralavex.automotive.fragments.setup.SetupFragment;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BIMFormatFragment extends SetupFragment {
    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    /**
     * This is the BIM clicked most recently. The VBF handler reads it, so a reply is paired with
     * whichever BIM was last clicked.
     */
    private BIMManager.BIM bim;

    public String getScreenTitle() {
        return "bim format";
    }

    protected ArrayList<BaseConfig> configItems() {
        ArrayList<BaseConfig> configs = new ArrayList<BaseConfig>();
        configs.add(new TextConfig("instruction",
                "the following bims were found on the bus. press back to return to menu."));
        configs.add(new SpacerConfig("spacer", 15));

        for (int index = 0; index < BIMManager.getInstance().bimCount(); index++) {
            final BIMManager.BIM indexBIM = BIMManager.getInstance().getBIM(index);
            // Keys run bim0, bim1 and so on by list index. indexBIM is final, so each click
            // listener keeps its own BIM.
            configs.add(new ButtonConfig(String.format("bim%d", index), indexBIM.displayName(), new ButtonConfig.ClickListener() {
                @Override
                public void onClicked(ButtonConfig item) {
                    bim = indexBIM;
                    // The channel goes through zeroPad with width 2.
                    Dakota.getInstance().sendMessage("SBI" + BaseFragment.zeroPad(bim.channel, 2));
                    showMessage(bim.displayName());
                    mainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Dakota.getInstance().sendMessage("RBF");
                        }
                    },2000);
                }
            }));
        }
        return configs;
    }

    public void messageReceived(String message, final String code, final String value){
        super.messageReceived(message, code, value);
        if (code.equals("VBF")) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    // Only "N" means the format can't be set. "D" opens the change screen as
                    // digital, and any other value opens it as bar.
                    if (value.equals("N")) {
                        showMessage("Can't set the format for this BIM.");
                    }
                    else {
                        BIMFormatChangeFragment frag = new BIMFormatChangeFragment();
                        frag.bim = bim;
                        frag.digital = value.equals("D");
                        push(frag);
                    }
                }
            });
        }
    }


}
