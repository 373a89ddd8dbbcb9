// Stand-in for ML Kit (com.google.mlkit:vision-common): not Google's library. An image to run a
// detector on, held as a Bitmap.
package com.google.mlkit.vision.common;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps only the decoded Bitmap: fromBitmap ignores rotationDegrees, while ML Kit's InputImage
 * records the rotation and reports it through getRotationDegrees.
 */
public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public static InputImage fromFilePath(Context context, Uri imageUri) throws IOException {
        try (InputStream in = ContentResolver.SCHEME_FILE.equals(imageUri.getScheme())
                ? new FileInputStream(imageUri.getPath())
                : context.getContentResolver().openInputStream(imageUri)) {
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IOException("Could not decode an image from " + imageUri);
            return new InputImage(bitmap);
        }
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
