/*
 * Lets the user pick colors for five dial elements (gauge ticks, needle, number text, label and
 * unit text, grid) from snapping color lists, previews them on local views, and exchanges short
 * text commands through Dakota.getInstance() to read, demonstrate and store them. Choosing a mode
 * re-reads the current values in a chain: each reply in messageReceived sets one list and requests
 * the next value, ending with a preview refresh. Each scroll that settles sends a demo command for
 * the chosen color. Saving sends the gauge value first and then one set command per
 * acknowledgement until the grid is confirmed. List indexes and device ids differ by one for
 * palettes that lack OFF, and the colorId methods and the read handler convert between the two.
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
 * Holds one list, adapter and selected index per element; each selected index is a position in
 * that adapter's current color array, not the id sent to the device.
 */
public class LightingCustomFragment extends BaseFragment {

    private final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

    /**
     * Inflated once by onCreateView and returned unchanged on later calls, so the lists, listeners
     * and selections persist whenever the view is asked for again.
     */
    private View root;

    /**
     * Day and Both show the day palettes and read the day values; Both also sends every demo and
     * save command to the night set, while Night uses only the night palettes and commands.
     */
    private enum Mode {
        Day,
        Both,
        Night
    }
    /**
     * setMode compares against this value, so pressing the button of the active mode neither swaps
     * palettes nor resets the selections.
     */
    private Mode mode = Mode.Day;

    /**
     * Each list's idle handler snaps and reports a selection only while its field holds -1.
     */
    private int numberScrollingToPosition = -1;
    private int needleScrollingToPosition = -1;
    private int gaugeScrollingToPosition = -1;
    private int labelScrollingToPosition = -1;
    private int gridScrollingToPosition = -1;

    /**
     * Row height in pixels used by the snapping logic; it stays 0 until onCreateView sets it from
     * 40 dp.
     */
    private int itemHeight = 0;

    /**
     * Converts density-independent pixels to pixels and truncates toward zero; for example 40 dp
     * at a density of 2.75 gives 110 px. It needs getResources, so it only works once the fragment
     * is attached.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Shows a palette with two blank rows before it and two after it. When the list's first
     * visible position is p, the row at adapter position p + 2 holds colors[p], so the first
     * visible position doubles as the palette index.
     */
    public class ListAdapter extends BaseAdapter {

        /**
         * The fragment reads this array directly for bounds, OFF checks and the preview, so
         * replacing it through setColors changes what all of those see.
         */
        private String[] colors;
        private LayoutInflater inflater;

        public ListAdapter(String[] colors) {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.colors = colors;
        }

        /**
         * Swapping the array and notifying lets one adapter switch between the day and night
         * palettes without rebuilding its list.
         */
        public void setColors(String[] colors){
            this.colors = colors;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Two padding rows on each side; for dayNeedleColors, with 31 names, the count is 35.
            return colors.length + 4;
        }

