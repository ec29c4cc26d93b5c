/*
 * Base class for one row in a settings-style list. The owner asks it to inflate a view, then calls
 * bindView to look up child widgets, then calls update to copy fields into those widgets. update
 * does nothing unless visible is set. Here inflate returns null and update does nothing;
 * subclasses override both. Incoming device messages arrive through processMessage and go to an
 * optional MessageListener. command is the code that subclasses compare against incoming commands.
 */
package com.bralavex.automotive.config;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

public class BaseConfig {
    protected String name;
    protected boolean enabled;
    protected boolean visible;

    protected Context context;
    protected Handler handler;
    protected View view;
    protected int height;

    protected String command;
    /**
     * Raw type, so a subclass can keep a MessageListener typed to itself and this class still
     * calls it as the sender.
     */
    MessageListener messageListener;

    /**
     * All constructors start an item enabled and visible; they differ only in whether command and
     * messageListener are set.
     */
    public BaseConfig(String name) {
        this.enabled = true;
        this.visible = true;
        this.name = name;
    }

    public BaseConfig(String name, String command) {
        this.enabled = true;
        this.visible = true;
        this.name = name;
        this.command = command;
    }

    public BaseConfig(String name, MessageListener messageListener) {
        this.enabled = true;
        this.visible = true;
        this.name = name;
        this.messageListener = messageListener;
    }

    public BaseConfig(String name, String command, MessageListener messageListener) {
        this.enabled = true;
        this.visible = true;
        this.name = name;
        this.command = command;
        this.messageListener = messageListener;
    }

    public View inflate(ViewGroup container) {
        return null;
    }

    public void bindView(View view) {
        this.view = view;
    }

    public void update() {
    }

    /**
     * Returns true only when a listener is present. Note that the listener receives (config,
     * command, data, message), in a different order from this method's parameters.
     */
    public boolean processMessage(String message, String command, String data) {
        boolean result = false;
        if (messageListener != null) {
            messageListener.onMessage(this, command, data, message);
            result = true;
        }

        return result;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return this.handler;
    }

    public interface MessageListener<T> {
        void onMessage(T config, String command, String data, String message);
    }
}
