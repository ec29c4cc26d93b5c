package com.bralavex.automotive.config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralavex.automotive.R;

import fr.arnaudguyon.smartfontslib.FontTextView;

/**
 * A config row that shows one text value and swaps its layout by decorator. The text is refreshed
 * from messages whose code, after its first character, matches the command.
 */
public class TextConfig extends BaseConfig {
    protected FontTextView textView;
    protected String text;
    protected Decorator decorator = Decorator.None;

    public enum Decorator {None, Up, Down, Selected}

    public TextConfig(String title, String text, String command) {
        super(title, command);
        this.text = text;
    }

    public TextConfig(String title, String text, String command, MessageListener<TextConfig> messageListener) {
        super(title, command, messageListener);
        this.text = text;
    }

    public TextConfig(String title, String text) {
        super(title);
        this.text = text;
    }

    public TextConfig(String title, String text, MessageListener<TextConfig> messageListener) {
        super(title, messageListener);
        this.text = text;
    }

    @Override
    public View inflate(ViewGroup parent) {
        // Decorator is read only here, so setDecorator takes effect only on rows inflated after
        // the call.
        int layout = 0;
        switch(decorator) {
        case None:
            layout = R.layout.config_text;
            break;
        case Up:
            layout = R.layout.config_text_up;
            break;
        case Down:
            layout = R.layout.config_text_down;
            break;
        case Selected:
            layout = R.layout.config_text_selected;
            break;
            default: break;
        }
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    @Override
    public void bindView(View view) {
        // This must run before update(), which writes through textView without a null check.
        this.view = view;

        textView = (FontTextView) view.findViewById(R.id.text);
    }

    @Override
    public void update() {
        // setText alone does not redraw; the new text shows on the next update() while visible.
        if(visible) {
            textView.setText(text);
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setDecorator(Decorator decorator) {
        this.decorator = decorator;
    }

    public Decorator getDecorator() {
        return decorator;
    }

    @Override
    public boolean processMessage(String message, String code, String value) {
        super.processMessage(message, code, value);
        // The first character of the code is dropped before comparing, so "Xcmd" matches command
        // "cmd". An empty code throws here.
        String msgLabel = code.substring(1);
        if(msgLabel.equals(command)) {
            text = value;
            update();
        }
        // Returns true whether or not the code matched.
        return true;
    }

}
