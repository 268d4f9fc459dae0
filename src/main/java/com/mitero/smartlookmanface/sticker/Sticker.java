package com.mitero.smartlookmanface.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

/**
 * Something StickerView draws: content of getWidth by getHeight placed on the view by its
 * matrix. Its corners, in sticker coordinates, are (0,0), (w,0), (0,h) and (w,h), in that order.
 */
public abstract class Sticker {
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final float[] unmapped = new float[2];
    private final RectF bounds = new RectF();

    public abstract void draw(@NonNull Canvas canvas);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract Drawable getDrawable();

    @NonNull
    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix.set(matrix);
    }

    /** The four corners, unmapped, as x,y pairs. */
    public void getBoundPoints(@NonNull float[] points) {
        points[0] = 0;
        points[1] = 0;
        points[2] = getWidth();
        points[3] = 0;
        points[4] = 0;
        points[5] = getHeight();
        points[6] = getWidth();
        points[7] = getHeight();
    }

    /** Maps points from sticker coordinates into view coordinates. */
    public void mapPoints(@NonNull float[] dst, @NonNull float[] src) {
        matrix.mapPoints(dst, src);
    }

    /** The centre in view coordinates, written to dst; mappedCenter and src are scratch space. */
    public void getCenterPoint(@NonNull PointF dst, @NonNull float[] mappedCenter, @NonNull float[] src) {
        src[0] = getWidth() / 2f;
        src[1] = getHeight() / 2f;
        mapPoints(mappedCenter, src);
        dst.set(mappedCenter[0], mappedCenter[1]);
    }

    /** Whether the view point (x, y) lies on the sticker, however it is moved, scaled or turned. */
    public boolean containsPoint(@NonNull float[] point) {
        matrix.invert(inverse);
        inverse.mapPoints(unmapped, point);
        bounds.set(0, 0, getWidth(), getHeight());
        return bounds.contains(unmapped[0], unmapped[1]);
    }
}
