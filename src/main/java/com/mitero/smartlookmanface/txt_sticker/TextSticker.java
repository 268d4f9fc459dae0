/*
 * Combines a centred TextView child with a GestureDetector. onTouchEvent moves the sticker by raw
 * screen deltas and then passes every event to the detector, whose callbacks report selecting,
 * deselecting and editing through TextStickerListener. A selected sticker has the view's selected
 * state set and uses the white border as its background.
 */
package com.mitero.smartlookmanface.txt_sticker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mitero.smartlookmanface.other.AppUtils;

/**
 * A line of text laid on the photo. A tap selects it, or deselects it when it is selected; a
 * double tap selects it and asks to edit it; a drag moves it. It comes with its own fixed-width
 * FrameLayout params, so its parent can centre it by their width.
 */
public class TextSticker extends FrameLayout {
    /**
     * Converted with the screen density, so at density 2 the sticker is 500 px wide.
     */
    private static final float WIDTH_DP = 250;

    public TextView textView;
    private final TextStickerListener listener;
    private final GestureDetector gestureDetector;
    private final GradientDrawable border = new GradientDrawable();
    private float lastRawX;
    private float lastRawY;

    public TextSticker(Context context, TextStickerListener listener) {
        super(context);
        this.listener = listener;
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        textView.setGravity(Gravity.CENTER);
        // The cast truncates; for example, 8 dp at density 1.5 gives 12 px.
        int padding = (int) AppUtils.dpToPx(context, 8);
        textView.setPadding(padding, padding, padding, padding);
        addView(textView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setLayoutParams(new LayoutParams((int) AppUtils.dpToPx(context, WIDTH_DP), ViewGroup.LayoutParams.WRAP_CONTENT));
        border.setStroke((int) AppUtils.dpToPx(context, 2), Color.WHITE);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (isSelected()) {
                    // A selected sticker does not clear its own state here; it stays selected
                    // unless the listener calls deselect.
                    TextSticker.this.listener.onDeselect(TextSticker.this);
                } else {
                    select();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!isSelected()) {
                    select();
                }
                // onEdit fires on every double tap, whether or not the sticker was already
                // selected.
                TextSticker.this.listener.onEdit(TextSticker.this);
                return true;
            }
        });
    }

    /** The listener first clears every selection, then this sticker shows as selected. */
    private void select() {
        listener.onSelect(this);
        setSelected(true);
        setBackground(border);
    }

    public void deselect() {
        setSelected(false);
        setBackground(null);
    }

    public void setstring(String text) {
        textView.setText(text);
    }

    public void setTypeface(Typeface typeface) {
        textView.setTypeface(typeface);
    }

    public void setColorText(int color) {
        textView.setTextColor(color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Raw coordinates are screen positions and do not move with the view, so moving the
            // view does not feed back into the next delta, as view-local coordinates would.
            setTranslationX(getTranslationX() + event.getRawX() - lastRawX);
            setTranslationY(getTranslationY() + event.getRawY() - lastRawY);
        }
        // The position is stored for every action, DOWN included, so the first MOVE is measured
        // from the touch-down point.
        lastRawX = event.getRawX();
        lastRawY = event.getRawY();
        gestureDetector.onTouchEvent(event);
        // Returning true consumes the whole gesture, so the parent does not receive these touches.
        return true;
    }

    public interface TextStickerListener {
        void onSelect(TextSticker sticker);

        void onEdit(TextSticker sticker);

        void onDeselect(TextSticker sticker);
    }
}
