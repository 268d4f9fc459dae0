/*
 * Stand-in for Google Play services' vision API (com.google.android.gms.vision), whose detector
 * runs inside Google Play services, which is not here: a found face, its box's top left corner
 * and its landmarks.
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

import java.util.List;

public class Face {
    private final PointF position;
    private final List<Landmark> landmarks;

    Face(PointF position, List<Landmark> landmarks) {
        this.position = position;
        this.landmarks = landmarks;
    }

    public PointF getPosition() {
        return position;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }
}