        public String getItem(int position) {
            // Positions 0 and 1, and every position past colors.length + 1, are padding. With 31
            // names, positions 2 to 32 map to colors[0] to colors[30], and positions 33 and 34
            // return the empty string.
            if ((position < 2) || (position > colors.length + 1)) {
                return "";
            }
            return colors[position - 2];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so every call resets the background, the text and the text color
            // rather than relying on values from the inflated layout.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.lighting_custom_item, parent, false);
            }
            // The empty padding name maps to a black background and black text in both maps, so
            // padding rows draw as blank black rows. Every name in any palette needs an entry in
            // both maps for this lookup.
            convertView.setBackgroundColor(Color.parseColor(bgColors.get(getItem(position))));
            FontTextView name = convertView.findViewById(R.id.name);
            name.setText(getItem(position));
            name.setTextColor(Color.parseColor(fgColors.get(getItem(position))));
            return convertView;
        }
    }

    /**
     * Display names shared by the palettes and the two color maps. The device receives a name's
     * position in its palette, never the string itself.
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
     * Shared by both maps; black is also the padding color.
     */
    private static final String WHITECOLOR = "#ffffff";
    private static final String BLACKCOLOR = "#000000";

    /**
     * Swatch color per name. It is used as the row background and as the tint or text color of the
     * preview views in updatePreview.
     */
    private static final HashMap<String, String> bgColors = new HashMap<>();
    static {
        bgColors.put("", BLACKCOLOR);
        bgColors.put(OFF, BLACKCOLOR);
        bgColors.put(KEYLIME, "#c0ff00");
        bgColors.put(KRYPTONITE, "#18ff18");
        bgColors.put(COOLANT,  "#00e000");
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
     * Text color per name, either black or white, drawn over that name's background from bgColors;
     * OFF's black background gets white text.
     */
    private static final HashMap<String, String> fgColors = new HashMap<>();
    static {
        fgColors.put("", BLACKCOLOR);
        fgColors.put(OFF, WHITECOLOR);
        fgColors.put(KEYLIME, BLACKCOLOR);
        fgColors.put(KRYPTONITE, BLACKCOLOR);
        fgColors.put(COOLANT,  BLACKCOLOR);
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
     * Palettes per element and time of day. Only the day gauge and day needle palettes and both
     * grid palettes begin with OFF; the rest start at KEYLIME. An entry's device id equals its
     * index where OFF comes first and is index + 1 otherwise, so KEYLIME is id 1 everywhere, for
     * example at index 1 here and at index 0 in nightGaugeColors.
     */
    private static final String[] dayGaugeColors = {
            OFF, KEYLIME, KRYPTONITE, COOLANT, SAGE,
            GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW,
            ROADTRIP, QUENCHED, DENIMJACKET, NIGHTFALL, AMETHYST,
            GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE,
            FADEDRED, REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD,
            TRAFFICCONE, STAGED, SHIFT, LOGBOOK,
            CANDLELIGHT, BARNFIND, COOLWHITE, WARMWHITE, WHITE
    };
    /**
     * Ends at COOL WHITE, two entries shorter than the day gauge palette; 31 entries, so COOL
     * WHITE is index 30 and id 30.
     */
    private static final String[] dayNeedleColors = {
            OFF, KEYLIME, KRYPTONITE, COOLANT, SAGE,
            GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW,
            ROADTRIP, QUENCHED, DENIMJACKET, NIGHTFALL, AMETHYST,
            GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE,
            FADEDRED, REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD,
            TRAFFICCONE, STAGED, SHIFT, LOGBOOK,
            CANDLELIGHT, BARNFIND, COOLWHITE
    };
    /**
     * Has no OFF entry, so index 0 (KEYLIME) is sent as id 1 and the last entry, CAST IRON at
     * index 32, as id 33.
     */
    private static final String[] dayNumberColors = {
            KEYLIME, KRYPTONITE, COOLANT, SAGE,
            GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW,
            ROADTRIP, QUENCHED, DENIMJACKET, NIGHTFALL, AMETHYST,
            GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE,
            FADEDRED, REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD,
            TRAFFICCONE, STAGED, SHIFT, LOGBOOK,
            CANDLELIGHT, BARNFIND, COOLWHITE, WARMWHITE, WHITE,
            CASTIRON
    };
    /**
     * Same entries as dayNumberColors, so label and number ids line up.
     */
    private static final String[] dayLabelColors = {
            KEYLIME, KRYPTONITE, COOLANT, SAGE,
            GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW,
            ROADTRIP, QUENCHED, DENIMJACKET, NIGHTFALL, AMETHYST,
            GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE,
            FADEDRED, REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD,
            TRAFFICCONE, STAGED, SHIFT, LOGBOOK,
            CANDLELIGHT, BARNFIND, COOLWHITE, WARMWHITE, WHITE,
            CASTIRON
    };
    /**
     * At 35 entries this is the longest palette and the only one with GRAPHITE. It starts with
     * OFF, so its ids equal its indexes, which is why the loaded listener passes the grid id
     * through unchanged.
     */
    private static final String[] dayGridColors = {
            OFF, KEYLIME, KRYPTONITE, COOLANT, SAGE,
            GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW,
            ROADTRIP, QUENCHED, DENIMJACKET, NIGHTFALL, AMETHYST,
            GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE,
            FADEDRED, REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD,
            TRAFFICCONE, STAGED, SHIFT, LOGBOOK,
            CANDLELIGHT, BARNFIND, COOLWHITE, WARMWHITE, WHITE,
            CASTIRON, GRAPHITE
    };

    /**
     * Same as dayGaugeColors without OFF, so a night gauge index is one less than its id: KEYLIME
     * is index 0 and id 1.
     */
    private static final String[] nightGaugeColors = {
            KEYLIME, KRYPTONITE, COOLANT, SAGE,
            GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW,
            ROADTRIP, QUENCHED, DENIMJACKET, NIGHTFALL, AMETHYST,
            GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE,
            FADEDRED, REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD,
            TRAFFICCONE, STAGED, SHIFT, LOGBOOK,
            CANDLELIGHT, BARNFIND, COOLWHITE, WARMWHITE, WHITE
    };
    /**
     * Also lacks OFF; 30 entries, ending at COOL WHITE with index 29 and id 30, the same id COOL
     * WHITE has by day.
     */
    private static final String[] nightNeedleColors = {
            KEYLIME, KRYPTONITE, COOLANT, SAGE,
            GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW,
            ROADTRIP, QUENCHED, DENIMJACKET, NIGHTFALL, AMETHYST,
            GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE,
            FADEDRED, REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD,
            TRAFFICCONE, STAGED, SHIFT, LOGBOOK,
            CANDLELIGHT, BARNFIND, COOLWHITE
    };
    private static final String[] nightNumberColors = {
            KEYLIME, KRYPTONITE, COOLANT, SAGE,
            GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW,
            ROADTRIP, QUENCHED, DENIMJACKET, NIGHTFALL, AMETHYST,
            GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE,
            FADEDRED, REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD,
            TRAFFICCONE, STAGED, SHIFT, LOGBOOK,
            CANDLELIGHT, BARNFIND, COOLWHITE, WARMWHITE, WHITE,
            CASTIRON
    };
    private static final String[] nightLabelColors = {
            KEYLIME, KRYPTONITE, COOLANT, SAGE,
            GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW,
            ROADTRIP, QUENCHED, DENIMJACKET, NIGHTFALL, AMETHYST,
            GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE,
            FADEDRED, REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD,
            TRAFFICCONE, STAGED, SHIFT, LOGBOOK,
            CANDLELIGHT, BARNFIND, COOLWHITE, WARMWHITE, WHITE,
            CASTIRON
    };
    /**
     * Unlike the other night palettes this one keeps OFF first, so grid ids equal indexes in both
     * modes.
     */
    private static final String[] nightGridColors = {
            OFF, KEYLIME, KRYPTONITE, COOLANT, SAGE,
            GREENFLAG, MINTYFRESH, TURQUOISE, CLEARVIEW,
            ROADTRIP, QUENCHED, DENIMJACKET, NIGHTFALL, AMETHYST,
            GARNETPINK, CANDYSTORE, PINKSLIP, SALMON, GRENADINE,
            FADEDRED, REDANODIZE, REDLIGHTED, GRAPEFRUIT, TROPHYGOLD,
            TRAFFICCONE, STAGED, SHIFT, LOGBOOK,
            CANDLELIGHT, BARNFIND, COOLWHITE, WARMWHITE, WHITE,
            CASTIRON, GRAPHITE
    };

    /**
     * Preview views recolored by updatePreview; the unit text takes the label color.
     */
    ImageView ticks;
    ImageView needle;
    FontTextView label;
    FontTextView unit;
    FontTextView number;
    ImageView grid;

    /**
     * Each element has a list, an adapter and a selected index. updatePreview reads the index
     * straight out of the adapter's array, so it must stay inside that array's bounds.
     */
    private ListView numberListView;
    private ListAdapter numberAdapter;
    private int selectedNumber;

    private ListView needleListView;
    private ListAdapter needleAdapter;
    private int selectedNeedle;

    private ListView gaugeListView;
    private ListAdapter gaugeAdapter;
    private int selectedGauge;

    private ListView labelListView;
    private ListAdapter labelAdapter;
    private int selectedLabel;

    private ListView gridListView;
    private ListAdapter gridAdapter;
    private int selectedGrid;

    /**
     * Mode buttons. The active one gets button_background, and clearButtons removes the background
     * from all three first.
     */
    private FontButton dayButton;
    private FontButton bothButton;
    private FontButton nightButton;

    /**
     * loadsave marks a trip to the save-custom screen for start() to consume. populating sends
     * replies to the read chain and updating sends them to the save chain. firstLoad limits the
     * automatic read to the first start().
     */
    private boolean loadsave = false;
    private boolean populating;
    private boolean updating;
    private boolean firstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view keeps earlier selections and listeners, so everything below
        // runs once per fragment instance.
        if (root != null) {
            return root;
        }

        logger.debug("onCreateView");
        root = inflater.inflate(R.layout.lighting_custom_fragment, container, false);

        // Must be set before any scroll callback, because snapping compares row offsets against
        // half of this height.
        itemHeight = dp2px(40);

        ticks = root.findViewById(R.id.ticks);
        needle = root.findViewById(R.id.needle);
        label = root.findViewById(R.id.label);
        unit = root.findViewById(R.id.unit);
        number = root.findViewById(R.id.number);
        grid = root.findViewById(R.id.grid);

        numberListView = root.findViewById(R.id.list_view_number);
        // Lists start on the day palettes; updateAdapters at the end of this method applies the
        // palettes for the current mode again.
        numberAdapter = new ListAdapter(dayNumberColors);
        numberListView.setAdapter(numberAdapter);
        numberListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Only a list that has come to rest picks a color, so one fling produces a single
                // demo command rather than one per frame.
                if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    logger.debug("onScrollStateChanged number");

                    // With two padding rows above, the first visible position equals the index of
                    // the color shown in adapter row pos + 2.
                    int pos = numberListView.getFirstVisiblePosition();
                    // Snapping and reporting happen only while numberScrollingToPosition is -1.
                    if (numberScrollingToPosition == -1) {
                        View v = numberListView.getChildAt(0);
                        if (v != null) {
                            int top = v.getTop();
                            int bottom = v.getBottom();
                            // A negative top means the first row is partly scrolled off. With
                            // itemHeight 120, a top of -30 is above -60, so the list is shifted by
                            // -30 and pos stays. A top of -80 shifts it by 40 and counts the next
                            // row instead, pos + 1.
                            if (top < 0) {
                                if (top > -(itemHeight / 2)) {
                                    numberListView.scrollBy(0, top);
                                } else {
                                    numberListView.scrollBy(0, itemHeight + top);
                                    // Clamps pos to the last palette index, colors.length - 1, so
                                    // the selection never points at trailing padding.
                                    if (pos < (numberAdapter.colors.length - 1)) {
                                        pos++;
                                    }
                                }
                            }
                        }

                        // Stored before updatePreview, which reads selectedNumber to tint the
                        // number preview.
                        selectedNumber = pos;
                        updatePreview();
                        // getItem(2) is colors[0], so a palette that starts with OFF uses pos as
                        // the id and any other uses pos + 1; KEYLIME at pos 0 in dayNumberColors
                        // becomes id 1.
                        int num = numberAdapter.getItem(2).equals(OFF) ? pos : pos + 1;
                        logger.debug("number: {} - {}", num, numberAdapter.getItem(num + 2));
                        // Sends the id for the current mode; in Both the same id goes to the day
                        // and the night set.
                        sendNumberDemo(num);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        needleListView = root.findViewById(R.id.list_view_needle);
        needleAdapter = new ListAdapter(dayNeedleColors);
        needleListView.setAdapter(needleAdapter);
        // Same snapping and id conversion as the number list. The day needle palette starts with
        // OFF, so the id equals pos; the night one does not, so the id becomes pos + 1.
        needleListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    logger.debug("onScrollStateChanged needle");

                    int pos = needleListView.getFirstVisiblePosition();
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
                                    if (pos < (needleAdapter.colors.length - 1)) {
                                        pos++;
                                    }
                                }
                            }
                        }

                        selectedNeedle = pos;
                        updatePreview();
                        int num = needleAdapter.getItem(2).equals(OFF) ? pos : pos + 1;
                        logger.debug("needle: {} - {}", num, needleAdapter.getItem(num + 2));
                        sendNeedleDemo(num);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        gaugeListView = root.findViewById(R.id.list_view_gauge);
        gaugeAdapter = new ListAdapter(dayGaugeColors);
        gaugeListView.setAdapter(gaugeAdapter);
        // Gauge list: as with the needle, OFF is entry 0 by day but absent by night, so num
        // switches between pos and pos + 1 with the mode.
        gaugeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    logger.debug("onScrollStateChanged gauge");

                    int pos = gaugeListView.getFirstVisiblePosition();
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
                                    if (pos < (gaugeAdapter.colors.length - 1)) {
                                        pos++;
                                    }
                                }
                            }
                        }

                        selectedGauge = pos;
                        updatePreview();
                        int num = gaugeAdapter.getItem(2).equals(OFF) ? pos : pos + 1;
                        logger.debug("gauge: {} - {}", num, gaugeAdapter.getItem(num + 2));
                        sendGaugeDemo(num);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        labelListView = root.findViewById(R.id.list_view_label);
        labelAdapter = new ListAdapter(dayLabelColors);
        labelListView.setAdapter(labelAdapter);
        // Label list: neither label palette has OFF, so the id sent is always pos + 1.
        labelListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    logger.debug("onScrollStateChanged label");

                    int pos = labelListView.getFirstVisiblePosition();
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
                                    if (pos < (labelAdapter.colors.length - 1)) {
                                        pos++;
                                    }
                                }
                            }
                        }

                        selectedLabel = pos;
                        updatePreview();
                        int num = labelAdapter.getItem(2).equals(OFF) ? pos : pos + 1;
                        logger.debug("label: {} - {}", num, labelAdapter.getItem(num + 2));
                        sendLabelDemo(num);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        gridListView = root.findViewById(R.id.list_view_grid);
        gridAdapter = new ListAdapter(dayGridColors);
        gridListView.setAdapter(gridAdapter);
        // Grid list: both grid palettes start with OFF, so the id sent always equals pos.
        gridListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    logger.debug("onScrollStateChanged grid");

                    int pos = gridListView.getFirstVisiblePosition();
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
                                    if (pos < (gridAdapter.colors.length - 1)) {
                                        pos++;
                                    }
                                }
                            }
                        }

                        selectedGrid = pos;
                        updatePreview();
                        int num = gridAdapter.getItem(2).equals(OFF) ? pos : pos + 1;
                        logger.debug("grid: {} - {}", num, gridAdapter.getItem(num + 2));
                        sendGridDemo(num);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        dayButton = root.findViewById(R.id.day);
        // A mode button first switches palettes, resetting the selections if the mode changed,
        // then sets populating and starts the read chain. Its first reply is handled by the
        // populating branch of messageReceived.
        dayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode(Mode.Day);
                clearButtons();
                dayButton.setBackgroundResource(R.drawable.button_background);
                populating = true;
                // RLDFC asks for the day gauge value; the VLDFC reply is the first step of the day
                // read chain.
                Dakota.getInstance().sendMessage("RLDFC");
            }
        });

        bothButton = root.findViewById(R.id.both);
        bothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode(Mode.Both);
                clearButtons();
                bothButton.setBackgroundResource(R.drawable.button_background);
                populating = true;
                // Both reads the day values, so its lists show the day set even though its demos
                // and saves go to both sets.
                Dakota.getInstance().sendMessage("RLDFC");
            }
        });

        nightButton = root.findViewById(R.id.night);
        nightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode(Mode.Night);
                clearButtons();
                nightButton.setBackgroundResource(R.drawable.button_background);
                populating = true;
                // Night starts with the night gauge request, matching the VLNFC branch of the read
                // chain.
                Dakota.getInstance().sendMessage("RLNFC");
            }
        });

        FontButton save = root.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Writes the ids currently selected for the current mode through the save
                    // chain.
                    saveSettings();
                }
            });

        FontButton saveCustom = root.findViewById(R.id.save_custom);
        saveCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the next start, start() only clears this flag.
                loadsave = true;
                LightingSaveFragment frag = new LightingSaveFragment();
                // Passes the current selections as device ids, not list indexes.
                frag.number = numberColorId();
                frag.needle = needleColorId();
                frag.gauge = gaugeColorId();
                frag.label = labelColorId();
                frag.grid = gridColorId();
                frag.listener = new LightingSaveFragment.Listener() {
                    @Override
                    public void loaded(final int number, final int needle, final int gauge,
                                       final int label, final int grid, final int barGauge,
                                       final int barWarn) {
                        // Waits 200 ms on mainThreadHandler, then turns the received ids back into
                        // indexes, scrolls the lists, refreshes the preview, sends demos and
                        // saves.
                        mainThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Night gauge and needle lists have no OFF entry, so there the
                                // id is shifted down by one to get the list index.
                                if (mode == Mode.Night) {
                                    setGauge(gauge - 1);
                                    setNeedle(needle - 1);
                                } else {
                                    setGauge(gauge);
                                    setNeedle(needle);
                                }
                                // Number and label palettes never contain OFF in either mode, so
                                // their ids always drop by one; label id 1 becomes index 0,
                                // KEYLIME. Grid palettes always start with OFF, so the grid id is
                                // used as it is.
                                setNumber(number - 1);
                                setLabel(label - 1);
                                setGrid(grid);
                                updatePreview();
                                // Demo commands take the ids as received, not the converted
                                // indexes.
                                sendGaugeDemo(gauge);
                                sendNeedleDemo(needle);
                                sendNumberDemo(number);
                                sendLabelDemo(label);
                                sendGridDemo(grid);
                                // Saving last stores the loaded colors into the current mode's
                                // set, or both sets in Both, through the save chain.
                                saveSettings();
                            }
                        }, 200);
                    }
                };
                // The listener set above is how the loaded ids come back to this fragment.
                push(frag);
            }
        });

        ImageButton backButton = root.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.instance.pop();
            }
        });

        // Matches the day read that start() issues on the first load.
        mode = Mode.Day;
        updateAdapters();

        return root;
    }

    @Override
    protected void start() {
        // The automatic read happens only on the first start. Later starts leave the lists as they
        // are, and a return from the save-custom screen just clears loadsave.
        logger.debug("start");

        if (loadsave) {
            loadsave = false;
        } else if (firstLoad) {
            firstLoad = false;
            populating = true;
            Dakota.getInstance().sendMessage("RLDFC");
        }
    }

    /**
     * Sends only the gauge id; each acknowledgement in messageReceived then triggers the next
     * write, so needle, number, label and grid follow one at a time. Both writes the day gauge
     * here and moves on to the night set after the day grid reply.
     */
    private void saveSettings() {
        showMessage("Saving");
        // Set before the first reply can arrive, so messageReceived routes that reply to the save
        // chain rather than the read chain.
        updating = true;

        switch (mode) {
            case Day:
            case Both:
                Dakota.getInstance().sendMessage("SLDFC" + zeroPad(gaugeColorId(), 2));
                break;
            case Night:
                Dakota.getInstance().sendMessage("SLNFC" + zeroPad(gaugeColorId(), 2));
                break;
        }
    }

    /**
     * The argument is a device id with OFF counted as 0, not a list index. Both sends the day and
     * then the night variant back to back; the other demo senders below follow the same pattern
     * with their own codes.
     */
    private void sendNumberDemo(int pos) {
        switch (mode) {
            case Day:
                Dakota.getInstance().sendMessage("DLDDG" + zeroPad(pos, 2));
                break;
            case Both:
                Dakota.getInstance().sendMessage("DLDDG" + zeroPad(pos, 2));
                Dakota.getInstance().sendMessage("DLNDG" + zeroPad(pos, 2));
                break;
            case Night:
                Dakota.getInstance().sendMessage("DLNDG" + zeroPad(pos, 2));
                break;
        }
    }

    private void sendNeedleDemo(int pos) {
        switch (mode) {
            case Day:
                Dakota.getInstance().sendMessage("DLDNC" + zeroPad(pos, 2));
                break;
            case Both:
                Dakota.getInstance().sendMessage("DLDNC" + zeroPad(pos, 2));
                Dakota.getInstance().sendMessage("DLNNC" + zeroPad(pos, 2));
                break;
            case Night:
                Dakota.getInstance().sendMessage("DLNNC" + zeroPad(pos, 2));
                break;
        }
    }

    /**
     * Gauge demos use the FC code, the same suffix the gauge read and save commands use.
     */
    private void sendGaugeDemo(int pos) {
        switch (mode) {
            case Day:
                Dakota.getInstance().sendMessage("DLDFC" + zeroPad(pos, 2));
                break;
            case Both:
                Dakota.getInstance().sendMessage("DLDFC" + zeroPad(pos, 2));
                Dakota.getInstance().sendMessage("DLNFC" + zeroPad(pos, 2));
                break;
            case Night:
                Dakota.getInstance().sendMessage("DLNFC" + zeroPad(pos, 2));
                break;
        }
    }

    private void sendLabelDemo(int pos) {
        switch (mode) {
            case Day:
                Dakota.getInstance().sendMessage("DLDDL" + zeroPad(pos, 2));
                break;
            case Both:
                Dakota.getInstance().sendMessage("DLDDL" + zeroPad(pos, 2));
                Dakota.getInstance().sendMessage("DLNDL" + zeroPad(pos, 2));
                break;
            case Night:
                Dakota.getInstance().sendMessage("DLNDL" + zeroPad(pos, 2));
                break;
        }
    }

    private void sendGridDemo(int pos) {
        switch (mode) {
            case Day:
                Dakota.getInstance().sendMessage("DLDDS" + zeroPad(pos, 2));
                break;
            case Both:
                Dakota.getInstance().sendMessage("DLDDS" + zeroPad(pos, 2));
                Dakota.getInstance().sendMessage("DLNDS" + zeroPad(pos, 2));
                break;
            case Night:
                Dakota.getInstance().sendMessage("DLNDS" + zeroPad(pos, 2));
                break;
        }
    }

    /**
     * Tints each preview view with the swatch of its selected entry. The null check skips calls
     * made before onCreateView has built the adapters. After that, each selected index must lie
     * within its adapter's current array, or the array access throws.
     */
    private void updatePreview() {

        if (gaugeAdapter != null) {
            ticks.setColorFilter(Color.parseColor(bgColors.get(gaugeAdapter.colors[selectedGauge])));
            needle.setColorFilter(Color.parseColor(bgColors.get(needleAdapter.colors[selectedNeedle])));
            label.setTextColor(Color.parseColor(bgColors.get(labelAdapter.colors[selectedLabel])));
            unit.setTextColor(Color.parseColor(bgColors.get(labelAdapter.colors[selectedLabel])));
            number.setTextColor(Color.parseColor(bgColors.get(numberAdapter.colors[selectedNumber])));
            grid.setColorFilter(Color.parseColor(bgColors.get(gridAdapter.colors[selectedGrid])));
        }
    }

    /**
     * Both shares the day palettes. Swapping arrays leaves the selected indexes untouched, which
     * is why setMode resets them right after calling this.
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
                break;
            case Night:
                numberAdapter.setColors(nightNumberColors);
                needleAdapter.setColors(nightNeedleColors);
                gaugeAdapter.setColors(nightGaugeColors);
                labelAdapter.setColors(nightLabelColors);
                gridAdapter.setColors(nightGridColors);
                break;
        }
    }

    /**
     * Ignoring the current mode keeps the selections. A real change swaps palettes and scrolls
     * every list to index 0 before the read chain refills them.
     */
    private void setMode(Mode mode) {

        if (mode == this.mode) {
            return;
        }

        this.mode = mode;
        updateAdapters();

        // Each setter does nothing when its index is already 0, so a list already at index 0 is
        // not re-scrolled.
        setNumber(0);
        setNeedle(0);
        setGauge(0);
        setLabel(0);
        setGrid(0);
    }

    private void clearButtons() {

        dayButton.setBackground(null);
        bothButton.setBackground(null);
        nightButton.setBackground(null);
    }

    /**
     * Moves the gauge list so that index gauge is the first visible position, which puts that
     * palette entry two rows below the top. An equal value is ignored, so calling it with the
     * current index neither logs nor scrolls.
     */
    private void setGauge(int gauge) {
        if (selectedGauge != gauge) {
            logger.debug("setGauge {}", gauge);
            selectedGauge = gauge;
            // Clears any view offset left by scrollBy in the snapping code before the selection is
            // applied.
            gaugeListView.scrollTo(0, 0);
            gaugeListView.setSelectionFromTop(selectedGauge, 0);
            // Applies selectedGauge again 100 ms later, reading it at that moment, so when several
            // calls land close together the last value wins.
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gaugeListView.setSelectionFromTop(selectedGauge, 0);
                }
            }, 100);
        }
    }

    /**
     * Same steps as setGauge, for the needle list.
     */
    private void setNeedle(int needle) {
        if (selectedNeedle != needle) {
            logger.debug("setNeedle {}", needle);
            selectedNeedle = needle;
            needleListView.scrollTo(0, 0);
            needleListView.setSelectionFromTop(selectedNeedle, 0);
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    needleListView.setSelectionFromTop(selectedNeedle, 0);
                }
            }, 100);
        }
    }

    private void setLabel(int label) {
        if (selectedLabel != label) {
            logger.debug("setLabel {}", label);
            selectedLabel = label;
            labelListView.scrollTo(0, 0);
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
     * Same steps as setGauge; numberColorId later turns this index back into an id.
     */
    private void setNumber(int number) {
        if (selectedNumber != number) {
            logger.debug("setNumber {}", number);
            selectedNumber = number;
            numberListView.scrollTo(0, 0);
            numberListView.setSelectionFromTop(selectedNumber, 0);
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    numberListView.setSelectionFromTop(selectedNumber, 0);
                }
            }, 100);
        }
    }

    private void setGrid(int grid) {
        if (selectedGrid != grid) {
            logger.debug("setGrid {}", grid);
            selectedGrid = grid;
            gridListView.scrollTo(0, 0);
            gridListView.setSelectionFromTop(selectedGrid, 0);
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gridListView.setSelectionFromTop(selectedGrid, 0);
                }
            }, 100);
        }
    }

    /**
     * Turns selectedGauge into a device id by checking whether the mode's gauge palette starts
     * with OFF. Day or Both at index 1 (KEYLIME) gives 1, and Night at index 0 (KEYLIME) also
     * gives 1.
     */
    private int gaugeColorId() {
        final String[] colors;
        switch (mode)
        {
            case Day:
            case Both:
                colors = dayGaugeColors;
                break;
            default:
                colors = nightGaugeColors;
                break;
        }

        int id = selectedGauge;
        if (!colors[0].equals(OFF)) {
            id++;
        }

        return id;
    }

    /**
     * Same conversion for the needle: day index 30 (COOL WHITE) gives 30, and night index 29 (COOL
     * WHITE) gives 30 too.
     */
    private int needleColorId() {
        final String[] colors;
        switch (mode)
        {
            case Day:
            case Both:
                colors = dayNeedleColors;
                break;
            default:
                colors = nightNeedleColors;
                break;
        }

        int id = selectedNeedle;
        if (!colors[0].equals(OFF)) {
            id++;
        }

        return id;
    }

    /**
     * Label palettes lack OFF in both modes, so this always returns selectedLabel + 1.
     */
    private int labelColorId() {
        String[] colors;
        switch (mode)
        {
            case Day:
            case Both:
                colors = dayLabelColors;
                break;
            default:
                colors = nightLabelColors;
                break;
        }

        int id = selectedLabel;
        if (!colors[0].equals(OFF)) {
            id++;
        }

        return id;
    }

    /**
     * Also always selectedNumber + 1; index 32 (CAST IRON) gives 33.
     */
    private int numberColorId() {
        final String[] colors;
        switch (mode)
        {
            case Day:
            case Both:
                colors = dayNumberColors;
                break;
            default:
                colors = nightNumberColors;
                break;
        }

        int id = selectedNumber;
        if (!colors[0].equals(OFF)) {
            id++;
        }

        return id;
    }

    /**
     * Grid palettes start with OFF in both modes, so the id equals selectedGrid; index 34
     * (GRAPHITE) gives 34.
     */
    private int gridColorId() {
        final String[] colors;
        switch (mode)
        {
            case Day:
            case Both:
                colors = dayGridColors;
                break;
            default:
                colors = nightGridColors;
                break;
        }

        int id = selectedGrid;
        if (!colors[0].equals(OFF)) {
            id++;
        }

        return id;
    }

    /**
     * Replies are handled on mainThreadHandler after the base class has seen them. updating takes
     * precedence over populating, and a VHV reply is acted on only when neither chain is running.
     * code picks the step and value carries the number in read replies.
     */
    @Override
    public void messageReceived(final String message, final String code, final String value) {
        super.messageReceived(message, code, value);

        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {

                // Save chain: each V reply acknowledges one write and sends the next S command for
                // the same set. In Day the order is gauge (FC), needle (NC), number (DG), label
                // (DL), grid (DS). Any other code is ignored while updating stays set.
                if (updating) {
                    switch (mode) {
                        case Day:
                            if (code.equals("VLDFC")) {
                                Dakota.getInstance().sendMessage("SLDNC" + zeroPad(needleColorId(), 2));
                            } else if (code.equals("VLDNC")) {
                                Dakota.getInstance().sendMessage("SLDDG" + zeroPad(numberColorId(), 2));
                            } else if (code.equals("VLDDG")) {
                                Dakota.getInstance().sendMessage("SLDDL" + zeroPad(labelColorId(), 2));
                            } else if (code.equals("VLDDL")) {
                                Dakota.getInstance().sendMessage("SLDDS" + zeroPad(gridColorId(), 2));
                            } else if (code.equals("VLDDS")) {
                                showMessage("Saved");
                                // Only the final grid acknowledgement clears updating, so until it
                                // arrives every later reply keeps coming to this branch.
                                updating = false;
                            }
                            break;
                        // Both runs the full day chain, then uses the day grid reply to start the
                        // night chain with the gauge, finishing only at VLNDS. The ids come from
                        // the day palettes because the mode stays Both.
                        case Both:
                            if (code.equals("VLDFC")) {
                                Dakota.getInstance().sendMessage("SLDNC" + zeroPad(needleColorId(), 2));
                            } else if (code.equals("VLDNC")) {
                                Dakota.getInstance().sendMessage("SLDDG" + zeroPad(numberColorId(), 2));
                            } else if (code.equals("VLDDG")) {
                                Dakota.getInstance().sendMessage("SLDDL" + zeroPad(labelColorId(), 2));
                            } else if (code.equals("VLDDL")) {
                                Dakota.getInstance().sendMessage("SLDDS" + zeroPad(gridColorId(), 2));
                            } else if (code.equals("VLDDS")) {
                                Dakota.getInstance().sendMessage("SLNFC" + zeroPad(gaugeColorId(), 2));
                            } else if (code.equals("VLNFC")) {
                                Dakota.getInstance().sendMessage("SLNNC" + zeroPad(needleColorId(), 2));
                            } else if (code.equals("VLNNC")) {
                                Dakota.getInstance().sendMessage("SLNDG" + zeroPad(numberColorId(), 2));
                            } else if (code.equals("VLNDG")) {
                                Dakota.getInstance().sendMessage("SLNDL" + zeroPad(labelColorId(), 2));
                            } else if (code.equals("VLNDL")) {
                                Dakota.getInstance().sendMessage("SLNDS" + zeroPad(gridColorId(), 2));
                            } else if (code.equals("VLNDS")) {
                                showMessage("Saved");
                                updating = false;
                            }
                            break;
                        case Night:
                            if (code.equals("VLNFC")) {
                                Dakota.getInstance().sendMessage("SLNNC" + zeroPad(needleColorId(), 2));
                            } else if (code.equals("VLNNC")) {
                                Dakota.getInstance().sendMessage("SLNDG" + zeroPad(numberColorId(), 2));
                            } else if (code.equals("VLNDG")) {
                                Dakota.getInstance().sendMessage("SLNDL" + zeroPad(labelColorId(), 2));
                            } else if (code.equals("VLNDL")) {
                                Dakota.getInstance().sendMessage("SLNDS" + zeroPad(gridColorId(), 2));
                            } else if (code.equals("VLNDS")) {
                                showMessage("Saved");
                                updating = false;
                            }
                            break;
                    }
                } else if (populating) {

                    // A value that fails to parse leaves val at 0, because the exception is
                    // dropped.
                    int val = 0;
                    try {
                        val = util.parseInt(value);
                    } catch (Exception e) {
                        //skip
                    }

                    ListView lv = null;
                    String[] colors = null;

                    // Read chain: each reply sets one list and requests the next value, in the
                    // order gauge, needle, label, number, grid, which differs from the save order.
                    // Both uses the day codes and palettes.
                    if (mode == Mode.Day || mode == Mode.Both) {
                        if (code.equals("VLDFC")) {
                            lv = gaugeListView;
                            colors = dayGaugeColors;
                            Dakota.getInstance().sendMessage("RLDNC");
                        } else if (code.equals("VLDNC")) {
                            lv = needleListView;
                            colors = dayNeedleColors;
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
                            lv = gridListView;
                            colors = dayGridColors;
                            // The grid reply ends the chain. The preview refresh runs 50 ms later,
                            // because selectedGrid is only updated by setGrid further down in this
                            // same run.
                            populating = false;
                            mainThreadHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updatePreview();
                                }
                            }, 50);
                        }
                    } else if (mode == Mode.Night) {
                        if (code.equals("VLNFC")) {
                            lv = gaugeListView;
                            colors = nightGaugeColors;
                            Dakota.getInstance().sendMessage("RLNNC");
                        } else if (code.equals("VLNNC")) {
                            lv = needleListView;
                            colors = nightNeedleColors;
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
                    // A code outside the current mode's read chain leaves lv unset and is ignored
                    // without ending the chain.
                    if ((lv == null) || (colors == null)) {
                        return;
                    }

                    // Turns the device id back into an index: in nightGaugeColors the value 5
                    // becomes index 4, GREEN FLAG, which is also id 5 by day.
                    if (!colors[0].equals(OFF)) {
                        val --;
                    }
                    // lv identifies the element by reference, which selects the setter that both
                    // stores the index and scrolls the matching list.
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
                    }
                } else if (code.equals("VHV")) {
                    // Posting again from inside a handler runnable puts the prompt in a later
                    // message on the same handler.
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            if (value.equals("R")) {
                                showPrompt("READ ONLY MODE: TO MODIFY SETTINGS, ENTER SYSTEM SETUP BEFORE ACCESSING SETUP THROUGH THE APP.",
                                        "OK", null, new DialogInterface.OnClickListener() {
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
        });
    }
}
