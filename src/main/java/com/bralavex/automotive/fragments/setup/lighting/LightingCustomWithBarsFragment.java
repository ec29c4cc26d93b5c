/*
 * Lets the user pick colors for seven parts of a gauge display (gauge, needle, number, label,
 * grid, bar gauge and bar warn), previews them on tinted views, and exchanges short text commands
 * with a device through Dakota. Each part has a ListView of color swatches backed by a
 * ListAdapter, whose colors array is swapped between day and night tables by the current Mode. The
 * swatch snapped into the third row becomes a selectedX index, and the matching xColorId method
 * turns that index into a device id. Opening the screen or pressing a mode button sets populating
 * and sends one read request; messageReceived then walks the replies part by part, setting each
 * list and asking for the next part. Saving sets updating and sends the first write, and each
 * reply triggers the next write until the last one shows Saved, while scrolling a list to rest
 * sends a demo command for that part alone.
 */
package com.bralavex.automotive.fragments.setup.lighting;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.R;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.fragments.BaseFragment;
import com.bralavex.automotive.util;

import fr.arnaudguyon.smartfontslib.FontButton;
import fr.arnaudguyon.smartfontslib.FontTextView;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The lists, the selections and the two chain flags are changed from list callbacks, from button
 * clicks and from code posted through mainThreadHandler. That is the same handler used for the
 * delayed list re-selections, and device replies are re-posted to it before they touch any of this
 * state.
 */
public class LightingCustomWithBarsFragment extends BaseFragment {

    private final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

    /**
     * Display names of the colors. Each one is a key in both bgColors and fgColors and is also the
     * text shown on its swatch. Only the position of a name in a list reaches the device, never
     * the name itself.
     */
    private static final String OFF = "OFF";
    private static final String KEYLIME = "KEYLIME";
    private static final String KRYPTONITE = "KRYPTONITE";
    private static final String COOLANT = "COOLANT";
    private static final String SAGE = "SAGE";
    private static final String GREENFLAG = "GREEN FLAG";
    private static final String MINTYFRESH = "MINTY FRESH";
    private static final String TURQUOISE = "TURQUOISE";
    private static final String CLEARVIEW = "CLEAR VIEW";
    private static final String ROADTRIP = "ROAD TRIP";
    private static final String QUENCHED = "QUENCHED";
    private static final String DENIMJACKET = "DENIM JACKET";
    private static final String NIGHTFALL = "NIGHTFALL";
    private static final String AMETHYST = "AMETHYST";
    private static final String GARNETPINK = "GARNET PINK";
    private static final String CANDYSTORE = "CANDY STORE";
    private static final String PINKSLIP = "PINK SLIP";
    private static final String SALMON = "SALMON";
    private static final String GRENADINE = "GRENADINE";
    private static final String FADEDRED = "FADED RED";
    private static final String REDANODIZE = "RED ANODIZE";
    private static final String REDLIGHTED = "RED LIGHTED";
    private static final String GRAPEFRUIT = "GRAPE FRUIT";
    private static final String TROPHYGOLD = "TROPHY GOLD";
    private static final String TRAFFICCONE = "TRAFFIC CONE";
    private static final String STAGED = "STAGED";
    private static final String SHIFT = "SHIFT";
    private static final String LOGBOOK = "LOG BOOK";
    private static final String CANDLELIGHT = "CANDLE LIGHT";
    private static final String BARNFIND = "BARN FIND";
    private static final String COOLWHITE = "COOL WHITE";
    private static final String WARMWHITE = "WARM WHITE";
    private static final String WHITE = "WHITE";
    private static final String CASTIRON = "CAST IRON";
    private static final String GRAPHITE = "GRAPHITE";

    /**
     * These hex strings go to Color.parseColor. Every map value must be in a form it accepts, or
     * the parse fails in updatePreview and in getView.
     */
    private static final String BLACKCOLOR = "#000000";
    private static final String WHITECOLOR = "#ffffff";

    /**
     * Swatch and preview color for each name. The empty-string key covers the blank padding rows
     * that ListAdapter.getItem returns outside the color range; without it those rows would look
     * up no entry.
     */
    private static final HashMap<String, String> bgColors = new HashMap<String, String>();
    static {
        bgColors.put("", BLACKCOLOR);
        bgColors.put(OFF, BLACKCOLOR);
        bgColors.put(KEYLIME, "#c0ff00");
        bgColors.put(KRYPTONITE, "#18ff18");
        bgColors.put(COOLANT, "#00e000");
        bgColors.put(SAGE, "#a0ffa0");
        bgColors.put(GREENFLAG, "#00ff78");
        bgColors.put(MINTYFRESH, "#00ffd0");
        bgColors.put(TURQUOISE, "#00ffe0");
        bgColors.put(CLEARVIEW, "#88ffff");
        bgColors.put(ROADTRIP, "#00a0ff");
        bgColors.put(QUENCHED, "#005cff");
        bgColors.put(DENIMJACKET, "#0000ff");
        bgColors.put(NIGHTFALL, "#c0c0ff");
        bgColors.put(AMETHYST, "#787cff");
        bgColors.put(GARNETPINK, "#a000ff");
        bgColors.put(CANDYSTORE, "#ff20ff");
        bgColors.put(PINKSLIP, "#ffa4ff");
        bgColors.put(SALMON, "#ffa0a0");
        bgColors.put(GRENADINE, "#ff8ca0");
        bgColors.put(FADEDRED, "#ff5c58");
        bgColors.put(REDANODIZE, "#ff0068");
        bgColors.put(REDLIGHTED, "#ff0000");
        bgColors.put(GRAPEFRUIT, "#ff3c00");
        bgColors.put(TROPHYGOLD, "#ff7800");
        bgColors.put(TRAFFICCONE, "#ffa400");
        bgColors.put(STAGED, "#ffe400");
        bgColors.put(SHIFT, "#ffff00");
        bgColors.put(LOGBOOK, "#ffff78");
        bgColors.put(CANDLELIGHT, "#f0dca8");
        bgColors.put(BARNFIND, "#f0cc78");
        bgColors.put(COOLWHITE, "#f0f0ff");
        bgColors.put(WARMWHITE, "#ffd0b0");
        bgColors.put(WHITE, WHITECOLOR);
        bgColors.put(CASTIRON, "#b8bcb8");
        bgColors.put(GRAPHITE, "#404040");
    }

    /**
     * Text color for each swatch label, black or white to contrast with its bgColors value; for
     * example DENIM JACKET on #0000ff gets white text. OFF is black in bgColors, so its text is
     * white. The padding key is black on black, which keeps the blank rows blank.
     */
    private static final HashMap<String, String> fgColors = new HashMap<String, String>();
    static {
        fgColors.put("", BLACKCOLOR);
        fgColors.put(OFF, WHITECOLOR);
        fgColors.put(KEYLIME, BLACKCOLOR);
        fgColors.put(KRYPTONITE, BLACKCOLOR);
        fgColors.put(COOLANT, BLACKCOLOR);
        fgColors.put(SAGE, BLACKCOLOR);
        fgColors.put(GREENFLAG, BLACKCOLOR);
        fgColors.put(MINTYFRESH, BLACKCOLOR);
        fgColors.put(TURQUOISE, BLACKCOLOR);
        fgColors.put(CLEARVIEW, BLACKCOLOR);
        fgColors.put(ROADTRIP, BLACKCOLOR);
        fgColors.put(QUENCHED, WHITECOLOR);
        fgColors.put(DENIMJACKET, WHITECOLOR);
        fgColors.put(NIGHTFALL, BLACKCOLOR);
        fgColors.put(AMETHYST, BLACKCOLOR);
        fgColors.put(GARNETPINK, WHITECOLOR);
        fgColors.put(CANDYSTORE, WHITECOLOR);
        fgColors.put(PINKSLIP, BLACKCOLOR);
        fgColors.put(SALMON, BLACKCOLOR);
        fgColors.put(GRENADINE, BLACKCOLOR);
        fgColors.put(FADEDRED, BLACKCOLOR);
        fgColors.put(REDANODIZE, WHITECOLOR);
        fgColors.put(REDLIGHTED, WHITECOLOR);
        fgColors.put(GRAPEFRUIT, WHITECOLOR);
        fgColors.put(TROPHYGOLD, BLACKCOLOR);
        fgColors.put(TRAFFICCONE, BLACKCOLOR);
        fgColors.put(STAGED, BLACKCOLOR);
        fgColors.put(SHIFT, BLACKCOLOR);
        fgColors.put(LOGBOOK, BLACKCOLOR);
        fgColors.put(CANDLELIGHT, BLACKCOLOR);
        fgColors.put(BARNFIND, BLACKCOLOR);
        fgColors.put(COOLWHITE, BLACKCOLOR);
        fgColors.put(WARMWHITE, BLACKCOLOR);
        fgColors.put(WHITE, BLACKCOLOR);
        fgColors.put(CASTIRON, BLACKCOLOR);
        fgColors.put(GRAPHITE, WHITECOLOR);
    }

