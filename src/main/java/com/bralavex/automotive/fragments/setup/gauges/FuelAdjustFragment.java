/*
 * Walks the user through filling an empty tank in thirds. Each screen shows the gallon target for
 * its fuelLevel, and its button sends a level-specific message to Dakota. It then either pushes a
 * new screen for the next level or, after Full, pops back out. setTankSize and setFuelLevel must
 * be called before configItems builds the rows, and each pushed screen gets the same tankSize, so
 * the targets stay consistent across the three steps.
 */
package com.bralavex.automotive.fragments.setup.gauges;

import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.ButtonConfig;
import com.bralavex.automotive.config.FuelTankConfig;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FuelAdjustFragment extends SetupFragment { 

    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());
    /**
     * Rebuilt on every configItems call, so it matches the fuelLevel that was current when the
     * rows were built.
     */
    private FuelTankConfig tank;
    /**
     * Read both when the rows are built and when the button is clicked. A null value makes the
     * switch in configItems throw NullPointerException, so setFuelLevel must come first.
     */
    private FuelTankConfig.FuelLevel fuelLevel;
    /**
     * Gallons; the targets shown on each screen are thirds of this value.
     */
    private float tankSize;

    @Override
    public String getScreenTitle() {
        return "fuel adjust";
    }

    @Override
    protected ArrayList<BaseConfig> configItems(){
        String instruction1 = null, instruction2 = null, buttonText = null;
        // For a 20-gallon tank, the OneThird screen asks for 6.7 gallons and the TwoThirds screen
        // for 13.3 (one decimal via %.1f). Full uses fixed text with no figure.
        switch (fuelLevel) {
            case OneThird:
                buttonText = "continue";
                instruction1 = String.format("add fuel until there is %.1f gallons of fuel total in the tank.", tankSize * (1.0 / 3));
                instruction2 = String.format("with %.1f gallons of fuel in the tank, press 'continue'.", tankSize * (1.0 / 3));
                break;
            case TwoThirds:
                buttonText = "continue";
                instruction1 = String.format("add fuel until there is %.1f gallons of fuel total in the tank.", tankSize * (2.0 / 3));
                instruction2 = String.format("with %.1f gallons of fuel in the tank, press 'continue'.", tankSize * (2.0 / 3));
                break;
            case Full:
                buttonText = "done";
                instruction1 = "please fill the remainder of the fuel tank. press done once tank is full.";
                instruction2 = "with the tank completely full, press 'done'.";
                break;
        }
        this.tank = new FuelTankConfig("tank", fuelLevel);
        return new ArrayList<>(Arrays.asList(
            new TextConfig("instruction1", instruction1),
            tank,
            new TextConfig("instruction2", instruction2),
            new ButtonConfig("continue", buttonText, new ButtonConfig.ClickListener() {
                @Override
                public void onClicked(ButtonConfig config) {
                    // Each level sends its own fixed message. The start screen sends SFC0 before
                    // the first of these.
                    switch (fuelLevel) {
                        case OneThird:
                            Dakota.getInstance().sendMessage("SFC3");
                            break;
                        case TwoThirds:
                            Dakota.getInstance().sendMessage("SFC6");
                            break;
                        case Full:
                            Dakota.getInstance().sendMessage("SFC9");
                            break;
                    }

                    // The four pops match the four screens pushed by this flow: the start screen
                    // from the gauges screen, then the OneThird, TwoThirds and Full steps.
                    if (fuelLevel == FuelTankConfig.FuelLevel.Full) {
                        pop();
                        pop();
                        pop();
                        pop();
                    } else {
                        FuelAdjustFragment frag = new FuelAdjustFragment();
                        frag.setTankSize(tankSize);
                        // Levels advance OneThird to TwoThirds to Full. The new screen is
                        // configured before push, so its configItems sees both values.
                        frag.setFuelLevel(fuelLevel == FuelTankConfig.FuelLevel.OneThird ? FuelTankConfig.FuelLevel.TwoThirds : FuelTankConfig.FuelLevel.Full);
                        push(frag);
                    }
                }
            })
        ));
    }

    @Override
    protected void start() {}

    @Override
    protected void stop() {}

    @Override
    protected String helpText(){
        return null;
    }

    public void setFuelLevel(FuelTankConfig.FuelLevel value) {
        this.fuelLevel = value;
    }

    public FuelTankConfig.FuelLevel getFuelLevel() {
        return this.fuelLevel;
    }

    public void setTankSize(float value) {
        this.tankSize = value;
    }

    public float getTankSize() {
        return this.tankSize;
    }
}
