/*
 * Top-level BIM setup menu with buttons that open the search, format, label and warning screens.
 * Search scans first when BIMManager holds no BIMs: it registers this fragment as the listener,
 * shows progress and waits for bimScanComplete, which unregisters it and opens the search screen.
 * If BIMs are already known, search opens that screen at once. Label, warn lo and warn hi all open
 * BIMUpdateSelectFragment and differ only in the updateType they set before the push.
 */
package com.bralavex.automotive.fragments.setup.bim;

import com.bralavex.automotive.BIMManager;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.ButtonConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BIMMainFragment extends SetupFragment implements BIMManager.Listener {
    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    public String getScreenTitle() {
        return "bim setup";
    }

    protected ArrayList<BaseConfig> configItems() {
        return new ArrayList<BaseConfig>(Arrays.asList(
                new ButtonConfig("search", "search for bims", new ButtonConfig.ClickListener() {
                    @Override
                    public void onClicked(ButtonConfig item) {
                        // A count of 0 triggers a scan. The listener is set before scan() is
                        // called so that the completion callback has a target.
                        if (BIMManager.getInstance().bimCount() == 0) {
                            BIMManager.getInstance().setListener(BIMMainFragment.this);
                            showProgress("Scanning BIMs");
                            BIMManager.getInstance().scan();
                        }
                        else {
                            push("bim.BIMSearchFragment");
                        }
                    }
                }),
                new ButtonConfig("format", "format", new ButtonConfig.ClickListener() {
                    @Override
                    public void onClicked(ButtonConfig item) {
                        push("bim.BIMFormatFragment");
                    }
                }),
                new ButtonConfig("label", "label", new ButtonConfig.ClickListener() {
                    @Override
                    public void onClicked(ButtonConfig item) {
                        // The three update buttons build the same screen. Only the updateType
                        // assigned here distinguishes them.
                        BIMUpdateSelectFragment frag = new BIMUpdateSelectFragment();
                        frag.updateType = BIMUpdateSelectFragment.UpdateType.Label;
                        push(frag);
                    }
                }),
                new ButtonConfig("warnlo", "warn lo", new ButtonConfig.ClickListener() {
                    @Override
                    public void onClicked(ButtonConfig item) {
                        BIMUpdateSelectFragment frag = new BIMUpdateSelectFragment();
                        frag.updateType = BIMUpdateSelectFragment.UpdateType.WarnLow;
                        push(frag);
                    }
                }),
                new ButtonConfig("warnhi", "warn hi", new ButtonConfig.ClickListener() {
                    @Override
                    public void onClicked(ButtonConfig item) {
                        BIMUpdateSelectFragment frag = new BIMUpdateSelectFragment();
                        frag.updateType = BIMUpdateSelectFragment.UpdateType.WarnHigh;
                        push(frag);
                    }
                })
        ));
    }

    @Override
    protected String helpText() {
        return "<b>BIM SETUP</b>" +
                "<br><br><b>Search for BIMs:</b>" +
                "<br>Scan for all attached BIM units." +
                "<br><br><b>Format:</b>" +
                "<br>Select format BIM will be displayed on LCD display." +
                "<br><br><b>Label:</b>" +
                "<br>View and/or modify BIM label(s)" +
                "<br><br><b>Warn Lo:</b>" +
                "<br>Select low warning set points for individual BIM modules" +
                "<br><br><b>Warn Hi:</b>"+
                "<br>Select high warning set points for individual BIM modules" +
                "<br><br>";
    }

    // BIMManager Listener

    @Override
    public void bimsUpdated() {}

    /**
     * Posted to the main thread because it hides progress and pushes a screen. setListener(null)
     * undoes the registration made by the search button.
     */
    @Override
    public void bimScanComplete() {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                BIMManager.getInstance().setListener(null);
                hideProgress();
                push("bim.BIMSearchFragment");
            }
        });
    }
}
