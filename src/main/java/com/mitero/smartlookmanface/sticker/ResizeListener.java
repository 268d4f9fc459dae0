/*
 * Implements the icon contract with only onTouchMove doing anything: each move event is passed
 * straight to the StickerView, which performs the zoom. Down and up events are ignored.
 */
package com.mitero.smartlookmanface.sticker;

import android.view.MotionEvent;

import androidx.annotation.NonNull;

/**
 * Dragging the resize icon zooms the selected sticker about its centre.
 */
public class ResizeListener implements StickerTouchListener {
    @Override
    public void onTouchDown(@NonNull StickerView stickerView, @NonNull MotionEvent event) {
    }

    @Override
    public void onTouchMove(@NonNull StickerView stickerView, @NonNull MotionEvent event) {
        stickerView.zoomCurrentSticker(event);
    }

    @Override
    public void onTouchUp(@NonNull StickerView stickerView, @NonNull MotionEvent event) {
    }
}
