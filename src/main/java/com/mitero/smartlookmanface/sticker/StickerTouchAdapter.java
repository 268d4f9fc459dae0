/*
 * Icon touch listener that ignores down and move and removes the selected sticker from the view
 * when the finger lifts, so an icon using it works as a delete control.
 */
package com.mitero.smartlookmanface.sticker;

import android.view.MotionEvent;

import androidx.annotation.NonNull;

public class StickerTouchAdapter implements StickerTouchListener {
    @Override
    public void onTouchDown(@NonNull StickerView stickerView, @NonNull MotionEvent event) {}
    @Override
    public void onTouchMove(@NonNull StickerView stickerView, @NonNull MotionEvent event) {}
    @Override
    public void onTouchUp(@NonNull StickerView stickerView, @NonNull MotionEvent event) {
        stickerView.removeCurrentSticker();
    }
}