    /**
     * Each part has one list for day and one for night. A list's index is the scroll position of
     * its swatch, and whether element 0 is OFF decides the device id: with OFF first the id equals
     * the index (OFF is 0), otherwise the id is index + 1. This list is OFF plus KEYLIME through
     * WHITE, 33 entries with ids 0 to 32.
     */
    private static final String[] dayGaugeColors = {
            OFF, KEYLIME, KRYPTONITE, COOLANT, SAGE, GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW, ROADTRIP, QUENCHED,
            DENIMJACKET, NIGHTFALL, AMETHYST, GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE, FADEDRED, REDANODIZE,
            REDLIGHTED, GRAPEFRUIT, TROPHYGOLD, TRAFFICCONE, STAGED, SHIFT, LOGBOOK, CANDLELIGHT, BARNFIND, COOLWHITE,
            WARMWHITE, WHITE
    };

    /**
     * Day needles start with OFF, so ids equal indices 0 to 30. The night needle list leaves OFF
     * out, so GREEN FLAG is index 5 here and index 4 at night, and both give id 5.
     */
    private static final String[] dayNeedleColors = {
            OFF, KEYLIME, KRYPTONITE, COOLANT, SAGE, GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW, ROADTRIP, QUENCHED,
            DENIMJACKET, NIGHTFALL, AMETHYST, GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE, FADEDRED,
            REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD, TRAFFICCONE, STAGED, SHIFT, LOGBOOK, CANDLELIGHT, BARNFIND,
            COOLWHITE
    };

    /**
     * No OFF entry here: 30 entries, KEYLIME through COOL WHITE, mapped to ids 1 to 30.
     */
    private static final String[] dayBarGaugeColors = {
            KEYLIME, KRYPTONITE, COOLANT, SAGE, GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW, ROADTRIP, QUENCHED,
            DENIMJACKET, NIGHTFALL, AMETHYST, GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE, FADEDRED,
            REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD, TRAFFICCONE, STAGED, SHIFT, LOGBOOK, CANDLELIGHT, BARNFIND,
            COOLWHITE
    };

    /**
     * Same 30 colors as the bar gauge list, but this list is selected and sent separately.
     */
    private static final String[] dayBarWarnColors = {
            KEYLIME, KRYPTONITE, COOLANT, SAGE, GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW, ROADTRIP, QUENCHED,
            DENIMJACKET, NIGHTFALL, AMETHYST, GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE, FADEDRED,
            REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD, TRAFFICCONE, STAGED, SHIFT, LOGBOOK, CANDLELIGHT, BARNFIND,
            COOLWHITE
    };

    /**
     * Label and number lists add WARM WHITE, WHITE and CAST IRON, giving 33 entries with ids 1 to
     * 33. The label choice tints both the label and the unit views in updatePreview.
     */
    private static final String[] dayLabelColors = {
            KEYLIME, KRYPTONITE, COOLANT, SAGE, GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW, ROADTRIP, QUENCHED,
            DENIMJACKET, NIGHTFALL, AMETHYST, GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE, FADEDRED,
            REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD, TRAFFICCONE, STAGED, SHIFT, LOGBOOK, CANDLELIGHT, BARNFIND,
            COOLWHITE, WARMWHITE, WHITE, CASTIRON
    };

    /**
     * Same content as dayLabelColors and as nightNumberColors, so a number index names the same
     * color in either mode.
     */
    private static final String[] dayNumberColors = {
            KEYLIME, KRYPTONITE, COOLANT, SAGE, GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW, ROADTRIP, QUENCHED,
            DENIMJACKET, NIGHTFALL, AMETHYST, GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE, FADEDRED,
            REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD, TRAFFICCONE, STAGED, SHIFT, LOGBOOK, CANDLELIGHT, BARNFIND,
            COOLWHITE, WARMWHITE, WHITE, CASTIRON
    };

    /**
     * The only lists that hold every color plus OFF: 35 entries with ids 0 to 34. The night grid
     * list matches this one, so grid ids never need a mode adjustment.
     */
    private static final String[] dayGridColors = {
            OFF, KEYLIME, KRYPTONITE, COOLANT, SAGE, GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW, ROADTRIP, QUENCHED,
            DENIMJACKET, NIGHTFALL, AMETHYST, GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE, FADEDRED,
            REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD, TRAFFICCONE, STAGED, SHIFT, LOGBOOK, CANDLELIGHT, BARNFIND,
            COOLWHITE, WARMWHITE, WHITE, CASTIRON, GRAPHITE
    };

    /**
     * Night gauge colors have no OFF: 32 entries with ids 1 to 32, while dayGaugeColors puts the
     * same KEYLIME at index 1. An id read in night mode is therefore decremented before it is used
     * as an index.
     */
    private static final String[] nightGaugeColors = {
            KEYLIME, KRYPTONITE, COOLANT, SAGE, GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW, ROADTRIP, QUENCHED,
            DENIMJACKET, NIGHTFALL, AMETHYST, GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE, FADEDRED,
            REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD, TRAFFICCONE, STAGED, SHIFT, LOGBOOK, CANDLELIGHT, BARNFIND,
            COOLWHITE, WARMWHITE, WHITE
    };

    /**
     * 30 entries without OFF, so night needle ids run from 1 to 30, against day ids of 0 to 30.
     */
    private static final String[] nightNeedleColors = {
            KEYLIME, KRYPTONITE, COOLANT, SAGE, GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW, ROADTRIP, QUENCHED,
            DENIMJACKET, NIGHTFALL, AMETHYST, GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE, FADEDRED,
            REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD, TRAFFICCONE, STAGED, SHIFT, LOGBOOK, CANDLELIGHT, BARNFIND,
            COOLWHITE
    };

    private static final String[] nightNumberColors = {
            KEYLIME, KRYPTONITE, COOLANT, SAGE, GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW, ROADTRIP, QUENCHED,
            DENIMJACKET, NIGHTFALL, AMETHYST, GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE, FADEDRED,
            REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD, TRAFFICCONE, STAGED, SHIFT, LOGBOOK, CANDLELIGHT, BARNFIND,
            COOLWHITE, WARMWHITE, WHITE, CASTIRON
    };

    private static final String[] nightLabelColors = {
            KEYLIME, KRYPTONITE, COOLANT, SAGE, GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW, ROADTRIP, QUENCHED,
            DENIMJACKET, NIGHTFALL, AMETHYST, GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE, FADEDRED,
            REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD, TRAFFICCONE, STAGED, SHIFT, LOGBOOK, CANDLELIGHT, BARNFIND,
            COOLWHITE, WARMWHITE, WHITE, CASTIRON
    };

