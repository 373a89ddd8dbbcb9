// Stand-in for ML Kit face detection (com.google.mlkit:face-detection): not Google's library.
// No face model here: an image that is all one colour (within a small tolerance, for JPEG
// noise) has no face; any other has one face, boxed around the pixels that differ from the
// top-left pixel's colour.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetection {
    private static final int TOLERANCE = 12;

    private FaceDetection() {}

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return image -> {
            Bitmap bitmap = image == null ? null : image.getBitmapInternal();
            if (bitmap == null) return Tasks.forException(new IllegalArgumentException("No image to process"));
            return Tasks.forResult(detect(bitmap));
        };
    }

    private static List<Face> detect(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int background = pixels.length == 0 ? 0 : pixels[0];
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (differs(pixels[y * w + x], background)) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        List<Face> faces = new ArrayList<>();
        if (right >= 0) faces.add(new Face(new Rect(left, top, right + 1, bottom + 1)));
        return faces;
    }

    private static boolean differs(int a, int b) {
        for (int shift = 0; shift <= 24; shift += 8) {
            if (Math.abs((a >>> shift & 0xFF) - (b >>> shift & 0xFF)) > TOLERANCE) return true;
        }
        return false;
    }
}
