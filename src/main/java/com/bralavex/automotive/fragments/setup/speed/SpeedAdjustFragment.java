/*
 * Drives a speed-calibration screen: the user picks a target speed, drives at it and presses
 * update, which sends the target to the control box through Dakota as an "SSV" message. While the
 * screen runs, a one-second timer sends "RSV", and any "VSV" messages that arrive are shown in the
 * box-speed row. Meanwhile GPS fixes fill the gps-speed row for comparison. The isKPH flag is set
 * by the parent screen before the items are built, and it picks the picker's range and unit label
 * and the conversion on every path. The stored target stays in miles per hour in both modes.
 */
package com.bralavex.automotive.fragments.setup.speed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.ButtonConfig;
import com.bralavex.automotive.config.IntPickerConfig;
import com.bralavex.automotive.config.TextConfig;
import com.bralavex.automotive.fragments.BaseFragment;
import com.bralavex.automotive.fragments.setup.SetupFragment;
import com.bralavex.automotive.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeedAdjustFragment extends SetupFragment implements LocationListener {
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

    private TextConfig boxSpeed;
    private TextConfig gpsSpeed;
    private Timer updateTimer;
    /**
     * Target speed sent on update, always held in miles per hour, because the picker listener
     * divides km/h values by 1.609344 before storing them.
     */
    private int speed;
    /**
     * Read while the items are built and in every conversion, so setIsKPH must be called before
     * configItems runs; the speed setup screen does this right after constructing the fragment.
     */
    private boolean isKPH;

    @Override
    public String getScreenTitle() {
        return "speed adjust";
    }

    @Override
    protected ArrayList<BaseConfig> configItems() {
        boxSpeed = new TextConfig("boxspeed", "control box speed: ", new BaseConfig.MessageListener<TextConfig>() {
            @Override
            public void onMessage(TextConfig config, String code, String value, String message) {
                // Only "VSV" messages are handled; in km/h mode the value is multiplied by
                // 1.609344, so 50 becomes 80 (80.47 truncated by the cast).
                if (code.equals("VSV")) {
                    int speed;
                    if (isKPH) {
                        speed = (int) (util.parseInt(value) * 1.609344);
                    } else {
                        speed = util.parseInt(value);
                    }
                    config.setText("control box speed: " + speed);
                    config.update();
                }
            }
        });

        gpsSpeed = new TextConfig("gpsspeed", "gps speed: ");
        // Until the picker fires a change, the speed is the one it shows, converted as its listener
        // converts.
        speed = isKPH ? (int) (48 / 1.609344) : 48;

        // Items appear in this order: instruction, calibration picker (30 to 80 mph or 48 to 128
        // km/h, step 1, starting at 48), box speed, gps speed, update button.
        return new ArrayList<>(
            Arrays.asList(
                new TextConfig(
                        "instruction",
                        "select the speed you would like to calibrate to. once selected proceed to that speed and press 'update'."
                ),
                new IntPickerConfig(
                        "calspeed",
                        "cal speed",
                        isKPH ? 48 : 30,
                        isKPH ? 128 : 80,
                        1,
                        48,
                        isKPH ? "kph" : "mph",
                        1.0f,
                        new IntPickerConfig.ChangeListener() {
                            @Override
                            public void onChanged(IntPickerConfig config, int index, int value) {
                                if (isKPH) {
                                    // Converts the picked km/h value to mph for sending; for
                                    // example 80 becomes 49, since 80 / 1.609344 = 49.7 and the
                                    // cast truncates.
                                    speed = (int) (value / 1.609344);
                                } else {
                                    speed = value;
                                }
                            }
                        }
                ),
                boxSpeed,
                gpsSpeed,
                new ButtonConfig(
                        "updatebutton",
                        "update",
                        new ButtonConfig.ClickListener() {
                            @Override
                            public void onClicked(ButtonConfig config) {
                                // The speed is sent as three zero-padded digits, 62 becoming
                                // "SSV062".
                                Dakota.getInstance().sendMessage("SSV" + BaseFragment.zeroPad(speed, 3));
                            }
                        }
                )
            )
        );
    }

    public void setIsKPH(boolean value) {
        this.isKPH = value;
    }

    public boolean getIsKPH() {
        return this.isKPH;
    }

    @Override
    protected void start() {
        startUpdating();
    }

    @Override
    protected void stop() {
        stopUpdating();
    }

    private void startUpdating() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Without fine-location permission, neither the GPS listener nor the polling timer starts.
        if (getActivity().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Uses the GPS provider with zero minimum time and distance, so every fix reaches
            // onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, this);

            updateTimer = new Timer(this.getScreenTitle() + " update timer");
            // The first "RSV" goes out at once (delay 0), then one every 1000 ms on the timer's
            // own thread.
            updateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Dakota.getInstance().sendMessage("RSV");
                }
            }, 0, 1000);
        } else {
            // Raises the flag on MainActivity and asks for permission with request code 1; the
            // screen then closes, so the user has to reopen it once permission is granted.
            MainActivity.instance.requestingPermission = true;
            ActivityCompat.requestPermissions(
                getActivity(),
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                1
            );

            // pop is posted to mainThreadHandler, so it runs as a later task rather than inside
            // start().
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    pop();
                }
            });
        }
    }

    private void stopUpdating() {
        // The timer is null when permission was missing, hence the check; clearing it lets a later
        // start create a fresh one.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Runs whether or not updates were requested, and relies on getActivity() still returning
        // the activity when stop() is called.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location.hasSpeed()) {
            // This local shadows the target field; its value is only displayed and never sent.
            int speed;

            // Location speed is in metres per second: multiplying by 3.6 gives km/h and dividing
            // by 0.44704 gives mph, so 20 m/s shows 72 km/h or 44 mph (44.7 truncated).
            if (isKPH) {
                speed = (int) (location.getSpeed() * 3.6f);
            } else {
                speed = (int) (location.getSpeed() / 0.44704f);
            }
            if (speed < 0) return;

            // The text is set here, but the row refresh is posted through mainThreadHandler so the
            // view change happens on the main thread.
            gpsSpeed.setText("gps speed: " + speed);

            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    gpsSpeed.update();
                }
            });
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    protected String helpText() {
        return "<b>SPEED ADJUST</b><br><br>" +
               "Adjust speed calibration to a certain speed. Enter speed to calibrate the system to, proceed to that speed, and then press 'Update'.";
    }
}