    /**
     * Same entries as dayGridColors, with OFF first.
     */
    private static final String[] nightGridColors = {
            OFF, KEYLIME, KRYPTONITE, COOLANT, SAGE, GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW, ROADTRIP, QUENCHED,
            DENIMJACKET, NIGHTFALL, AMETHYST, GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE, FADEDRED,
            REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD, TRAFFICCONE, STAGED, SHIFT, LOGBOOK, CANDLELIGHT, BARNFIND,
            COOLWHITE, WARMWHITE, WHITE, CASTIRON, GRAPHITE
    };

    private static final String[] nightBarGaugeColors = {
            KEYLIME, KRYPTONITE, COOLANT, SAGE, GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW, ROADTRIP, QUENCHED,
            DENIMJACKET, NIGHTFALL, AMETHYST, GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE, FADEDRED,
            REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD, TRAFFICCONE, STAGED, SHIFT, LOGBOOK, CANDLELIGHT, BARNFIND,
            COOLWHITE
    };

    private static final String[] nightBarWarnColors = {
            KEYLIME, KRYPTONITE, COOLANT, SAGE, GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW, ROADTRIP, QUENCHED,
            DENIMJACKET, NIGHTFALL, AMETHYST, GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE, FADEDRED,
            REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD, TRAFFICCONE, STAGED, SHIFT, LOGBOOK, CANDLELIGHT, BARNFIND,
            COOLWHITE
    };

    /**
     * Inflated once and then reused. Later onCreateView calls return this same view, so listeners
     * and adapters are set up only once per fragment instance.
     */
    private View root;
    /**
     * The three mode buttons. Their backgrounds mark the active mode, and clearButtons wipes all
     * three before the tapped one is highlighted.
     */
    private FontButton dayButton;
    private FontButton nightButton;
    private FontButton bothButton;

    /**
     * Both edits with the day lists and sends every demo command and every save to the day and the
     * night settings. Night swaps every adapter to the night lists.
     */
    private enum Mode
    {
        Day,
        Both,
        Night
    }

    /**
     * One adapter per part, created in onCreateView with the day lists. updateAdapters later swaps
     * their arrays, and the fragment reads the arrays back through adapter.colors to bound the
     * snap and to tint the previews.
     */
    private ListAdapter numberAdapter, needleAdapter, gaugeAdapter, labelAdapter, gridAdapter, barGaugeAdapter, barWarnAdapter;

    /**
     * Day matches the day arrays the adapters are built with.
     */
    private Mode mode = Mode.Day;
    /**
     * Indices into each adapter's current colors array, naming the color in the third visible row.
     * They must stay below that array's length, because updatePreview indexes with them directly.
     */
    private int selectedGauge, selectedNeedle, selectedLabel, selectedNumber, selectedGrid, selectedBarGauge, selectedBarWarn;
    /**
     * True while the read chain started by start or a mode button is running, and cleared when the
     * grid reply arrives. messageReceived checks it only when updating is false.
     */
    private boolean populating;

    /**
     * Preview views tinted by updatePreview. ticks follows the gauge choice and unit follows the
     * label choice.
     */
    ImageView ticks, needle, grid, barGauge, barWarn;
    FontTextView label, unit, number;
    private ListView gaugeListView, numberListView, needleListView, labelListView, gridListView, barGaugeListView, barWarnListView;

    private int numberScrollingToPosition = -1;
    private int needleScrollingToPosition = -1;
    private int gaugeScrollingToPosition = -1;
    private int labelScrollingToPosition = -1;
    private int gridScrollingToPosition = -1;
    private int barGaugeScrollingToPosition = -1;
    private int barWarnScrollingToPosition = -1;
    /**
     * True from saveSettings until the last write reply for the current mode arrives. While it is
     * set, replies drive the next write and are not treated as values to show.
     */
    private boolean updating;

    /**
     * Swatch row height in pixels, converted from 40dp in onCreateView. The scroll snap compares a
     * row's top with half of it: at density 2.0 it is 80, so the threshold is -40.
     */
    private int itemHeight = 0;

    /**
     * Converts dp to pixels using the display density and truncates the result; 40 at density 1.5
     * gives 60.
     */
    private int dp2px(int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
    }

