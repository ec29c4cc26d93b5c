/*
 * Hosts the app's fragment screens and drives a Bluetooth Classic link through the Dakota and
 * BluetoothClassicManager singletons. onCreate adds the main menu as the bottom of the back stack,
 * then picks a connection path from the paired-device count. Dakota calls back through the
 * listener methods, which switch to the UI thread, hide the progress HUD and reset the stack to
 * the root or to the device chooser. Incoming messages are classified by prefix and passed to the
 * active fragment and to BIMManager. onPause drops the link and onResume reconnects to the last
 * device, unless requestingPermission was set before the pause.
 */
package com.bralavex.automotive;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.bralavex.automotive.comm.BluetoothClassicManager;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.fragments.BaseFragment;
import com.bralavex.automotive.fragments.LogFragment;
import com.bralavex.automotive.fragments.MainMenuFragment;
import com.bralavex.automotive.fragments.SelectDeviceFragment;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.IOException;
import java.util.List;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends AppCompatActivity implements Dakota.Listener {
    /**
     * Set in onCreate, so each new activity overwrites the previous one; connectionError uses it
     * to reach the content view for its Snackbar.
     */
    public static MainActivity instance;
    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());
    private KProgressHUD mProgressHUD;
    /**
     * Kept apart from the FragmentManager: push sets it directly, while pop re-reads it from the
     * top of the back stack. Incoming messages and connection callbacks are dispatched to it.
     */
    private BaseFragment activeFragment;
    private MainMenuFragment rootFragment;
    private SelectDeviceFragment selectDeviceFragment;
    /**
     * True only when onPause actually disconnected, so onResume reconnects only after a real
     * disconnect and not after a permission dialog.
     */
    private boolean paused;
    /**
     * While true, onPause leaves the link up and does not set paused. onRequestPermissionsResult
     * clears it.
     */
    public boolean requestingPermission = false;
    public LogFragment logFragment;
    private View logContainer;
    /**
     * Captured in connected() from BluetoothClassicManager.currentDevice, whatever the success
     * flag was; onResume reconnects to it.
     */
    private BluetoothDevice lastConnectedDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before any dialog or connection starts, so callbacks that read instance find
        // this activity.
        instance = this;

        try {
            // Loads the java.util.logging configuration; on failure only a stack trace is printed
            // and startup continues.
            LogManager.getLogManager().readConfiguration();
        } catch (IOException e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Typeface.createFromAsset(getAssets(), "fonts/eurocapsNewKerning.ttf");
        getSupportActionBar().hide();

        logContainer = findViewById(R.id.log_container);

        // The root is added rather than replaced, and it is pushed onto the back stack under its
        // screen id. popAll later pops back to that named entry and keeps it.
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        rootFragment = new MainMenuFragment();
        trans.add(R.id.fragment_container, rootFragment, rootFragment.getScreenId());
        trans.addToBackStack(rootFragment.getScreenId());
        trans.commit();
        activeFragment = rootFragment;

        // The manager is initialised before the availability and device queries below. The
        // listener is registered before any connect call, so every callback from these connections
        // reaches this activity.
        BluetoothClassicManager.getInstance().init(this);
        Dakota.getInstance().listener = this;

        // Decision tree: no adapter gives an exit dialog; adapter off gives an exit dialog; no
        // paired devices gives a settings-or-exit dialog; one device connects directly; several
        // use the saved device or the chooser screen.
        if (BluetoothClassicManager.getInstance().bluetoothAvailable()) {
            if (BluetoothClassicManager.getInstance().bluetoothEnabled()) {
                List<BluetoothDevice> devices = BluetoothClassicManager.getInstance().getDevices();
                logger.debug("devices found: " + devices.size());
                // No paired devices: the user can open the system Bluetooth settings or exit.
                if (devices.size() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Northwind Instruments devices must be paired using Bluetooth settings.");
                    builder.setPositiveButton("Go To Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intentOpenBluetoothSettings = new Intent();
                            intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                            startActivity(intentOpenBluetoothSettings);
                        }
                    });
                    builder.setNegativeButton("Exit App", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else if (devices.size() == 1) {
                    logger.info("Connecting to {}", devices.get(0).getName());
                    showProgress("Connecting to " + devices.get(0).getName());
                    Dakota.getInstance().connect(this, devices.get(0));
                } else {
                    // With several paired devices, a saved choice is tried first; otherwise
                    // SelectDeviceFragment is pushed over the main menu.
                    if (Dakota.getInstance().haveSavedDevice()) {
                        showProgress("Connecting");
                        Dakota.getInstance().connectToSavedDevice();
                    } else {
                        selectDeviceFragment = new SelectDeviceFragment();
                        push(selectDeviceFragment);
                    }
                }
            } else {
                // On an emulator no dialog is shown, so the app still runs without a radio.
                if (!util.isEmulator()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("You must go to setting and enable bluetooth.");
                    builder.setNegativeButton("Exit App", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        } else {
            // Same emulator exception as above, for hardware with no Bluetooth adapter at all.
            if (!util.isEmulator()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Bluetooth isn't available on this device.");
                builder.setNegativeButton("Exit App", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disconnecting here means the device link never outlives the visible activity, except
        // while a permission request is pending.
        if (!requestingPermission) {
            paused = true;
            Dakota.getInstance().disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is cleared only if it still points here, so a newer activity that already
        // registered itself keeps receiving callbacks.
        if (Dakota.getInstance().listener == this) {
            Dakota.getInstance().listener = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The paused flag means a first resume after onCreate does nothing, because onCreate
        // starts its own connection.
        if (paused) {
            paused = false;
            // No reconnect is attempted if no connection callback has ever recorded a device.
            if (lastConnectedDevice != null) {
                showProgress("Reconnecting to " + lastConnectedDevice.getName());
                Dakota.getInstance().connect(this, lastConnectedDevice);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        logger.debug("onRequestPermissionsResult");
        // Re-enables the disconnect in onPause once the permission dialog has closed.
        requestingPermission = false;
    }

    /**
     * Each call builds and shows a new non-cancellable HUD and replaces mProgressHUD, so
     * hideProgress dismisses only the most recently shown one.
     */
    public void showProgress(String string) {
        mProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(string)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    public void hideProgress() {
        // The null check covers a call before any showProgress, such as a callback arriving before
        // a connection attempt.
        if (mProgressHUD != null && mProgressHUD.isShowing()) mProgressHUD.dismiss();
    }

    /**
     * The replaced fragment stays on the back stack. The entry name equals the fragment tag, which
     * is what getActiveFragment relies on to find the top fragment by tag.
     */
    public void push(BaseFragment fragment) {
        activeFragment = fragment;
        logger.debug("pushing to {}", activeFragment.getScreenTitle());
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        trans.replace(R.id.fragment_container, fragment, fragment.getScreenId());
        trans.addToBackStack(fragment.getScreenId());
        trans.commit();
    }

    public BaseFragment push(String fragmentClass) {
        // The name is resolved inside the setup package: push("Foo") instantiates
        // com.bralavex.automotive.fragments.setup.Foo. The cast throws if that class is not a
        // BaseFragment.
        BaseFragment fragment = (BaseFragment) Fragment.instantiate(this, "com.bralavex.automotive.fragments.setup." + fragmentClass);
        push(fragment);
        return fragment;
    }

    public BaseFragment getActiveFragment() {
        BaseFragment fragment;
        // The newest back-stack entry's name is the tag given in onCreate or push, so looking it
        // up returns the fragment on top; an empty stack gives null.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            fragment = null;
        } else {
            String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
        }
        return fragment;
    }

    public void pop() {
        // Fragments that ask for it get the "SEVF" message sent before they are left.
        if (getActiveFragment() != null && getActiveFragment().sendDemoOffOnBack()) {
            Dakota.getInstance().sendMessage("SEVF");
        }
        activeFragment.hideProgress();
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The immediate pop is required so that getActiveFragment on the next line already
            // sees the new top of the stack.
            getSupportFragmentManager().popBackStackImmediate();
            activeFragment = getActiveFragment();
            if (activeFragment != null) {
                logger.debug("popped to {}", activeFragment.getScreenTitle());
            }
        }
    }

    public void popAll() {
        try {
            if (getActiveFragment() != null && getActiveFragment().sendDemoOffOnBack()) {
                Dakota.getInstance().sendMessage("SEVF");
            }
            activeFragment.hideProgress();
            // Pops every entry above the root's named entry; flag 0 keeps the root itself. Any
            // exception, for example from a null activeFragment, is swallowed and activeFragment
            // is left unchanged.
            getSupportFragmentManager().popBackStackImmediate(rootFragment.getScreenId(), 0);
            activeFragment = rootFragment;
        } catch (Exception e) {
        }
    }

    public void showDialog(DialogFragment dialog) {
        FragmentManager fm = getSupportFragmentManager();
        dialog.show(fm, "dialog");
    }

    @Override
    public void onBackPressed() {
        // Back first closes the log overlay. On the main menu it disconnects and ends the process;
        // otherwise it pops one screen.
        if (logFragment != null) {
            closeLog();
        } else if (getActiveFragment().getClass().getSimpleName().equals("MainMenuFragment")) {
            Dakota.getInstance().disconnect();
            finish();
            System.exit(0);
        } else if (getActiveFragment() != null) {
            pop();
        } else {
            Dakota.getInstance().disconnect();
            finish();
            System.exit(0);
        }
    }

    public void hideKeyboard(TextView view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public String appVersion() {
        // Returned unchanged when the package lookup fails.
        String v = "unknown";
        try {
            v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return v;
    }

    /**
     * The log fragment goes into its own container and not onto the back stack, so onBackPressed
     * closes it through closeLog instead of popping.
     */
    public void openLog() {
        logContainer.setVisibility(View.VISIBLE);
        logFragment = new LogFragment();
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.add(R.id.log_container, logFragment, "logFragment");
        trans.commit();
    }

    public void closeLog() {
        logContainer.setVisibility(View.INVISIBLE);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.remove(logFragment);
        trans.commit();
        // Clearing the field is what tells onBackPressed that the overlay is gone.
        logFragment = null;
    }

    // Dakota.Listener
    @Override
    public void discovered(boolean successful) {
        logger.debug("Bluetooth discovered {}", successful ? "successful" : "unsuccessful");

    }

    @Override
    public void connected(boolean successful) {
        logger.debug("Bluetooth connect {}", successful ? "successful" : "unsuccessful");
        // Recorded even when successful is false, so a later onResume retries that device.
        lastConnectedDevice = BluetoothClassicManager.getInstance().currentDevice;
        runOnUiThread(new Runnable() {
            public void run() {
                hideProgress();
                // The current screen is told about the connection before popAll resets the stack
                // to the main menu.
                activeFragment.connected();
                popAll();
            }
        });
    }

    @Override
    public void disconnected() {
        logger.debug("Bluetooth disconnected");
        runOnUiThread(new Runnable() {
            public void run() {
                hideProgress();
                try {
                    // Returns to the root, then shows the device chooser on top of it; any failure
                    // in these transactions is swallowed.
                    popAll();
                    selectDeviceFragment = new SelectDeviceFragment();
                    push(selectDeviceFragment);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void connectionError(final String error) {
        logger.error("Bluetooth connection error: {}", error);
        runOnUiThread(new Runnable() {
            public void run() {
                hideProgress();
                // Reaches the content view through the static instance instead of this activity,
                // then resets the stack to the chooser like disconnected().
                Snackbar.make(MainActivity.instance.findViewById(android.R.id.content), "Error connecting to device. In Setup Only?", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                popAll();
                selectDeviceFragment = new SelectDeviceFragment();
                push(selectDeviceFragment);
            }
        });
    }

    @Override
    public void error(final String error) {
        logger.error("Bluetooth error: {}", error);
        runOnUiThread(new Runnable() {
            public void run() {
                hideProgress();
                // Hides both the activity HUD and any progress shown by the current fragment; the
                // fragment stack is left as it is.
                activeFragment.hideProgress();
            }
        });
    }

    @Override
    public void recvMessage(String msg) {
        // Only messages that start with a known prefix are dispatched. For "VBV05123" the code is
        // "VBV05" and the value is "123".
        String code = messageCommand(msg);
        if (code != null) {
            String value = null;
            // Messages shorter than 4 characters, such as a bare "VDA", get a null value instead
            // of an empty one.
            if (msg.length() >= 4) {
                value = msg.substring(code.length());
            }
            if (activeFragment != null) {
                logger.debug("Message to fragment: {} - {}", activeFragment.getScreenTitle(), msg);
                activeFragment.messageReceived(msg, code, value);
            } else {
                logger.warn("No active fragment: {}", msg);
            }
            // BIMManager gets every recognised message, whether or not a fragment is active.
            BIMManager.getInstance().messageReceived(msg, code, value);
        } else {
            logger.error("Unknown message command: {}", msg);
        }
    }

    @Override
    public void sentMessage(String msg) {
        logger.debug("Bluetooth send: {}", msg);
    }

    String messageCommand(String message) {
        // Linear scan that returns the first match, so entry order decides the code. "VNOB07x"
        // yields "VNOB07", "VLDFBN1" yields "VLDFBN" rather than "VLDFB", and "VNOB1" falls
        // through to "VNOB" with value "1".
        for (String s : commands) {
            if (message.startsWith(s)) {
                return s;
            }
        }
        return null;
    }

    // Known message prefixes, matched in order; longer prefixes come before shorter ones they start with.
    private String[] commands = new String[]{
        "VNOB01",
        "VNOB02",
        "VNOB03",
        "VNOB04",
        "VNOB05",
        "VNOB06",
        "VNOB07",
        "VNOB08",
        "VNOB09",
        "VNOB10",
        "VNOB11",
        "VNOB12",
        "VNOB13",
        "VNOB14",
        "VNOB15",
        "VNOB16",
        "VNOB",
        "VNBB01",
        "VNBB02",
        "VNBB03",
        "VNBB04",
        "VNBB05",
        "VNBB06",
        "VNBB07",
        "VNBB08",
        "VNBB09",
        "VNBB10",
        "VNBB11",
        "VNBB12",
        "VNBB13",
        "VNBB14",
        "VNBB15",
        "VNBB16",
        "VLDFBN",
        "VNBB",
        "VLDFC",
        "VLDFB",
        "VLDNC",
        "VLDNB",
        "VLDDG",
        "VLDDL",
        "VLDDS",
        "VLDDB",
        "VLDBB",
        "VLNFC",
        "VLNFB",
        "VLNNC",
        "VLNNB",
        "VLNDG",
        "VLNDL",
        "VLNDS",
        "VLNDB",
        "VLDBC",
        "VLNBC",
        "VLDBW",
        "VLNBW",
        "VLNBB",
        "VDA",
        "VBV00",
        "VBV01",
        "VBV02",
        "VBV03",
        "VBV04",
        "VBV05",
        "VBV06",
        "VBV07",
        "VBV08",
        "VBV09",
        "VBV10",
        "VBV11",
        "VBV12",
        "VBV13",
        "VBV14",
        "VBV15",
        "VBV16",
        "VBV",
        "VBN01",
        "VBN02",
        "VBN03",
        "VBN04",
        "VBN05",
        "VBN06",
        "VBN07",
        "VBN08",
        "VBN09",
        "VBN10",
        "VBN11",
        "VBN12",
        "VBN13",
        "VBN14",
        "VBN15",
        "VBN16",
        "VBN",
        "VLPB",
        "VLPD",
        "VLPN",
        "VLPO",
        "VDG?",
        "VDGA",
        "VDGB",
        "VDGC",
        "VDGD",
        "VDGE",
        "VDGF",
        "VNOT",
        "VNOW",
        "VNOO",
        "VNOV",
        "VNOF",
        "VNOP",
        "VNON",
        "VNBT",
        "VNBW",
        "VNBO",
        "VNBV",
        "VNBF",
        "VNBP",
        "VNBN",
        "VXPL",
        "VXPD",
        "VXPT",
        "VXNL",
        "VXND",
        "VXNT",
        "VXWL",
        "VXWD",
        "VXWT",
        "VX4L",
        "VX4D",
        "VX4T",
        "VXDO",
        "VHV",
        "VHT",
        "VEV",
        "VSU",
        "VST",
        "VSP",
        "VSV",
        "VSC",
        "VSA",
        "VSR",
        "VSO",
        "VTC",
        "VTV",
        "VTW",
        "VTU",
        "VTT",
        "VVV",
        "VVW",
        "VVH",
        "VWV",
        "VWU",
        "VWT",
        "VWW",
        "VWO",
        "VOV",
        "VOT",
        "VOW",
        "VOO",
        "VFV",
        "VFT",
        "VFO",
        "VFR",
        "VDM",
        "VDW",
        "VDI",
        "VDR",
        "VDG",
        "VBQ",
        "VBI",
        "VBF",
        "VBL",
        "VBW",
        "VBH",
        "VBC",
        "VGD",
        "VGV",
        "VIV",
        "VIL",
        "VIR",
        "VIH",
        "VIE",
        "VI4",
        "VIW",
        "VIC",
        "VIB",
        "VIP",
        "VIN",
        "VMC",
        "VMR",
        "VNT",
        "VNV",
        "VNS",
        "VCD",
        "VCV",
        "VSM",
        "VCS",
    };
}
