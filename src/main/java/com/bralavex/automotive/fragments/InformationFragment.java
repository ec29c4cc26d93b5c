/*
 * Static screen listing the app version reported by the activity, a fixed build timestamp and an
 * HTML link to the website.
 */
package com.bralavex.automotive.fragments;

import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.NameValueConfig;
import com.bralavex.automotive.fragments.setup.SetupFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class InformationFragment extends SetupFragment {

    private String bralaVexUrl = "http://www.gaugeworks.example";
    /**
     * Built once from bralaVexUrl at construction, so changing the URL field afterwards does not
     * change this text.
     */
    private String bralaVexText = String.format("<a href=\"%s\">link</a> ", bralaVexUrl);

    @Override
    public String getScreenTitle() {
        return "information";
    }

    @Override
    protected ArrayList<BaseConfig> configItems() {

        // This is a fixed epoch-millisecond value, and Date.toString renders it in the device's
        // default time zone, so the shown text depends on the zone.
        Date d = new Date(1530195536595L);

        return new ArrayList<>(Arrays.asList(

                new NameValueConfig("version", "app version", MainActivity.instance.appVersion(),null, null),
                new NameValueConfig("built", "built", d.toString(),null, null),
                new NameValueConfig("dakdigsite", "gaugeworks website", bralaVexText, true)
            ));
    }
}
