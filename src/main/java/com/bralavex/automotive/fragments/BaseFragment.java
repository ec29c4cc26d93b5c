/*
 * Base screen for the app's fragments: it routes onStart and onStop into overridable start and
 * stop hooks, forwards navigation to the activity's static instance, and offers shared helpers for
 * snackbars, dialogs and a blocking progress overlay. A Handler made in onCreate lets subclasses
 * post UI work back to the main thread, and it is null until onCreate runs. Subclasses override
 * connected and messageReceived to react to device traffic, and the base versions do nothing.
 */
package com.bralavex.automotive.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.bralavex.automotive.MainActivity;
import com.kaopiz.kprogresshud.KProgressHUD;

public class BaseFragment extends Fragment {

    /**
     * Only the most recent HUD is kept, so a second showProgress replaces the reference and
     * hideProgress then dismisses only the newest one.
     */
    private KProgressHUD mProgressHUD;
    protected Handler mainThreadHandler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread, so Runnables posted from message callbacks may touch views.
        mainThreadHandler = new Handler();
    }

    @Override
    public void onStart() {
        super.onStart();
        start();
    }

    @Override
    public void onStop() {
        super.onStop();
        stop();
    }

    /*
       Called in onStart
     */
    protected void start() {

    }

    /*
       Called in onStop
     */
    protected void stop() {

    }

    public String getScreenId() {
        // For example, this gives "DemoModeFragment" for that subclass.
        return getClass().getSimpleName();
    }
    public String getScreenTitle() {
        return "NOT SET";
    }

    protected void push(BaseFragment frag) {
        MainActivity.instance.push(frag);
    }

    protected BaseFragment push(String fragName) {
        return MainActivity.instance.push(fragName);
    }

    protected void pop() {
        MainActivity.instance.pop();
    }

    protected void popAll() {
        MainActivity.instance.popAll();
    }

    /**
     * Subclasses return false to opt out of the default, and DemoModeFragment does.
     */
    public boolean sendDemoOffOnBack() {
        return true;
    }


    protected void showMessage(String message) {
        // The snackbar is anchored to the activity's content view rather than this fragment's
        // view, and its "Action" button has no listener.
        Snackbar.make(MainActivity.instance.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }

    /**
     * Any null text leaves that part out, so a null buttonNeg gives a one-button dialog. The
     * dialog is shown before it is returned so the caller can dismiss it later.
     */
    protected AlertDialog showPrompt(String prompt, String buttonPos, String buttonNeg,
                                   DialogInterface.OnClickListener callbackPos,
                                   DialogInterface.OnClickListener callbackNeg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if(prompt != null) {
            builder.setMessage(prompt);
        }
        if(buttonPos != null) {
            builder.setPositiveButton(buttonPos, callbackPos);
        }
        if(buttonNeg != null) {
            builder.setNegativeButton(buttonNeg, callbackNeg);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    protected AlertDialog showOkCancelPrompt(String text,
                                             DialogInterface.OnClickListener okcallback, DialogInterface.OnClickListener cancelCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if(text != null) {
            builder.setMessage(text);
        }
        builder.setPositiveButton("Ok", okcallback);
        builder.setNegativeButton("Cancel", cancelCallback);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public void showProgress(String label) {
        // The HUD can't be cancelled by the user, so every call needs a matching hideProgress.
        mProgressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(label)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    public void hideProgress() {
        // The null check covers hideProgress being called before any showProgress.
        if(mProgressHUD != null && mProgressHUD.isShowing()) {
            mProgressHUD.dismiss();
        }
    }

    public void connected() {

    }

    public void messageReceived(String message, String command, String value) {
        // override me
    }

    public static String zeroPad(int val, int len) {
        // The width is spliced into the format, so zeroPad(7, 3) builds "%03d" and gives "007".
        // Longer values are not cut, and a len of 0 yields "%00d", which String.format rejects.
        return String.format("%0" + len + "d", val);
    }

    public static String spacePad(String str, int len) {
        // This left-justifies the string, so spacePad("ab", 4) gives "ab  ". len must be at least
        // 1, or the built format has no valid width and String.format throws.
        return String.format("%1$-" + len + "s", str);
    }
}
