package com.bralavex.automotive;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bralavex.automotive.comm.BluetoothClassicManager;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.standin.StandInInstrument;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a user does: MainActivity launched by Robolectric, the stand-in instrument
 * answering, screens reached by tapping. Time on the main looper moves with real time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected StandInInstrument instrument;

    /**
     * Closes the app and waits for its link to end, so that no callback of this test reaches the
     * next one; the singletons start the next test as in a new process.
     */
    @After
    public void tearDown() throws Exception {
        if (instrument != null) {
            instrument.stop();
        }
        if (controller != null) {
            // Runs the whole lifecycle to destroy, so the activity's shutdown code runs between
            // tests.
            controller.pause().stop().destroy();
        }
        // commThread is private to BluetoothClassicManager. The wait is capped at 5 s, and
        // teardown goes on even if the thread is still alive.
        Field commThread = BluetoothClassicManager.class.getDeclaredField("commThread");
        commThread.setAccessible(true);
        Thread thread = (Thread) commThread.get(BluetoothClassicManager.getInstance());
        if (thread != null) {
            thread.join(5000);
        }
        // a link closed while data arrives ends without a disconnect: stop its sending too
        Field connected = Dakota.class.getDeclaredField("isConnected");
        connected.setAccessible(true);
        connected.set(Dakota.getInstance(), false);
        // Messages still queued from this test would otherwise go out in the next one.
        Field queue = Dakota.class.getDeclaredField("sendQueue");
        queue.setAccessible(true);
        ((java.util.Collection<?>) queue.get(Dakota.getInstance())).clear();
        // Lets callbacks already posted run out before the BIM singleton is replaced.
        idle(300);
        Field bims = BIMManager.class.getDeclaredField("ourInstance");
        bims.setAccessible(true);
        // A fresh BIMManager, so BIM data found in one test is not seen by the next.
        bims.set(null, new BIMManager());
    }

    protected void launch() {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(50);
    }

    /** Pairs the stand-in, launches the app and waits for the connection to be made. */
    protected void connect() {
        // Pairing comes before launch. RXDO from the app is then taken as the sign that the link
        // is up.
        instrument = StandInInstrument.pair();
        launch();
        waitForSent("RXDO");
        idle(300);
    }

    /**
     * Runs at least one step, even for 0 ms. Each step moves the main looper 10 ms and sleeps 10
     * ms, so background threads keep pace with looper time.
     */
    protected void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; sent: " + (instrument == null ? "" : instrument.received()));
            }
            idle(10);
        }
    }

    /** Waits until the app has sent the message, counting from the given number of messages. */
    protected void waitForSent(final String message, final int from) {
        waitUntil(message, () -> {
            List<String> sent = instrument.received();
            // Only messages from index from onward count, so a test can demand a new send rather
            // than match an earlier one. Math.min keeps a from past the end valid.
            return sent.subList(Math.min(from, sent.size()), sent.size()).contains(message);
        });
        // The extra 200 ms lets the reply to the message be handled before the test goes on.
        idle(200);
    }

    protected void waitForSent(String message) {
        waitForSent(message, 0);
    }

    protected int sentCount() {
        return instrument.received().size();
    }

    protected List<String> sentSince(int from) {
        List<String> sent = instrument.received();
        // from must not exceed sentCount(), or subList throws.
        return sent.subList(from, sent.size());
    }

    /** Every TextView on the screen, dialogs left out. */
    protected List<TextView> texts() {
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        // isShown drops views that are hidden themselves or under a hidden ancestor.
        if (view instanceof TextView && view.isShown()) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    protected TextView text(String text) {
        for (TextView view : texts()) {
            // The whole text must match exactly, case included. The first match in tree order
            // wins.
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    /** Like text, but scrolls the screen's lists to find it. */
    protected TextView find(String text) {
        TextView found = text(text);
        for (ListView list : lists()) {
            // Lists are gathered once, from the rows on screen at the start. Each list is scrolled
            // one position at a time until the text appears.
            for (int position = 0; found == null && position < list.getCount(); position++) {
                list.setSelection(position);
                idle(20);
                found = text(text);
            }
        }
        return found;
    }

    private List<ListView> lists() {
        List<ListView> lists = new ArrayList<>();
        for (TextView view : texts()) {
            // Walks up from every text. The ancestor whose parent is a ListView marks that list,
            // and contains keeps each list once.
            for (View parent = view; parent.getParent() instanceof View; parent = (View) parent.getParent()) {
                if (parent.getParent() instanceof ListView && !lists.contains(parent.getParent())) {
                    lists.add((ListView) parent.getParent());
                }
            }
        }
        return lists;
    }

    protected boolean shows(String text) {
        return text(text) != null;
    }

    protected void assertShows(String text) {
        waitUntil("'" + text + "' on screen", () -> find(text) != null);
    }

    /** The row that holds a label, such as a config row. */
    protected ViewGroup row(String label) {
        waitUntil("row '" + label + "'", () -> find(label) != null);
        // The label's direct parent is taken as the row, so the label must sit directly in it.
        return (ViewGroup) text(label).getParent();
    }

    /** The last text in a label's row, such as a name-value row's value. */
    protected String valueOf(String label) {
        List<TextView> inRow = new ArrayList<>();
        collect(row(label), inRow);
        // The last text in tree order. A row with only its label returns the label.
        return inRow.get(inRow.size() - 1).getText().toString();
    }

    protected <T extends View> T inRow(String label, Class<T> type) {
        List<View> found = new ArrayList<>();
        views(row(label), type, found);
        // The first view of the type in the row. A row without one throws.
        return type.cast(found.get(0));
    }

    private static void views(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** Taps the switch position with this text in a label's row. */
    protected void toggle(String label, String position) {
        List<View> buttons = new ArrayList<>();
        views(row(label), android.widget.Button.class, buttons);
        for (View button : buttons) {
            // Switch positions are found by their button text, case included.
            if (((TextView) button).getText().toString().equals(position)) {
                button.performClick();
                idle(200);
                return;
            }
        }
        fail("no " + position + " in " + label);
    }

    /** Opens the picker of a label's row and picks the entry shown as this text. */
    protected void pick(String label, String entry) {
        pick(inRow(label, android.widget.Button.class), entry);
    }

    /** Opens the picker of this value button and picks the entry shown as this text. */
    protected void pick(View valueButton, String entry) {
        valueButton.performClick();
        idle(200);
        // The picker dialog is found by its fragment tag "dialog".
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("dialog");
        android.widget.NumberPicker picker = dialog.getView().findViewById(R.id.picker);
        // Compared against the upper-cased entry, so "day" finds "DAY". Only upper-case entries
        // can match.
        int index = java.util.Arrays.asList(picker.getDisplayedValues()).indexOf(entry.toUpperCase());
        assertTrue(entry + " in " + java.util.Arrays.toString(picker.getDisplayedValues()), index >= 0);
        int old = picker.getValue();
        // setValue from code does not tell the change listener, so the listener is called by hand
        // with the old and new index.
        picker.setValue(index);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, index);
        // done is pressed as the user would; the value is only applied when the dialog closes.
        dialog.getView().findViewById(R.id.done).performClick();
        idle(200);
    }

    /** Drags a label's slider to this progress and lets go. */
    protected void slide(String label, int progress) {
        android.widget.SeekBar slider = inRow(label, android.widget.SeekBar.class);
        slider.setProgress(progress);
        // setProgress from code is not a touch, so the end of a drag is reported by hand.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        idle(200);
    }

    /** Holds a finger on a view past the long-press time, then lifts it. */
    protected void holdAndRelease(int id) {
        View view = activity.findViewById(id);
        long now = android.os.SystemClock.uptimeMillis();
        // Pressed at (5, 5). The wait is the long-press timeout plus 200 ms so the long press
        // fires before the finger lifts.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(android.view.ViewConfiguration.getLongPressTimeout() + 200);
        now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        idle(200);
    }

    /** Opens the setup menu and one of its entries, as a user does. */
    protected void openSetup(String entry) {
        tap("setup");
        // RHV is sent when the setup menu opens; the test waits for it before tapping an entry.
        waitForSent("RHV");
        tap(entry);
        idle(300);
    }

    protected void tap(String text) {
        waitUntil("'" + text + "' to tap", () -> find(text) != null);
        View view = text(text);
        // Climbs to the first clickable ancestor. A list row is clicked as a list item instead, as
        // a finger on the row would.
        while (!view.isClickable() && view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            if (parent instanceof ListView) {
                ListView list = (ListView) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                idle(100);
                return;
            }
            view = parent;
        }
        // performClick is true only when a click listener ran, so a tap that did nothing fails.
        assertTrue(view.performClick());
        idle(100);
    }

    protected void press(int id) {
        activity.findViewById(id).performClick();
        idle(100);
    }

    /** The newest alert dialog, shown and not yet dismissed, or null. */
    protected Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both the support and the platform AlertDialog count. Only the latest dialog is checked,
        // and a dismissed one gives null.
        boolean alert = dialog instanceof AlertDialog || dialog instanceof android.app.AlertDialog;
        return alert && dialog.isShowing() ? dialog : null;
    }

    protected String dialogMessage() {
        waitUntil("a dialog", () -> dialog() != null);
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a dialog button: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    protected void answerDialog(int which) {
        Dialog dialog = dialog();
        // A dialog must be showing, or this throws.
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle(100);
    }

    protected void back() {
        activity.onBackPressed();
        idle(100);
    }
}
