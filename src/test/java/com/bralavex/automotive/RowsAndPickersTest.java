/*
 * Tests of config rows and picker dialogs, run on the launched activity without a link. Rows are
 * inflated into a bare FrameLayout and dialogs are shown through the activity's fragment manager.
 * Each test then reads the resulting widgets directly.
 */
package com.bralavex.automotive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.bralavex.automotive.config.BaseConfig;
import com.bralavex.automotive.config.InputConfig;
import com.bralavex.automotive.config.IntInputConfig;
import com.bralavex.automotive.dialogs.FloatPickerDialogFragment;
import com.bralavex.automotive.dialogs.StringPickerDialogFragment;

import org.junit.Test;

/** Config rows and picker dialogs, on the app's own activity. */
public class RowsAndPickersTest extends AppTest {

    @Test
    public void inputRowsWithoutAFilterShowTheirValue() {
        launch();
        FrameLayout parent = new FrameLayout(activity);
        BaseConfig[] rows = {new InputConfig("name", "name", "horn"), new IntInputConfig("count", "count", 5)};
        String[] shown = {"horn", "5"};
        for (int i = 0; i < rows.length; i++) {
            // Each row goes through inflate, then bindView, then update, and only then is the
            // input's text compared with the value given to the row.
            android.view.View view = rows[i].inflate(parent);
            rows[i].bindView(view);
            rows[i].update();
            assertEquals(shown[i], ((EditText) view.findViewById(R.id.input)).getText().toString());
        }
    }

    @Test
    public void aFloatPickerListsMaxAndOpensAtTheCurrentValue() {
        launch();
        // With 0, 1, 0.1f and 0.7f the test expects eleven displayed values: (1 − 0) / 0.1 is ten
        // steps, plus the first value. The last value is "1.0" and the picker sits at index 7.
        new FloatPickerDialogFragment("level", 0, 1, 0.1f, 0.7f, 1, null)
                .show(activity.getSupportFragmentManager(), "dialog");
        idle(200);
        NumberPicker picker = ((FloatPickerDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getView().findViewById(R.id.picker);
        assertEquals(11, picker.getDisplayedValues().length);
        assertEquals("1.0", picker.getDisplayedValues()[10]);
        assertEquals(7, picker.getValue());
    }

    @Test
    public void aPickerShowingWhenTheActivityIsMadeAgainCloses() {
        launch();
        new StringPickerDialogFragment("unit", new String[] {"mph", "kph"}, 0, null)
                .show(activity.getSupportFragmentManager(), "dialog");
        idle(200);

        // recreate() makes a new activity, so activity is reread. No dialog tagged "dialog" may
        // survive on the new instance.
        controller.recreate();
        activity = controller.get();
        idle(200);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
