/*
 * Shows a single button whose text is title. bindView sends each tap to the optional
 * ClickListener, passing this item. update refreshes the text and enabled state, and dims the
 * button when disabled; the item sends nothing to the device itself.
 */
package com.bralavex.automotive.config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralavex.automotive.R;

import fr.arnaudguyon.smartfontslib.FontButton;

public class ButtonConfig extends BaseConfig
{
    protected String title;
    protected FontButton button;
    protected ClickListener clickListener;

    public ButtonConfig(String name, String title, ClickListener clickListener) {
        super(name);
        this.title = title;
        this.clickListener = clickListener;
    }

    @Override
    public View inflate(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // attachToRoot is false, so the caller adds the returned view to the container itself.
        return inflater.inflate(R.layout.config_button, container, false);
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        // update uses this field, so bindView must run before update, or update throws.
        button = (FontButton)view.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClicked(ButtonConfig.this);
                }
            }
        });
    }

    @Override
    public void update() {
        // Hidden items are not touched, so they keep whatever the button showed last.
        if (visible) {
            button.setText(title);
            button.setEnabled(enabled);
            if (enabled) {
                button.setAlpha(1.0f);
            } else {
                button.setAlpha(0.5f);
            }
        }
    }

    /**
     * Only changes the field; call update to show the new title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public interface ClickListener {
        void onClicked(ButtonConfig item);
    }
}
