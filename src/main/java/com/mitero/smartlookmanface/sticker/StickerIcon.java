/*
 * Drawable sticker used as a control handle on the selected sticker. StickerView places it on a
 * corner chosen by its mode, stores its centre for hit testing, and forwards touch down, move and
 * up to it, which it passes on to an optional listener.
 */
package com.mitero.smartlookmanface.sticker;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

public class StickerIcon extends DrawableSticker implements StickerTouchListener {

    /**
     * icon size, used for the touch area
     */
    private float size = 30;
    private float centerX, centerY;
    /**
     * Corner index read by StickerView.drawStickers: 0 to 3 each pick one of the four mapped
     * corners; other values leave the icon where it was last placed.
     */
    private int mode = 0;
    private StickerTouchListener listener;
    public StickerIcon(@NonNull Drawable drawable,int mode) {
        super(drawable);
        this.mode=mode;
    }

    public float getSize() {
        return size;
    }

    public int getMode() {
        return mode;
    }

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public void setListener(StickerTouchListener listener) {
        this.listener = listener;
    }

    /**
     * With no listener set, each touch callback does nothing.
     */
    @Override
    public void onTouchDown(@NonNull StickerView stickerView, @NonNull MotionEvent event) {
        if (listener != null) {
            listener.onTouchDown(stickerView, event);
        }
    }

    @Override
    public void onTouchMove(@NonNull StickerView stickerView, @NonNull MotionEvent event) {
        if (listener != null) {
            listener.onTouchMove(stickerView, event);
        }
    }

    @Override
    public void onTouchUp(@NonNull StickerView stickerView, @NonNull MotionEvent event) {
        if (listener != null) {
            listener.onTouchUp(stickerView, event);
        }
    }
}
