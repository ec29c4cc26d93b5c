/*
 * Shows a read-only label and value pair, with the value either as plain text or as rendered HTML
 * whose links can be tapped. The text comes from a constructor, from setValue, or from
 * processMessage when a message matches command. update copies it into the two text views, which
 * bindView must have cached first.
 */
package com.bralavex.automotive.config;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralavex.automotive.R;

import fr.arnaudguyon.smartfontslib.FontTextView;

public class NameValueConfig extends BaseConfig {

    protected String label;
    protected String value;
    protected boolean isHtmlString = false;
    protected FontTextView labelTextView;
    protected FontTextView valueTextView;

    public NameValueConfig(String name, String label, String value) {
        super(name);
        this.label = label;
        this.value = value;
    }

    public NameValueConfig(String name, String label, String value, String command) {
        super(name, command);
        this.label = label;
        this.value = value;
    }

    public NameValueConfig(String name, String label, String value, MessageListener<NameValueConfig> messageListener) {
        super(name, messageListener);
        this.label = label;
        this.value = value;
    }

    public NameValueConfig(String name, String label, String value, String command, MessageListener<NameValueConfig> messageListener) {
        super(name, command, messageListener);
        this.label = label;
        this.value = value;
    }

    /**
     * The only constructor that can turn on HTML rendering; every other constructor leaves
     * isHtmlString false.
     */
    public NameValueConfig(String name, String label, String stringOrHtmlString, boolean isHtmlString) {
        super(name);
        this.label = label;
        this.value = stringOrHtmlString;
        if(isHtmlString) {
            this.isHtmlString = true;
        } else {
            this.isHtmlString = false;
        }
    }

    public View inflate(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.config_namevalue, parent, false);
    }

    public void bindView(View view) {
        this.view = view;
        labelTextView = (FontTextView) view.findViewById(R.id.label);
        valueTextView = (FontTextView) view.findViewById(R.id.value);
    }

    public void update() {
        if (visible) {
            labelTextView.setText(label);
            if (isHtmlString) {
                // Html.fromHtml turns the markup into styled text, and LinkMovementMethod lets
                // taps on its links be followed.
                valueTextView.setText(Html.fromHtml(value));
                valueTextView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                valueTextView.setText(value);
            }
        }
    }

    /**
     * Does not refresh the view; update must follow for the new text to show.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public boolean processMessage(String message, String code, String value) {
        super.processMessage(message, code, value);
        // The raw message value replaces the text, read as HTML only if this row was built in HTML
        // mode.
        if (code.substring(1).equals(command)) {
            this.value = value;
            update();
        }

        return true;
    }

}
