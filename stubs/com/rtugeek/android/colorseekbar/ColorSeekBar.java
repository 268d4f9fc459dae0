/*
 * Stand-in for the ColorSeekBar widget (com.rtugeek.android.colorseekbar), which no registry here
 * serves: a bar of colours from black through the hues to white. A touch or
 * setColorBarPosition moves its thumb and reports the colour under it.
 */
package com.rtugeek.android.colorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorSeekBar extends View {
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE};
    private static final int MAX_POSITION = 100;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int colorBarPosition;
    private OnColorChangeListener onColorChangeListener;

    /**
     * Only the standard view attributes reach super here; the library's own XML attributes, such
     * as its colour seeds, are not read, so this bar always shows COLORS over positions 0 to 100.
     */
    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(4);
        thumbPaint.setColor(Color.DKGRAY);
    }

    public void setOnColorChangeListener(OnColorChangeListener onColorChangeListener) {
        this.onColorChangeListener = onColorChangeListener;
    }

    public void setColorBarPosition(int position) {
        colorBarPosition = Math.max(0, Math.min(MAX_POSITION, position));
        invalidate();
        if (onColorChangeListener != null) {
            onColorChangeListener.onColorChangeListener(colorBarPosition, 0, colorAt(colorBarPosition));
        }
    }

    /** The colour between the two neighbouring stops of COLORS at this position. */
    private static int colorAt(int position) {
        float place = position * (COLORS.length - 1) / (float) MAX_POSITION;
        int index = Math.min((int) place, COLORS.length - 2);
        float fraction = place - index;
        int from = COLORS[index];
        int to = COLORS[index + 1];
        return Color.rgb(
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * fraction),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * fraction),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        barPaint.setShader(new LinearGradient(0, 0, w, 0, COLORS, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        canvas.drawRect(0, radius / 2, getWidth(), radius * 1.5f, barPaint);
        float x = colorBarPosition * getWidth() / (float) MAX_POSITION;
        canvas.drawCircle(Math.max(radius, Math.min(getWidth() - radius, x)), radius, radius - 2, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() > 0) {
            setColorBarPosition(Math.round(event.getX() * MAX_POSITION / getWidth()));
        }
        return true;
    }

    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }
}
