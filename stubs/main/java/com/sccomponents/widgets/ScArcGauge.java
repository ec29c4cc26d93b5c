/*
 * Stand-in for sccomponents' ScArcGauge, which no reachable registry serves: a 270 degree track
 * with an arc drawn over it up to the share that setHighValue gives (0 to 100).
 */
package com.sccomponents.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ScArcGauge extends View {

    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float highValue;

    public ScArcGauge(Context context) {
        this(context, null);
    }

    /**
     * Gauge attributes given in a layout are not read here; the angles, colors and stroke width
     * are fixed, unlike the library, which takes them from those attributes.
     */
    public ScArcGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 10 * context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.DKGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(Color.rgb(0x66, 0xBB, 0x6A));
    }

    public void setHighValue(float value) {
        highValue = Math.max(0f, Math.min(100f, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = trackPaint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        canvas.drawArc(bounds, START_ANGLE, SWEEP_ANGLE * highValue / 100f, false, arcPaint);
    }
}
