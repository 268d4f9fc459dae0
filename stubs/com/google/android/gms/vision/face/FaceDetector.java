/*
 * Stand-in for Google Play services' vision API (com.google.android.gms.vision), whose detector
 * runs inside Google Play services, which is not here. It finds the face in the frame's pixels:
 * the box around the skin-coloured pixels, by a plain RGB rule. With too few of them there is no
 * face. The landmarks sit at fixed proportions of that box: LEFT_EYE on the image's left,
 * RIGHT_EYE on its right, NOSE_BASE and BOTTOM_MOUTH below them.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    public static final int ALL_LANDMARKS = 1;
    public static final int NO_CLASSIFICATIONS = 0;
    public static final int ACCURATE_MODE = 1;

    /** Fewer skin pixels than this share of the samples count as no face. */
    private static final float MIN_SKIN_SHARE = 0.02f;

    private final int landmarkType;

    private FaceDetector(int landmarkType) {
        this.landmarkType = landmarkType;
    }

    public boolean isOperational() {
        return true;
    }

    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int step = Math.max(1, Math.min(width, height) / 200);
        int[] row = new int[width];
        int left = width, top = height, right = -1, bottom = -1, skin = 0, samples = 0;
        for (int y = 0; y < height; y += step) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x += step) {
                samples++;
                if (isSkin(row[x])) {
                    skin++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (skin < samples * MIN_SKIN_SHARE) {
            return faces;
        }
        float boxWidth = right - left;
        float boxHeight = bottom - top;
        List<Landmark> landmarks = new ArrayList<>();
        if (landmarkType == ALL_LANDMARKS) {
            landmarks.add(new Landmark(new PointF(left + boxWidth * 0.3f, top + boxHeight * 0.4f), Landmark.LEFT_EYE));
            landmarks.add(new Landmark(new PointF(left + boxWidth * 0.7f, top + boxHeight * 0.4f), Landmark.RIGHT_EYE));
            landmarks.add(new Landmark(new PointF(left + boxWidth * 0.5f, top + boxHeight * 0.62f), Landmark.NOSE_BASE));
            landmarks.add(new Landmark(new PointF(left + boxWidth * 0.5f, top + boxHeight * 0.82f), Landmark.BOTTOM_MOUTH));
        }
        faces.put(0, new Face(new PointF(left, top), landmarks));
        return faces;
    }

    /** Frees what the detector holds: here nothing, as it works on the frame's pixels alone. */
    public void release() {
    }

    /** A common RGB skin rule: reddish, not grey, bright enough. */
    private static boolean isSkin(int color) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        int spread = Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue));
        return red > 95 && green > 40 && blue > 20 && spread > 15 && Math.abs(red - green) > 15
                && red > green && red > blue;
    }

    public static class Builder {
        private int landmarkType;

        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            this.landmarkType = landmarkType;
            return this;
        }

        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(landmarkType);
        }
    }
}
