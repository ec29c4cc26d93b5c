/*
 * Shows a fuel tank picture with a percentage label for one of three fixed levels. The level is
 * set in the constructor or through setFuelLevel, and update picks the matching drawable and text.
 * The item sends no commands and reacts to messages only through BaseConfig's listener.
 */
package com.bralavex.automotive.config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bralavex.automotive.R;

import fr.arnaudguyon.smartfontslib.FontTextView;

public class FuelTankConfig extends BaseConfig
{
    /**
     * Each level maps to a fixed drawable and label in update: 33%, 66% or 99%.
     */
    public enum FuelLevel {
        OneThird,
        TwoThirds,
        Full
    }

    protected FuelLevel fuelLevel;
    protected FontTextView labelTextView;
    protected ImageView imageView;

    public FuelTankConfig(String name, FuelLevel fuelLevel) {
        super(name);
        this.fuelLevel = fuelLevel;
    }

    @Override
    public View inflate(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        return inflater.inflate(R.layout.config_fueltank, container, false);
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        labelTextView = (FontTextView)view.findViewById(R.id.label);
        imageView = (ImageView)view.findViewById(R.id.image);
    }

    @Override
    public void update() {
        if (visible) {
            // A null fuelLevel would throw here, because switching on a null enum throws
            // NullPointerException.
            switch(fuelLevel) {
                case OneThird:
                    imageView.setImageResource(R.drawable.tank33);
                    labelTextView.setText("33%");
                    break;
                case TwoThirds:
                    imageView.setImageResource(R.drawable.tank66);
                    labelTextView.setText("66%");
                    break;
                case Full:
                    imageView.setImageResource(R.drawable.tank99);
                    labelTextView.setText("99%");
                    break;
            }
        }
    }

    /**
     * Does not redraw; call update afterwards.
     */
    public void setFuelLevel(FuelLevel fuelLevel) {
        this.fuelLevel = fuelLevel;
    }

    public FuelLevel getFuelLevel() {
        return this.fuelLevel;
    }
}