    /**
     * Builds the view on the first call only. Later calls return the cached root without
     * re-reading the device or resetting any selection.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        if (root == null) {
            logger.debug("onCreateView");

            root = inflater.inflate(R.layout.lighting_custom_with_bars_fragment, container, false);

            // Must be set before any list reports an idle scroll. At 0 the half-row test would
            // fail for any negative top and bump the index every time.
            itemHeight = dp2px(40);

            ticks = (ImageView) root.findViewById(R.id.ticks);
            needle = (ImageView) root.findViewById(R.id.needle);
            barGauge = (ImageView) root.findViewById(R.id.barGauge);
            barWarn = (ImageView) root.findViewById(R.id.barWarn);
            label = (FontTextView) root.findViewById(R.id.label);
            unit = (FontTextView) root.findViewById(R.id.unit);
            number = (FontTextView) root.findViewById(R.id.number);
            grid = (ImageView) root.findViewById(R.id.grid);

            // Each list gets an adapter over its day colors and an idle-scroll listener. The
            // listener snaps the list to a whole row, stores the selection, refreshes the preview
            // and sends a demo for that part only.
            numberListView = (ListView) root.findViewById(R.id.list_view_number);
            numberAdapter = new ListAdapter(dayNumberColors);
            numberListView.setAdapter(numberAdapter);
            numberListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // Only the resting state is handled. Touch-scroll and fling states arrive
                    // mid-motion, and reacting to them would send a demo for each color passing
                    // by.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        logger.debug("onScrollStateChanged number");
                        // Positions 0 and 1 are blank padding, and position p shows colors[p - 2].
                        // So the first visible position equals the index of the color in the third
                        // row.
                        int val = numberListView.getFirstVisiblePosition();
                        // The ScrollingToPosition fields start at -1 and nothing changes them, so
                        // this guard always passes.
                        if (numberScrollingToPosition == -1) {
                            View v = numberListView.getChildAt(0);
                            if (v != null) {

                                // top is zero or negative for the first row, and a partly hidden
                                // row decides the rounding. With itemHeight 80, a top of -30 is
                                // within half a row, so the list is shifted by -30 and val stays.
                                // A top of -50 shifts by 30 to bring the next row up, and val
                                // grows by one.
                                int top = v.getTop();
                                int bottom = v.getBottom();

                                if (top < 0) {
                                    if (top > -(itemHeight / 2)) {
                                        numberListView.scrollBy(0, top);
                                    } else {
                                        numberListView.scrollBy(0, itemHeight + top);
                                        // Keeps val inside the colors array so updatePreview never
                                        // indexes past the last color, even though the trailing
                                        // padding rows let the list scroll further.
                                        if (val < (numberAdapter.colors.length - 1)) {
                                            val++;
                                        }
                                    }
                                }
                            }
                            // The index is stored before it is turned into a device id below,
                            // because updatePreview and the setters work with indices.
                            selectedNumber = val;
                            updatePreview();

                            // getItem(2) is colors[0]. Lists without OFF first use 1-based device
                            // ids, so index 0 (KEYLIME) is sent as 1. The check reads the
                            // adapter's current array, so it follows the mode in force.
                            if (!numberAdapter.getItem(2).equals(OFF)) val++;
                            logger.debug("number: {} - {}", val, numberAdapter.getItem(val + 2));
                            // Only a demo; save commands are sent solely from saveSettings and the
                            // write chain in messageReceived.
                            sendNumberDemo(val);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            // Same snap-and-demo flow as the number list. The day needle list starts with OFF, so
            // its index is sent unchanged; the night list does not, so the index is sent plus one.
            needleListView = (ListView) root.findViewById(R.id.list_view_needle);
            needleAdapter = new ListAdapter(dayNeedleColors);
            needleListView.setAdapter(needleAdapter);
            needleListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        logger.debug("onScrollStateChanged needle");
                        int val = needleListView.getFirstVisiblePosition();
                        if (needleScrollingToPosition == -1) {
                            View v = needleListView.getChildAt(0);
                            if (v != null) {

                                int top = v.getTop();
                                int bottom = v.getBottom();

                                if (top < 0) {
                                    if (top > -(itemHeight / 2)) {
                                        needleListView.scrollBy(0, top);
                                    } else {
                                        needleListView.scrollBy(0, itemHeight + top);
                                        if (val < (needleAdapter.colors.length - 1)) {
                                            val++;
                                        }
                                    }
                                }
                            }
                            selectedNeedle = val;
                            updatePreview();

                            // Example: in night mode index 4 (GREEN FLAG) is sent as 5, and in day
                            // mode index 5 is GREEN FLAG and goes out as 5. A color therefore
                            // keeps one id across modes.
                            if (!needleAdapter.getItem(2).equals(OFF)) val++;
                            logger.debug("needle: {} - {}", val, needleAdapter.getItem(val + 2));
                            sendNeedleDemo(val);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            // The gauge list follows the needle rule: OFF first by day and absent by night. A day
            // index and a night index + 1 give the same device id for a color.
            gaugeListView = (ListView) root.findViewById(R.id.list_view_gauge);
            gaugeAdapter = new ListAdapter(dayGaugeColors);
            gaugeListView.setAdapter(gaugeAdapter);
            gaugeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        logger.debug("onScrollStateChanged gauge");
                        int val = gaugeListView.getFirstVisiblePosition();
                        if (gaugeScrollingToPosition == -1) {
                            View v = gaugeListView.getChildAt(0);
                            if (v != null) {

                                int top = v.getTop();
                                int bottom = v.getBottom();

                                if (top < 0) {
                                    if (top > -(itemHeight / 2)) {
                                        gaugeListView.scrollBy(0, top);
                                    } else {
                                        gaugeListView.scrollBy(0, itemHeight + top);
                                        if (val < (gaugeAdapter.colors.length - 1)) {
                                            val++;
                                        }
                                    }
                                }
                            }
                            selectedGauge = val;
                            updatePreview();

                            if (!gaugeAdapter.getItem(2).equals(OFF)) val++;
                            logger.debug("gauge: {} - {}", val, gaugeAdapter.getItem(val + 2));
                            sendGaugeDemo(val);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            // Label lists never start with OFF, so every label selection goes out as index + 1 in
            // both modes.
            labelListView = (ListView) root.findViewById(R.id.list_view_label);
            labelAdapter = new ListAdapter(dayLabelColors);
            labelListView.setAdapter(labelAdapter);
            labelListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        logger.debug("onScrollStateChanged label");
                        int val = labelListView.getFirstVisiblePosition();
                        if (labelScrollingToPosition == -1) {
                            View v = labelListView.getChildAt(0);
                            if (v != null) {

                                int top = v.getTop();
                                int bottom = v.getBottom();

                                if (top < 0) {
                                    if (top > -(itemHeight / 2)) {
                                        labelListView.scrollBy(0, top);
                                    } else {
                                        labelListView.scrollBy(0, itemHeight + top);
                                        if (val < (labelAdapter.colors.length - 1)) {
                                            val++;
                                        }
                                    }
                                }
                            }
                            selectedLabel = val;
                            updatePreview();

                            if (!labelAdapter.getItem(2).equals(OFF)) val++;
                            logger.debug("label: {} - {}", val, labelAdapter.getItem(val + 2));
                            sendLabelDemo(val);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            // Grid lists start with OFF in both modes, so the grid index is always the id that is
            // sent.
            gridListView = (ListView) root.findViewById(R.id.list_view_grid);
            gridAdapter = new ListAdapter(dayGridColors);
            gridListView.setAdapter(gridAdapter);
            gridListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        logger.debug("onScrollStateChanged grid");
                        int val = gridListView.getFirstVisiblePosition();
                        if (gridScrollingToPosition == -1) {
                            View v = gridListView.getChildAt(0);
                            if (v != null) {

                                int top = v.getTop();
                                int bottom = v.getBottom();

                                if (top < 0) {
                                    if (top > -(itemHeight / 2)) {
                                        gridListView.scrollBy(0, top);
                                    } else {
                                        gridListView.scrollBy(0, itemHeight + top);
                                        if (val < (gridAdapter.colors.length - 1)) {
                                            val++;
                                        }
                                    }
                                }
                            }
                            selectedGrid = val;
                            updatePreview();

                            if (!gridAdapter.getItem(2).equals(OFF)) val++;
                            logger.debug("grid: {} - {}", val, gridAdapter.getItem(val + 2));
                            sendGridDemo(val);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            // Bar gauge lists hold KEYLIME through COOL WHITE only, sent as ids 1 to 30.
            barGaugeListView = (ListView) root.findViewById(R.id.list_view_bar_gauge);
            barGaugeAdapter = new ListAdapter(dayBarGaugeColors);
            barGaugeListView.setAdapter(barGaugeAdapter);
            barGaugeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        logger.debug("onScrollStateChanged barGauge");
                        int val = barGaugeListView.getFirstVisiblePosition();
                        if (barGaugeScrollingToPosition == -1) {
                            View v = barGaugeListView.getChildAt(0);
                            if (v != null) {

                                int top = v.getTop();
                                int bottom = v.getBottom();

                                if (top < 0) {
                                    if (top > -(itemHeight / 2)) {
                                        barGaugeListView.scrollBy(0, top);
                                    } else {
                                        barGaugeListView.scrollBy(0, itemHeight + top);
                                        if (val < (barGaugeAdapter.colors.length - 1)) {
                                            val++;
                                        }
                                    }
                                }
                            }
                            selectedBarGauge = val;
                            updatePreview();

                            if (!barGaugeAdapter.getItem(2).equals(OFF)) val++;
                            logger.debug("bar gauge: {} - {}", val, barGaugeAdapter.getItem(val + 2));
                            sendBarGaugeDemo(val);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            // Bar warn uses the same 30 colors and id rule as bar gauge, but has its own selection
            // and its own demo command.
            barWarnListView = (ListView) root.findViewById(R.id.list_view_bar_warn);
            barWarnAdapter = new ListAdapter(dayBarWarnColors);
            barWarnListView.setAdapter(barWarnAdapter);
            barWarnListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        logger.debug("onScrollStateChanged barWarn");
                        int val = barWarnListView.getFirstVisiblePosition();
                        if (barWarnScrollingToPosition == -1) {
                            View v = barWarnListView.getChildAt(0);
                            if (v != null) {

                                int top = v.getTop();
                                int bottom = v.getBottom();

                                if (top < 0) {
                                    if (top > -(itemHeight / 2)) {
                                        barWarnListView.scrollBy(0, top);
                                    } else {
                                        barWarnListView.scrollBy(0, itemHeight + top);
                                        if (val < (barWarnAdapter.colors.length - 1)) {
                                            val++;
                                        }
                                    }
                                }
                            }
                            selectedBarWarn = val;
                            updatePreview();

                            if (!barWarnAdapter.getItem(2).equals(OFF)) val++;
                            logger.debug("bar warn: {} - {}", val, barWarnAdapter.getItem(val + 2));
                            sendBarWarnDemo(val);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            // setMode runs before the read request, so replies are decoded against the new mode's
            // lists and the selections start from index 0.
            dayButton = (FontButton)root.findViewById(R.id.day);
            dayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMode(Mode.Day);
                    clearButtons();
                    dayButton.setBackgroundResource(R.drawable.button_background);
                    // Starts the read chain. messageReceived handles the VLDFC reply and requests
                    // the next part from there.
                    populating = true;
                    Dakota.getInstance().sendMessage("RLDFC");
                }
            });

            // Both reads only the day values (RLDFC). Edits then apply to day and night alike, and
            // a save writes both.
            bothButton = (FontButton)root.findViewById(R.id.both);
            bothButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMode(Mode.Both);
                    clearButtons();
                    bothButton.setBackgroundResource(R.drawable.button_background);
                    populating = true;
                    Dakota.getInstance().sendMessage("RLDFC");
                }
            });

            nightButton = (FontButton)root.findViewById(R.id.night);
            nightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMode(Mode.Night);
                    clearButtons();
                    nightButton.setBackgroundResource(R.drawable.button_background);
                    populating = true;
                    // Night reads begin with the night gauge code, and the chain in
                    // messageReceived then follows the night codes.
                    Dakota.getInstance().sendMessage("RLNFC");
                }
            });

            // Writes the current selections for the current mode, one command per reply, starting
            // from saveSettings.
            FontButton saveButton = (FontButton)root.findViewById(R.id.save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveSettings();
                }
            });

            // Opens LightingSaveFragment with the current device ids for all seven parts. Setting
            // loadsave keeps start from doing anything when this fragment becomes active again.
            FontButton saveCustomButton = (FontButton)root.findViewById(R.id.save_custom);
            saveCustomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadsave = true;
                    LightingSaveFragment frag = new LightingSaveFragment();
                    frag.number = numberColorId();
                    frag.needle = needleColorId();
                    frag.barGauge = barGaugeColorId();
                    frag.barWarn = barWarnColorId();
                    frag.gauge = gaugeColorId();
                    frag.label = labelColorId();
                    frag.grid = gridColorId();
                    // Receives the ids of a stored set. It applies them to the lists, updates the
                    // preview, sends the demos and then saves them to the device.
                    frag.listener = new LightingSaveFragment.Listener() {
                        @Override
                        public void loaded(final int number, final int needle, final int gauge, final int label, final int grid, final int barGauge, final int barWarn) {

                            // The body runs on mainThreadHandler 600 ms after the callback.
                            mainThreadHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Ids are turned back into indices list by list. Day gauge and
                                    // needle lists start with OFF, so the id is the index there;
                                    // night lists do not, so one is taken off. Example: gauge id 5
                                    // is index 5 by day and index 4 by night.
                                    if (mode == Mode.Night) {
                                        setGauge(gauge-1);
                                        setNeedle(needle-1);
                                    } else {
                                        setGauge(gauge);
                                        setNeedle(needle);
                                    }
                                    // Number, label, bar gauge and bar warn lists never start with
                                    // OFF, so their index is always id - 1. Grid always starts
                                    // with OFF, so it uses the id as is.
                                    setNumber(number-1);
                                    setLabel(label-1);
                                    setGrid(grid);
                                    setBarGauge(barGauge-1);
                                    setBarWarn(barWarn-1);

                                    updatePreview();

                                    // The demo commands take the device ids themselves.
                                    sendGaugeDemo(gauge);
                                    sendNeedleDemo(needle);
                                    sendNumberDemo(number);
                                    sendLabelDemo(label);
                                    sendGridDemo(grid);
                                    sendBarGaugeDemo(barGauge);
                                    sendBarWarnDemo(barWarn);

                                    // Starts the write chain for the loaded set, so it becomes the
                                    // device's setting for the current mode.
                                    saveSettings();
                                }
                            }, 600);
                        }
                    };
                    push(frag);
                }
            });

            ImageButton backButton = (ImageButton)root.findViewById(R.id.back);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Leaves this screen through the activity's fragment stack.
                    MainActivity.instance.pop();
                }
            });

            // Fixes Day mode and the day arrays when the view is first built, matching the RLDFC
            // request that start sends.
            mode = Mode.Day;
            updateAdapters();
        }
        return root;
    }

    /**
     * Set when LightingSaveFragment is pushed. The next start clears it and skips everything else,
     * so returning from that screen sends no read request.
     */
    private boolean loadsave = false;
    /**
     * Limits the automatic device read to the first start of this instance.
     */
    private boolean firstLoad = true;

