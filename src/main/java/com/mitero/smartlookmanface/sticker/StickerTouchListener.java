package com.mitero.smartlookmanface.sticker;

import android.view.MotionEvent;

import androidx.annotation.NonNull;

/**
 * What a corner icon does while it is touched.
 */
public interface StickerTouchListener {
    void onTouchDown(@NonNull StickerView stickerView, @NonNull MotionEvent event);

    void onTouchMove(@NonNull StickerView stickerView, @NonNull MotionEvent event);

    void onTouchUp(@NonNull StickerView stickerView, @NonNull MotionEvent event);
}
