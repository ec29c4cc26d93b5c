/*
 * Lists one button per BIM held by BIMManager so the user can pick which BIM to edit. Tapping a
 * button stores that BIM, shows its name and sends an SBI request with its channel. When a reply
 * with code VBI arrives, the fragment pushes a BIMUpdateChangeFragment that carries the same
 * updateType and the stored BIM, so a click must come before that reply. The caller sets
 * updateType before the screen is shown.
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

public class BIMUpdateSelectFragment extends SetupFragment {
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

    public enum UpdateType {
        Label,
        WarnLow,
        WarnHigh,
    }

    public UpdateType updateType;

    @Override
    public String getScreenTitle() {
        // updateType must be set before the title is requested, because a switch on a null enum
        // throws a NullPointerException.
        String title = "";
        switch (updateType) {
            case Label:
                title = "label";
                break;
            case WarnHigh:
                title = "warn hi";
                break;
            case WarnLow:
                title = "warn lo";
                break;
        }

        return title;
    }

    /**
     * Set only by a button click, and read later when the VBI reply arrives.
     */
    private BIMManager.BIM bim;

    @Override
    protected ArrayList<BaseConfig> configItems() {
        ArrayList<BaseConfig> configs = new ArrayList<>();
        configs.add(new TextConfig("instruction", "select the bim you would like to modify."));

        // spacer
        configs.add(new SpacerConfig("spacer", 15));

        // configs for each bim

        for (int i = 0; i < BIMManager.getInstance().bimCount(); i++) {
            final BIMManager.BIM indexBIM = BIMManager.getInstance().getBIM(i); // captured by the click listener below
            // Button ids follow the loop index, so the third BIM gets the id bim2.
            configs.add(new ButtonConfig(String.format("bim%d", i), indexBIM.displayName(), new ButtonConfig.ClickListener() {
                @Override
                public void onClicked(ButtonConfig config) {
                    bim = indexBIM;
                    showMessage(bim.displayName());
                    Dakota.getInstance().sendMessage("SBI" + BaseFragment.zeroPad(bim.channel, 2));

                }
            }));
        }
        return configs;
    }

    @Override
    public void messageReceived(String message, String code, String value) {
        super.messageReceived(message, code, value);

        if (code.equals("VBI")) {
            // The next fragment is built and pushed through mainThreadHandler, not on the thread
            // that delivered the message.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    BIMUpdateChangeFragment frag = new BIMUpdateChangeFragment();
                    frag.updateType = updateType;
                    frag.bim = bim;
                    push(frag);
                }
            });

        }
    }
}
