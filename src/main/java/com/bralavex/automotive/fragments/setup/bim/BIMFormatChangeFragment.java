/*
 * Shows the two formats for one BIM, bar and digital, as a previous/current/next strip, and sends
 * the new format when the user moves up or down. The caller must set bim and digital before the
 * screen is built, because configItems reads both.
 */
package com.bralavex.automotive.fragments.setup.bim;

import com.bralavex.automotive.BIMManager;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.SpacerConfig;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BIMFormatChangeFragment extends SetupFragment {
    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    public boolean digital;
    public BIMManager.BIM bim;
    private TextConfig previous, current, next;

    public String getScreenTitle() {
        return "bim format";
    }

    protected ArrayList<BaseConfig> configItems() {
        // With digital true the strip reads bar, digital, empty. With digital false it reads
        // empty, bar, digital. Either way the selected middle row holds the active format.
        previous = new TextConfig("previous", digital ? "bar" : "");
        previous.setDecorator(TextConfig.Decorator.Up);
        current = new TextConfig("current", digital ? "digital" : "bar");
        current.setDecorator(TextConfig.Decorator.Selected);
        next = new TextConfig("next", digital ? "" : "digital");
        next.setDecorator(TextConfig.Decorator.Down);
        return new ArrayList<BaseConfig>(Arrays.asList(
                new TextConfig("bim", bim.displayName()),
                new SpacerConfig("spacer", 15),
                previous,
                current,
                next
        ));
    }


    /**
     * Row 2 is previous and row 4 is next; row 0 is the name, 1 the spacer and 3 current. Choosing
     * previous while bar is active, or next while digital is active, returns without sending
     * anything.
     */
    protected void selected(int index) {
        if (index == 2) {
            if (!digital)
                return;
            digital = false;
        }
        else if (index == 4) {
            if (digital)
                return;
            digital = true;
        }
        else {
            return;
        }

        // The texts are set to the same layout that configItems builds, then SBFD or SBFB is sent
        // and reload() runs.
        if (digital) {
            previous.setText("bar");
            current.setText("digital");
            next.setText("");
            Dakota.getInstance().sendMessage("SBFD");
        }
        else {
            previous.setText("");
            current.setText("bar");
            next.setText("digital");
            Dakota.getInstance().sendMessage("SBFB");
        }
        reload();
    }

}
