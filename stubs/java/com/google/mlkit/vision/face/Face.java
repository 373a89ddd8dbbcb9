// Stand-in for ML Kit face detection (com.google.mlkit:face-detection): not Google's library.
// A face found by the stand-in detector, with its box in image coordinates.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
    private final Rect boundingBox;

    Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