    /**
     * On the first start only, sets populating and sends the day gauge read (RLDFC).
     * messageReceived then walks through all seven parts while the view is in Day mode.
     */
    @Override
    protected void start() {
        logger.debug("start");
        if (loadsave) {
            loadsave = false;
        } else {

            if (firstLoad) {
                firstLoad = false;
                populating = true;
                Dakota.getInstance().sendMessage("RLDFC");
            }
        }
    }

    /**
     * Sends only the gauge write; the other parts follow one at a time from messageReceived as
     * each reply arrives. updating is set before the send, so the first reply is already treated
     * as a save step. Day and Both start with the day gauge command, Night with the night one.
     */
    private void saveSettings() {
        showMessage("Saving");
        updating = true;
        switch (mode) {
            case Day:
                Dakota.getInstance().sendMessage("SLDFC" + zeroPad(gaugeColorId(), 2));
                break;
            case Both:
                Dakota.getInstance().sendMessage("SLDFC" + zeroPad(gaugeColorId(), 2));
                break;
            case Night:
                Dakota.getInstance().sendMessage("SLNFC" + zeroPad(gaugeColorId(), 2));
                break;
        }
    }

    /**
     * Takes a device id, not a list index. In Both mode the same id goes to the day and the night
     * number command; both number lists are identical, so it names the same color.
     */
    private void sendNumberDemo(int val) {
        // demo
        switch (mode) {
            case Day:
                Dakota.getInstance().sendMessage("DLDDG"+zeroPad(val, 2));
                break;
            case Both:
                Dakota.getInstance().sendMessage("DLDDG"+zeroPad(val, 2));
                Dakota.getInstance().sendMessage("DLNDG"+zeroPad(val, 2));
                break;
            case Night:
                Dakota.getInstance().sendMessage("DLNDG"+zeroPad(val, 2));
                break;
        }
    }

    /**
     * In Both mode the id comes from the day needle list. Day and night needle lists give each
     * color the same id, so both settings show one color.
     */
    private void sendNeedleDemo(int val) {
        // demo
        switch (mode) {
            case Day:
                Dakota.getInstance().sendMessage("DLDNC"+zeroPad(val, 2));
                break;
            case Both:
                Dakota.getInstance().sendMessage("DLDNC"+zeroPad(val, 2));
                Dakota.getInstance().sendMessage("DLNNC"+zeroPad(val, 2));
                break;
            case Night:
                Dakota.getInstance().sendMessage("DLNNC"+zeroPad(val, 2));
                break;
        }
    }

    /**
     * Called with index-based ids from the gauge list and with stored ids from the load callback.
     * In Both mode the one id is sent to day first, then night.
     */
    private void sendGaugeDemo(int val) {
        // demo
        switch (mode) {
            case Day:
                Dakota.getInstance().sendMessage("DLDFC"+zeroPad(val, 2));
                break;
            case Both:
                Dakota.getInstance().sendMessage("DLDFC"+zeroPad(val, 2));
                Dakota.getInstance().sendMessage("DLNFC"+zeroPad(val, 2));
                break;
            case Night:
                Dakota.getInstance().sendMessage("DLNFC"+zeroPad(val, 2));
                break;
        }
    }

    /**
     * The label demo also drives the unit color on the device side of the preview, since the
     * fragment tints label and unit together.
     */
    private void sendLabelDemo(int val) {
        // demo
        switch (mode) {
            case Day:
                Dakota.getInstance().sendMessage("DLDDL"+zeroPad(val, 2));
                break;
            case Both:
                Dakota.getInstance().sendMessage("DLDDL"+zeroPad(val, 2));
                Dakota.getInstance().sendMessage("DLNDL"+zeroPad(val, 2));
                break;
            case Night:
                Dakota.getInstance().sendMessage("DLNDL"+zeroPad(val, 2));
                break;
        }
    }

