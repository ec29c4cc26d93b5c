/*
 * Shows the result of the last BIM scan. When BIMManager holds BIMs, their display names appear as
 * text rows below a scan button; otherwise a no-bims note appears with the scan button. Pressing
 * scan registers this fragment as listener and starts BIMManager.scan(). bimScanComplete then
 * hides progress and calls repopulate() to rebuild the rows from the new count.
 */
package com.bralavex.automotive.fragments.setup.bim;

import com.bralavex.automotive.BIMManager;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.ButtonConfig;
import com.bralavex.automotive.config.SpacerConfig;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BIMSearchFragment extends SetupFragment implements BIMManager.Listener {
    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    public String getScreenTitle() {
        return "bim search";
    }

    protected ArrayList<BaseConfig> configItems() {

        // The listener is set before scan() starts so that the completion call reaches this
        // fragment.
        ButtonConfig scanButton = new ButtonConfig("scan", "scan", new ButtonConfig.ClickListener() {
            @Override
            public void onClicked(ButtonConfig item) {
                BIMManager.getInstance().setListener(BIMSearchFragment.this);
                showProgress("Scanning BIMs");
                BIMManager.getInstance().scan();
            }
        });

        ArrayList<BaseConfig> configs = new ArrayList<BaseConfig>();
        // The scan button is offered both when BIMs were found and when none were.
        if (BIMManager.getInstance().bimCount() > 0) {
            configs.add(new TextConfig("instruction",
                    "the following bims were found on the bus. press back to return to menu."));
            configs.add(new SpacerConfig("spacer1", 15));
            configs.add(scanButton);
            configs.add(new SpacerConfig("spacer2", 15));
            // Rows are keyed bim0, bim1 and so on. They are plain text, not buttons, so nothing is
            // selected on this screen.
            for (int index = 0; index < BIMManager.getInstance().bimCount(); index++) {
                BIMManager.BIM bim = BIMManager.getInstance().getBIM(index);
                configs.add(new TextConfig(String.format("bim%d", index), bim.displayName()));
            }
        }
        else {
            configs.add(new TextConfig("instruction",
                    "no bims found press back to return to menu. to search again press scan."));
            configs.add(scanButton);
        }
        return configs;
    }

    /**
     * Nothing is requested on start or stop. The list depends only on the BIMs that BIMManager
     * already holds.
     */
    protected void start(){}

    protected void stop(){}

    protected String helpText() {
        return null;
    }

    // BIMManager Listener

    @Override
    public void bimsUpdated() {}

    @Override
    public void bimScanComplete() {
        // Posted to the main thread because it hides progress and rebuilds the rows.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                repopulate();
            }
        });
    }
}
