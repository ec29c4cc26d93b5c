/*
 * Provides an empty, fixed-height row that only adds vertical space between other config rows.
 */
package com.bralavex.automotive.config;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class SpacerConfig extends BaseConfig {

    protected int space;

    public SpacerConfig(String name, int space) {
        super(name);
        this.space = space;
    }

    @Override
    public View inflate(ViewGroup parent) {
        View view = new View(parent.getContext());
        // Full width, with space as the height in pixels; AbsListView params suit a list-based
        // parent.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.space);
        view.setLayoutParams(params);
        return view;
    }

    @Override
    public void bindView(View view) {
        this.view = view;
    }

    /**
     * Nothing to redraw, as the spacer holds no state.
     */
    @Override
    public void update() {

    }

}