    /**
     * Grid ids are the list index in both modes, so day and night commands in Both mode receive
     * the same index-based value.
     */
    private void sendGridDemo(int val) {
        // demo
        switch (mode) {
            case Day:
                Dakota.getInstance().sendMessage("DLDDS"+zeroPad(val, 2));
                break;
            case Both:
                Dakota.getInstance().sendMessage("DLDDS"+zeroPad(val, 2));
                Dakota.getInstance().sendMessage("DLNDS"+zeroPad(val, 2));
                break;
            case Night:
                Dakota.getInstance().sendMessage("DLNDS"+zeroPad(val, 2));
                break;
        }
    }

    /**
     * Bar gauge ids run from 1 to 30, coming from index + 1 or from a stored set.
     */
    private void sendBarGaugeDemo(int val) {
        // demo
        switch (mode) {
            case Day:
                Dakota.getInstance().sendMessage("DLDBC"+zeroPad(val, 2));
                break;
            case Both:
                Dakota.getInstance().sendMessage("DLDBC"+zeroPad(val, 2));
                Dakota.getInstance().sendMessage("DLNBC"+zeroPad(val, 2));
                break;
            case Night:
                Dakota.getInstance().sendMessage("DLNBC"+zeroPad(val, 2));
                break;
        }
    }

    /**
     * Bar warn demo, paired with the bar gauge one. Each has its own command letters and its own
     * list.
     */
    private void sendBarWarnDemo(int val) {
        // demo
        switch (mode) {
            case Day:
                Dakota.getInstance().sendMessage("DLDBW"+zeroPad(val, 2));
                break;
            case Both:
                Dakota.getInstance().sendMessage("DLDBW"+zeroPad(val, 2));
                Dakota.getInstance().sendMessage("DLNBW"+zeroPad(val, 2));
                break;
            case Night:
                Dakota.getInstance().sendMessage("DLNBW"+zeroPad(val, 2));
                break;
        }
    }

    /**
     * Tints each preview view from the name at its selected index in the adapter's current array.
     * It has no effect before onCreateView has created gaugeAdapter.
     */
    private void updatePreview() {
        if (gaugeAdapter != null) {
            ticks.setColorFilter(Color.parseColor(bgColors.get(gaugeAdapter.colors[selectedGauge])));
            needle.setColorFilter(Color.parseColor(bgColors.get(needleAdapter.colors[selectedNeedle])));
            barGauge.setColorFilter(Color.parseColor(bgColors.get(barGaugeAdapter.colors[selectedBarGauge])));
            barWarn.setColorFilter(Color.parseColor(bgColors.get(barWarnAdapter.colors[selectedBarWarn])));
            label.setTextColor(Color.parseColor(bgColors.get(labelAdapter.colors[selectedLabel])));
            // The unit text has no list of its own and follows the label choice.
            unit.setTextColor(Color.parseColor(bgColors.get(labelAdapter.colors[selectedLabel])));
            number.setTextColor(Color.parseColor(bgColors.get(numberAdapter.colors[selectedNumber])));
            grid.setColorFilter(Color.parseColor(bgColors.get(gridAdapter.colors[selectedGrid])));
        }
    }


    /**
     * Swaps every adapter's array by mode, with Both using the day lists. Selections are not
     * touched here, so setMode resets them afterwards to keep each index within the new arrays.
     */
    private void updateAdapters() {
        switch (mode) {
            case Day:
            case Both:
                numberAdapter.setColors(dayNumberColors);
                needleAdapter.setColors(dayNeedleColors);
                gaugeAdapter.setColors(dayGaugeColors);
                labelAdapter.setColors(dayLabelColors);
                gridAdapter.setColors(dayGridColors);
                barGaugeAdapter.setColors(dayBarGaugeColors);
                barWarnAdapter.setColors(dayBarWarnColors);
                break;
            case Night:
                numberAdapter.setColors(nightNumberColors);
                needleAdapter.setColors(nightNeedleColors);
                gaugeAdapter.setColors(nightGaugeColors);
                labelAdapter.setColors(nightLabelColors);
                gridAdapter.setColors(nightGridColors);
                barGaugeAdapter.setColors(nightBarGaugeColors);
                barWarnAdapter.setColors(nightBarWarnColors);
                break;
        }
    }

    /**
     * Does nothing when the mode is unchanged, so tapping the current mode button keeps the
     * selections, although the button still re-reads the device. Otherwise every list is reset to
     * index 0; setters skip lists already at 0, and the read replies then move them.
     */
    private void setMode(Mode mode) {
        if (mode != this.mode) {
            this.mode = mode;
            updateAdapters();
            setNumber(0);
            setNeedle(0);
            setGauge(0);
            setLabel(0);
            setGrid(0);
            setBarGauge(0);
            setBarWarn(0);
        }
    }

    /**
     * Removes the highlight from all three mode buttons so only the tapped one shows it
     * afterwards.
     */
    private void clearButtons() {
        dayButton.setBackground(null);
        bothButton.setBackground(null);
        nightButton.setBackground(null);
    }

