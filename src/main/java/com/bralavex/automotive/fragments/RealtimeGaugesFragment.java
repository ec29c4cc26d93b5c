/*
 * Shows live vehicle readings as arc gauges laid out two per row. Six fixed gauges (speed, tach,
 * water, oil, fuel, volts) are created first, and gauges for BIM channels are appended as their
 * messages arrive. start() disables BIMManager and sends "R+?" to Dakota; stop() sends "R-?" and
 * "SEVF", then re-enables it. Each message is handled on the main thread and dispatched by code.
 * Numeric readings are scaled per gauge, widen that gauge's min/max range, and set the arc as a
 * percentage of the range while the text shows the reading.
 */
package com.bralavex.automotive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralavex.automotive.BIMManager;
import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.R;
import com.bralavex.automotive.comm.Dakota;
import com.bralavex.automotive.util;
import com.sccomponents.widgets.ScArcGauge;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealtimeGaugesFragment extends BaseFragment {

    private LayoutInflater inflater;
    private LinearLayout layout;

    final private Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    /**
     * Indexes into gauges; they must match the order the gauges are added in onCreateView.
     */
    final int SPEED = 0;
    final int TACH = 1;
    final int WATER = 2;
    final int OIL = 3;
    final int FUEL = 4;
    final int VOLTS = 5;
    /**
     * Shown in each value field until the first reading arrives.
     */
    final String READING = "READING";
    final String NO_DATA = "NO DATA";
    final String ERROR = "ERROR";

    /**
     * Set by a VWU message; switches the water gauge's units, range and conversion.
     */
    private boolean isCelsius = false;

    private ArrayList<Gauge> gauges = new ArrayList<>();
    /**
     * Maps a BIM channel number to its index in gauges. Entries are only ever added, so each
     * channel keeps one gauge for the fragment's lifetime.
     */
    private HashMap<Integer,Integer> bimGauges = new HashMap<>();

    /**
     * minValue and maxValue set the arc's scale and only grow as readings arrive. configured means
     * the gauge's views exist in the current layout. noGauge hides the arc so only text is shown.
     */
    private class Gauge {
        public String name;
        public String units;
        public View view;
        public ScArcGauge gaugeView;
        public float maxValue;
        public float minValue;
        public boolean configured;
        public int precision;
        public boolean noGauge;

        public Gauge( String name, String units, int precision, float min, float max ) {
            this.name = name;
            this.units = units;
            this.precision = precision;
            this.minValue = min;
            this.maxValue = max;
            configured = false;
        }

        public String displayName( float value ) {
            // Builds the format from precision, e.g. precision 1 with units "V" formats 12.6 as
            // "12.6V".
            return String.format("%." + precision + "f%s", value, units);
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        // Kept for configGauge, which also runs later from messageReceived when BIM gauges are
        // appended.
        this.inflater = inflater;
        View root = inflater.inflate( R.layout.realtime_gauges_fragment, container, false );

        ImageButton backButton = root.findViewById( R.id.back );
        backButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                pop();
            }
        } );

        ImageButton homeButton = root.findViewById( R.id.home );
        homeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                MainActivity.instance.popAll();
            }
        } );

        homeButton.setOnLongClickListener( new View.OnLongClickListener() {
            @Override
            public boolean onLongClick( View v ) {
                MainActivity.instance.openLog();
                return true;
            }
        } );

        layout = root.findViewById( R.id.container );

        // The order here defines SPEED..VOLTS; gauges are laid out two per row by index. A view
        // made again for the same fragment lays out the gauges it already has.
        if( gauges.isEmpty() ) {
            gauges.add( new Gauge( "SPEED", "MPH", 0, 0.0f, 160.0f ) );
            gauges.add( new Gauge( "TACH", "RPM", 0, 0.0f, 10000.0f ) );
            gauges.add( new Gauge( "WATER", "F", 0, 0.0f, 260.0f ) );
            gauges.add( new Gauge( "OIL", "PSI", 0, 0.0f, 80.0f ) );
            gauges.add( new Gauge( "FUEL", "%", 0, 0.0f, 100.0f ) );
            gauges.add( new Gauge( "VOLTS", "V", 1, 9.0f, 17.0f ) );
        }
        // A new view means new rows, so every gauge, including BIM ones, is rebuilt into the fresh
        // layout.
        for( Gauge gauge : gauges ) {
            gauge.configured = false;
        }
        configGauges();
        return root;
    }

    /**
     * Builds only gauges not yet configured, in index order, so calling it after appending a gauge
     * builds just the new one. Only rows returned for even indexes are added to the layout.
     */
    private void configGauges() {
        for( int i=0; i<gauges.size(); i++ ) {
            Gauge gauge = gauges.get( i );
            if( gauge.configured ) {
                continue;
            }
            View view = configGauge( i );
            if( view != null  )
                layout.addView( view );
        }
    }

    // even indexes start a new row, odd indexes fill the right side of the previous row
    private View configGauge( int index ) {
        // Example: index 4 starts a third row on the left; index 5 then fills that row's right
        // side.
        boolean hasLeft = (index % 2 ) == 0;

        Gauge gauge = gauges.get( index );
        View view;
        if( hasLeft ) {
            // The right half stays invisible until an odd-index gauge fills it, so an odd total
            // leaves the last row half empty.
            view = inflater.inflate( R.layout.realtime_gauge_row, null, false );
            view.findViewById( R.id.right_container ).setVisibility( View.INVISIBLE );
        } else {
            // Reuses the previous gauge's row; configGauges' ascending order ensures that row
            // already exists.
            view = gauges.get( index - 1 ).view;
            view.findViewById( R.id.right_container ).setVisibility( View.VISIBLE );

        }
        ScArcGauge gaugeView = view.findViewById( hasLeft ? R.id.left_gauge : R.id.right_gauge );
        if( gauge.noGauge) {
            gaugeView.setVisibility( View.INVISIBLE );
        } else {
            // The arc starts empty until the first reading.
            gaugeView.setHighValue( 0 );
        }
        TextView nameTextView = view.findViewById( hasLeft ? R.id.left_name : R.id.right_name );
        nameTextView.setText( gauge.name );
        TextView valueTextView = view.findViewById( hasLeft ? R.id.left_value : R.id.right_value );
        valueTextView.setText( READING );
        gauge.view = view;
        gauge.gaugeView = gaugeView;
        gauge.configured = true;

        // Odd indexes return null because their row is already in the layout.
        return hasLeft ? view : null;
    }

    /**
     * The arc gets the percentage from gaugeValue, and the text shows the reading with the gauge's
     * precision, a space and the units, e.g. 12.6 with precision 1 shows "12.6 V".
     */
    private void setGaugeValue( int index, float value ) {
        boolean hasLeft = (index % 2 ) == 0;
        Gauge gauge = gauges.get( index );
        float fval = gaugeValue( index, value );
        gauge.gaugeView.setHighValue( fval );
        logger.debug( "set float value({}) {}", index, fval );
        TextView valueTextView = gauge.view.findViewById( hasLeft ? R.id.left_value : R.id.right_value );
        valueTextView.setText( String.format( "%." + gauge.precision + "f %s", value, gauge.units ) );
    }

    private void setGaugeValue( int index, String value ) {
        boolean hasLeft = (index % 2 ) == 0;
        Gauge gauge = gauges.get( index );
        // Text states such as NO DATA or ERROR reset the arc to empty.
        gauge.gaugeView.setHighValue( 0 );
        logger.debug( "set string value {}", value );
        TextView valueTextView = gauge.view.findViewById( hasLeft ? R.id.left_value : R.id.right_value );
        valueTextView.setText( value );
    }
    @Override
    protected void start() {
        super.start();
        // BIM handling is turned off while this screen streams readings, and stop() turns it back
        // on.
        BIMManager.getInstance().setDisabled( true );
        Dakota.getInstance().sendMessage( "R+?" );
    }

    @Override
    protected void stop() {
        super.stop();
        Dakota.getInstance().sendMessage( "R-?" );
        Dakota.getInstance().sendMessage( "SEVF" );
        BIMManager.getInstance().setDisabled( false );
    }

    /**
     * The range only widens, e.g. VOLTS at 9–17 reading 18.0 sets max to 18, so the arc shows
     * full.
     */
    private void updateGaugeMinMax( int index, float value ) {

        Gauge gauge = gauges.get( index );
        if( value < gauge.minValue )
            gauge.minValue = value;
        if( value > gauge.maxValue )
            gauge.maxValue = value;
        logger.debug( "set minmax({}) {}  {}/{}", index, value, gauge.minValue, gauge.maxValue );
    }

    /**
     * Percentage of the gauge's range, e.g. 80 on speed 0–160 gives 50, and 13 on volts 9–17 gives
     * 50.
     */
    private float gaugeValue( int index, float value ) {
        Gauge gauge = gauges.get( index );
        return (value - gauge.minValue) / (gauge.maxValue - gauge.minValue) * 100.0f;
    }

    public void handleStaticValue( int index, String value ) {
        // "ND" shows NO DATA and leaves the range unchanged.
        if( value.equals( "ND") ) {
            setGaugeValue(index, NO_DATA);
        } else {
            float fval = util.parseFloat(value);
            // The water conversion runs only in Celsius mode.
            if( index == WATER && isCelsius ) {
                // Converts Fahrenheit to Celsius, e.g. 212 becomes 100.
                fval = (fval - 32.0f) / 1.8f;
            } else if( index == VOLTS ) {
                // Example: 126 becomes 12.6.
                fval /= 10;
            } else if( index == TACH ) {
                // Example: 35 becomes 3500.
                fval *= 100;
            }
            logger.debug( "fval({}) = {}", index, fval );
            updateGaugeMinMax( index, fval );
            setGaugeValue( index, fval );
        }
    }

    @Override
    public void messageReceived( final String message, final String code, final String value ) {
        super.messageReceived( message, code, value );

        logger.debug( "MSG {} {}", code, value );
        // The Runnable touches views, so it runs on the main thread and reads the final parameters
        // captured here.
        mainThreadHandler.post( new Runnable() {
            @Override
            public void run() {
                if( code.equals( "VWU" ) ) {
                    // Only "C" selects Celsius; any other value means Fahrenheit.
                    isCelsius = value.equals( "C" );
                    gauges.get( WATER ).units = isCelsius ? "C" : "F";
                    // the Fahrenheit range of 0-260, in the unit shown
                    gauges.get( WATER ).minValue = isCelsius ? -32.0f / 1.8f : 0.0f;
                    gauges.get( WATER ).maxValue = isCelsius ? (260.0f - 32.0f) / 1.8f : 260.0f;
                } else if (code.equals("VSV")) {
                    handleStaticValue( SPEED, value );
                } else if (code.equals("VTV")) {
                    handleStaticValue( TACH, value );
                } else if (code.equals("VVV")) {
                    handleStaticValue( VOLTS, value );
                } else if (code.equals("VWV")) {
                    handleStaticValue( WATER, value );
                } else if (code.equals("VOV")) {
                    handleStaticValue( OIL, value );
                } else if (code.equals("VFV")) {
                    handleStaticValue( FUEL, value );
                } else if( code.startsWith( "VBV" ) ) {
                    if( value.equals( "ERR" ) ) {
                        int bimChannel = util.parseInt( message.substring( 3, 5 ) );
                        if( bimGauges.containsKey( bimChannel ) ) {
                            int gaugeIndex = bimGauges.get( bimChannel );
                            setGaugeValue( gaugeIndex, ERROR );
                        }
                    } else if( value.equals( "NONE" ) ) {
                    } else {
                        int bimChannel = util.parseInt( message.substring( 3, 5 ) );
                        // The first two characters are the label id and the rest is the text. val
                        // keeps only digits, '.', '+' and '-', e.g. value "0712.5psi" gives label
                        // 7, text "12.5psi" and val "12.5".
                        int labelId = util.parseInt( value.substring( 0,2 ) );
                        String valueText = value.substring( 2 );
                        String val = "";
                        for (char c : valueText.toCharArray()) {
                            if ((c >= '0' && c <= '9') || c == '.' || c == '+' || c == '-') {
                                val += c;
                            }
                        }

                        // Labels 25 and 31 get a text-only gauge that shows the raw text instead
                        // of a number.
                        if (labelId == 25 || labelId == 31) {
                            if( !bimGauges.containsKey( bimChannel ) ) {
                                String name = BIMManager.getInstance().shortTextForLabelId( labelId );
                                Gauge gauge = new Gauge(name, "", 0, 0.0f, 0.0f);
                                gauge.noGauge = true;
                                // The size before add() becomes the new gauge's index;
                                // configGauges then builds its view.
                                bimGauges.put(bimChannel, gauges.size());
                                gauges.add(gauge);
                                configGauges();
                            }
                            int gaugeIndex = bimGauges.get(bimChannel);
                            setGaugeValue(gaugeIndex, valueText);


                        } else {
                            if (!bimGauges.containsKey(bimChannel)) {
                                String name = BIMManager.getInstance().shortTextForLabelId(labelId);
                                float low = BIMManager.getInstance().lowForLabelId(labelId);
                                float high = BIMManager.getInstance().highForLabelId(labelId);
                                Gauge gauge = new Gauge(name, "", 0, low, high);
                                bimGauges.put(bimChannel, gauges.size());
                                gauges.add(gauge);
                                configGauges();
                            }

                            int gaugeIndex = bimGauges.get(bimChannel);
                            float fval = util.parseFloat(val);
                            // Precision follows the reading's decimals, e.g. "12.50" gives 2, so
                            // text keeps the sender's digits.
                            int decPos = val.indexOf('.');
                            if (decPos > -1) {
                                Gauge gauge = gauges.get(gaugeIndex);
                                gauge.precision = val.length() - decPos - 1;
                            }
                            updateGaugeMinMax(gaugeIndex, fval);
                            setGaugeValue(gaugeIndex, fval);
                        }
                    }
                } else {
                    // Any unrecognised code triggers an "RWU" request to Dakota.
                    Dakota.getInstance().sendMessage( "RWU" );
                }
            }
        });
    }

}