    /**
     * Acts only on a changed index. scrollTo(0,0) clears any pixel offset left by the snap's
     * scrollBy, and setSelectionFromTop puts row val at the top, which shows colors[val] in the
     * third row. The selection is applied again 100 ms later from the field, so the latest stored
     * index wins.
     */
    private void setGauge(int val) {
        if (selectedGauge != val) {
            logger.debug("setGauge {}", val);
            selectedGauge = val;
            gaugeListView.scrollTo(0,0);
            gaugeListView.setSelectionFromTop(selectedGauge, 0);
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gaugeListView.setSelectionFromTop(selectedGauge, 0);
                }
            }, 100);
        }
    }
    /**
     * Same steps as setGauge for the needle list. The value passed must already be an index for
     * the current mode's needle array.
     */
    private void setNeedle(int val) {
        if (selectedNeedle != val) {
            logger.debug("setNeedle {}", val);
            selectedNeedle = val;
            needleListView.scrollTo(0,0);
            needleListView.setSelectionFromTop(selectedNeedle, 0);
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    needleListView.setSelectionFromTop(selectedNeedle, 0);
                }
            }, 100);
        }
    }
    private void setLabel(int val) {
        if (selectedLabel != val) {
            logger.debug("setLabel {}", val);
            selectedLabel = val;
            labelListView.scrollTo(0,0);
            labelListView.setSelectionFromTop(selectedLabel, 0);
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    labelListView.setSelectionFromTop(selectedLabel, 0);
                }
            }, 100);
        }
    }
    /**
     * Number values arriving from the read chain have already been decremented, because number
     * lists are 1-based.
     */
    private void setNumber(int val) {
        if (selectedNumber != val) {
            logger.debug("setNumber {}", val);
            selectedNumber = val;
            numberListView.scrollTo(0,0);
            numberListView.setSelectionFromTop(selectedNumber, 0);
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    numberListView.setSelectionFromTop(selectedNumber, 0);
                }
            }, 100);
        }
    }
    /**
     * Grid values are used unchanged everywhere, since both grid lists start with OFF.
     */
    private void setGrid(int val) {
        if (selectedGrid != val) {
            logger.debug("setGrid {}", val);
            selectedGrid = val;
            gridListView.scrollTo(0,0);
            gridListView.setSelectionFromTop(selectedGrid, 0);
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gridListView.setSelectionFromTop(selectedGrid, 0);
                }
            }, 100);
        }
    }
    private void setBarGauge(int val) {
        if (selectedBarGauge != val) {
            logger.debug("setBarGauge {}", val);
            selectedBarGauge = val;
            barGaugeListView.scrollTo(0,0);
            barGaugeListView.setSelectionFromTop(selectedBarGauge, 0);
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    barGaugeListView.setSelectionFromTop(selectedBarGauge, 0);
                }
            }, 100);
        }
    }
    private void setBarWarn(int val) {
        if (selectedBarWarn != val) {
            logger.debug("setBarWarn {}", val);
            selectedBarWarn = val;
            barWarnListView.scrollTo(0,0);
            barWarnListView.setSelectionFromTop(selectedBarWarn, 0);
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    barWarnListView.setSelectionFromTop(selectedBarWarn, 0);
                }
            }, 100);
        }
    }

    /**
     * Turns selectedGauge into the device id for the current mode's list, adding one when the list
     * does not start with OFF. Example: in night mode index 0 (KEYLIME) gives 1, and in day mode
     * index 1 (KEYLIME) also gives 1.
     */
    private int gaugeColorId() {
        String[] colors;
        switch (mode) {
            case Day:
            case Both:
                colors = dayGaugeColors;
                break;
            case Night:
                colors = nightGaugeColors;
                break;
            // All three enum values are listed above; default only makes colors definitely
            // assigned for the compiler.
            default:
                colors = nightGaugeColors;
        }
        int val = selectedGauge;
        if (!colors[0].equals(OFF)) val++;
        return val;
    }

    /**
     * Day needle ids equal the index, and night ones are index + 1.
     */
    private int needleColorId() {
        String[] colors;
        switch (mode) {
            case Day:
            case Both:
                colors = dayNeedleColors;
                break;
            case Night:
                colors = nightNeedleColors;
                break;
            default:
                colors = nightNeedleColors;
        }
        int val = selectedNeedle;
        if (!colors[0].equals(OFF)) val++;
        return val;
    }

    /**
     * Label lists never start with OFF, so this always returns selectedLabel + 1.
     */
    private int labelColorId() {
        String[] colors;
        switch (mode) {
            case Day:
            case Both:
                colors = dayLabelColors;
                break;
            case Night:
                colors = nightLabelColors;
                break;
            default:
                colors = nightLabelColors;
        }
        int val = selectedLabel;
        if (!colors[0].equals(OFF)) val++;
        return val;
    }

    /**
     * Number lists never start with OFF, so this always returns selectedNumber + 1.
     */
    private int numberColorId() {
        String[] colors;
        switch (mode) {
            case Day:
            case Both:
                colors = dayNumberColors;
                break;
            case Night:
                colors = nightNumberColors;
                break;
            default:
                colors = nightNumberColors;
        }
        int val = selectedNumber;
        if (!colors[0].equals(OFF)) val++;
        return val;
    }

    /**
     * Both grid lists start with OFF, so this always returns selectedGrid unchanged.
     */
    private int gridColorId() {
        String[] colors;
        switch (mode) {
            case Day:
            case Both:
                colors = dayGridColors;
                break;
            case Night:
                colors = nightGridColors;
                break;
            default:
                colors = nightGridColors;
        }
        int val = selectedGrid;
        if (!colors[0].equals(OFF)) val++;
        return val;
    }

    /**
     * Bar gauge lists never start with OFF, so this always returns selectedBarGauge + 1.
     */
    private int barGaugeColorId() {
        String[] colors;
        switch (mode) {
            case Day:
            case Both:
                colors = dayBarGaugeColors;
                break;
            case Night:
                colors = nightBarGaugeColors;
                break;
            default:
                colors = nightBarGaugeColors;
        }
        int val = selectedBarGauge;
        if (!colors[0].equals(OFF)) val++;
        return val;
    }

    /**
     * Bar warn lists never start with OFF, so this always returns selectedBarWarn + 1.
     */
    private int barWarnColorId() {
        String[] colors;
        switch (mode) {
            case Day:
            case Both:
                colors = dayBarWarnColors;
                break;
            case Night:
                colors = nightBarWarnColors;
                break;
            default:
                colors = nightBarWarnColors;
        }
        int val = selectedBarWarn;
        if (!colors[0].equals(OFF)) val++;
        return val;
    }

    /**
     * Lets BaseFragment handle the message first, then posts the rest to mainThreadHandler, where
     * lists and flags are changed. The reply is handled in one of three ways, checked in order: as
     * a step of a save while updating, as a value to show while populating, or otherwise only if
     * its code is VHV.
     */
    @Override
    public void messageReceived(final String message, final String code, final String value) {
        super.messageReceived(message, code, value);

        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each reply code names the part the device just confirmed, and the handler sends
                // the write for the next part. Day order is gauge, needle, number, label, grid,
                // bar gauge, bar warn, and the bar warn reply ends the save.
                if (updating) {
                    switch (mode) {
                        case Day:
                            if (code.equals("VLDFC")){
                                Dakota.getInstance().sendMessage("SLDNC"+zeroPad(needleColorId(), 2));
                            } else if (code.equals("VLDNC")){
                                Dakota.getInstance().sendMessage("SLDDG"+zeroPad(numberColorId(), 2));
                            } else if (code.equals("VLDDG")) {
                                Dakota.getInstance().sendMessage("SLDDL"+zeroPad(labelColorId(), 2));
                            } else if (code.equals("VLDDL")) {
                                Dakota.getInstance().sendMessage("SLDDS"+zeroPad(gridColorId(), 2));
                            } else if (code.equals("VLDDS")) {
                                Dakota.getInstance().sendMessage("SLDBC"+zeroPad(barGaugeColorId(), 2));
                            } else if (code.equals("VLDBC")) {
                                Dakota.getInstance().sendMessage("SLDBW"+zeroPad(barWarnColorId(), 2));
                            } else if (code.equals("VLDBW")) {
                                showMessage("Saved");
                                updating = false;
                            }
                            break;
                        // Both writes the seven day parts, then the seven night parts with the
                        // same ids. The ids come from the day lists, since Both uses them, and
                        // only the night bar warn reply ends the save.
                        case Both:
                            if (code.equals("VLDFC")){
                                Dakota.getInstance().sendMessage("SLDNC"+zeroPad(needleColorId(), 2));
                            } else if (code.equals("VLDNC")){
                                Dakota.getInstance().sendMessage("SLDDG"+zeroPad(numberColorId(), 2));
                            } else if (code.equals("VLDDG")) {
                                Dakota.getInstance().sendMessage("SLDDL"+zeroPad(labelColorId(), 2));
                            } else if (code.equals("VLDDL")) {
                                Dakota.getInstance().sendMessage("SLDDS"+zeroPad(gridColorId(), 2));
                            } else if (code.equals("VLDDS")) {
                                Dakota.getInstance().sendMessage("SLDBC"+zeroPad(barGaugeColorId(), 2));
                            } else if (code.equals("VLDBC")) {
                                Dakota.getInstance().sendMessage("SLDBW"+zeroPad(barWarnColorId(), 2));
                            } else if (code.equals("VLDBW")) {
                                Dakota.getInstance().sendMessage("SLNFC"+zeroPad(gaugeColorId(), 2));
                            } else if (code.equals("VLNFC")) {
                                Dakota.getInstance().sendMessage("SLNNC"+zeroPad(needleColorId(), 2));
                            } else if (code.equals("VLNNC")) {
                                Dakota.getInstance().sendMessage("SLNDG"+zeroPad(numberColorId(), 2));
                            } else if (code.equals("VLNDG")) {
                                Dakota.getInstance().sendMessage("SLNDL"+zeroPad(labelColorId(), 2));
                            } else if (code.equals("VLNDL")) {
                                Dakota.getInstance().sendMessage("SLNDS"+zeroPad(gridColorId(), 2));
                            } else if (code.equals("VLNDS")) {
                                Dakota.getInstance().sendMessage("SLNBC"+zeroPad(barGaugeColorId(), 2));
                            } else if (code.equals("VLNBC")) {
                                Dakota.getInstance().sendMessage("SLNBW"+zeroPad(barWarnColorId(), 2));
                            } else if (code.equals("VLNBW")) {
                                showMessage("Saved");
                                updating = false;
                            }
                            break;
                        // Night begins at VLNFC, the reply to the SLNFC sent by saveSettings, and
                        // otherwise follows the day order.
                        case Night:
                            if (code.equals("VLNFC")){
                                Dakota.getInstance().sendMessage("SLNNC"+zeroPad(needleColorId(), 2));
                            } else if (code.equals("VLNNC")){
                                Dakota.getInstance().sendMessage("SLNDG"+zeroPad(numberColorId(), 2));
                            } else if (code.equals("VLNDG")) {
                                Dakota.getInstance().sendMessage("SLNDL"+zeroPad(labelColorId(), 2));
                            } else if (code.equals("VLNDL")) {
                                Dakota.getInstance().sendMessage("SLNDS"+zeroPad(gridColorId(), 2));
                            } else if (code.equals("VLNDS")) {
                                Dakota.getInstance().sendMessage("SLNBC"+zeroPad(barGaugeColorId(), 2));
                            } else if (code.equals("VLNBC")) {
                                Dakota.getInstance().sendMessage("SLNBW"+zeroPad(barWarnColorId(), 2));
                            } else if (code.equals("VLNBW")) {
                                showMessage("Saved");
                                updating = false;
                            }
                            break;
                    }
                } else if (populating) {

                    // A value that fails to parse is caught and leaves val at 0.
                    int val = 0;
                    try {
                        val = util.parseInt(value);
                    } catch (Exception e) {}

                    ListView lv = null;
                    String[] colors = null;

                    // Read order differs from save order: gauge, needle, bar gauge, bar warn,
                    // label, number, grid. Each reply picks its list and the colors table that
                    // decodes its id, then asks for the next part.
                    if (mode == Mode.Day || mode == Mode.Both) {

                        if (code.equals("VLDFC")) {
                            lv = gaugeListView;
                            colors = dayGaugeColors;
                            Dakota.getInstance().sendMessage("RLDNC");
                        } else if (code.equals("VLDNC")) {
                            lv = needleListView;
                            colors = dayNeedleColors;
                            Dakota.getInstance().sendMessage("RLDBC");
                        } else if (code.equals("VLDBC")) {
                            lv = barGaugeListView;
                            colors = dayBarGaugeColors;
                            Dakota.getInstance().sendMessage("RLDBW");
                        } else if (code.equals("VLDBW")) {
                            lv = barWarnListView;
                            colors = dayBarWarnColors;
                            Dakota.getInstance().sendMessage("RLDDL");
                        } else if (code.equals("VLDDL")) {
                            lv = labelListView;
                            colors = dayLabelColors;
                            Dakota.getInstance().sendMessage("RLDDG");
                        } else if (code.equals("VLDDG")) {
                            lv = numberListView;
                            colors = dayNumberColors;
                            Dakota.getInstance().sendMessage("RLDDS");
                        } else if (code.equals("VLDDS")) {
                            // The grid reply ends the chain. populating is cleared, and the
                            // preview refreshes 50 ms later, after setGrid below has stored the
                            // index.
                            lv = gridListView;
                            colors = dayGridColors;
                            populating = false;
                            mainThreadHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updatePreview();
                                }
                            }, 50);
                        }
                    } else if (mode == Mode.Night) {
                        // Night reads follow the same order, using the N codes and the night
                        // tables.
                        if (code.equals("VLNFC")) {
                            lv = gaugeListView;
                            colors = nightGaugeColors;
                            Dakota.getInstance().sendMessage("RLNNC");
                        } else if (code.equals("VLNNC")) {
                            lv = needleListView;
                            colors = nightNeedleColors;
                            Dakota.getInstance().sendMessage("RLNBC");
                        } else if (code.equals("VLNBC")) {
                            lv = barGaugeListView;
                            colors = nightBarGaugeColors;
                            Dakota.getInstance().sendMessage("RLNBW");
                        } else if (code.equals("VLNBW")) {
                            lv = barWarnListView;
                            colors = nightBarWarnColors;
                            Dakota.getInstance().sendMessage("RLNDL");
                        } else if (code.equals("VLNDL")) {
                            lv = labelListView;
                            colors = nightLabelColors;
                            Dakota.getInstance().sendMessage("RLNDG");
                        } else if (code.equals("VLNDG")) {
                            lv = numberListView;
                            colors = nightNumberColors;
                            Dakota.getInstance().sendMessage("RLNDS");
                        } else if (code.equals("VLNDS")) {
                            lv = gridListView;
                            colors = nightGridColors;
                            populating = false;
                            mainThreadHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updatePreview();
                                }
                            }, 50);
                        }
                    }

                    // Replies with any other code leave lv null and change no list.
                    if ((lv != null) && (colors != null)) {

                        // lists without an OFF entry start at id 1 on the device
                        if (!colors[0].equals(OFF)) val--;

                        // lv picks the setter to call, and each setter ignores a value equal to
                        // the current selection.
                        if (lv == gaugeListView) {
                            setGauge(val);
                        } else if (lv == needleListView) {
                            setNeedle(val);
                        } else if (lv == labelListView) {
                            setLabel(val);
                        } else if (lv == numberListView) {
                            setNumber(val);
                        } else if (lv == gridListView) {
                            setGrid(val);
                        } else if (lv == barGaugeListView) {
                            setBarGauge(val);
                        } else if (lv == barWarnListView) {
                            setBarWarn(val);
                        }
                    }

                } else {
                    // Outside a save or read chain only VHV is acted on: the progress indicator is
                    // hidden, and a value of R shows the read-only prompt, whose OK pops every
                    // fragment.
                    if (code.equals("VHV")) {
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                if (value.equals("R")) {
                                    showPrompt("READ ONLY MODE: TO MODIFY SETTINGS, ENTER SYSTEM SETUP BEFORE ACCESSING SETUP THROUGH THE APP.", "OK", null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            MainActivity.instance.popAll();
                                        }
                                    }, null);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Swatch list for one part. Two blank rows are added before the colors and two after, so
     * position p shows colors[p - 2], and the third visible row is the one the scroll listener
     * treats as selected.
     */
    public class ListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        /**
         * Read directly by the fragment to bound the snap and to tint the preview, so it must
         * always hold the array for the current mode.
         */
        private String[] colors;

        public ListAdapter(String[] colors) {
            this.colors = colors;
            // The inflater is fetched once from the hosting activity and reused for every new row.
            inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * notifyDataSetChanged makes the ListView rebind its rows for the new array; the row count
         * changes with the array's length.
         */
        public void setColors(String[] colors) {
            this.colors = colors;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Four padding rows are added; for example, 30 colors give 34 rows.
            return colors.length + 4;
        }

        @Override
        public String getItem(int i) {
            // Positions 2 through colors.length + 1 map to colors[i - 2], and every other position
            // gives the empty string, which both color maps turn black.
            return (i >= 2 && i <= (colors.length + 1)) ? colors[i-2] : "";
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses convertView when one is offered. Every call resets the background and the text,
         * so a recycled row never keeps its earlier color.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            View v;
            if (convertView == null) {
                v = inflater.inflate(R.layout.lighting_custom_item, parent, false);
            } else {
                v = convertView;
            }

            v.setBackgroundColor(Color.parseColor(bgColors.get(getItem(position))));

            FontTextView name = (FontTextView)v.findViewById(R.id.name);
            name.setText(getItem(position));
            // Set on every bind; setTextSize with one argument uses scaled pixels.
            name.setTextSize(10);
            name.setTextColor(Color.parseColor(fgColors.get(getItem(position))));

            return v;
        }
    }
}
