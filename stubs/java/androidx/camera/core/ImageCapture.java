// Stand-in for CameraX (androidx.camera:camera-core, the old alpha API): not Google's library.
// Without a camera, a picture is generated: a shaded background with a lighter oval and two dark
// spots (so it is not one flat colour), in the configured aspect ratio, saved as JPEG into the
// file given; the listener is called on the main thread.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Unlike the library, this ignores the Metadata argument, whose location and mirroring the library
 * writes into the saved image, and it reads only the aspect ratio from its config.
 */
public class ImageCapture extends UseCase {
    private static final int WIDTH = 480;
    private final ImageCaptureConfig config;

    public enum CaptureMode { MAX_QUALITY, MIN_LATENCY }

    public enum UseCaseError { UNKNOWN_ERROR, FILE_IO_ERROR }

    public static final class Metadata {
        public boolean isReversedHorizontal;
        public boolean isReversedVertical;
        public Location location;
    }

    public interface OnImageSavedListener {
        void onImageSaved(File file);

        void onError(UseCaseError useCaseError, String message, Throwable cause);
    }

    public ImageCapture(ImageCaptureConfig config) {
        this.config = config;
    }

    public void takePicture(File saveLocation, OnImageSavedListener imageSavedListener, Metadata metadata) {
        Handler main = new Handler(Looper.getMainLooper());
        if (!bound) {
            main.post(() -> imageSavedListener.onError(UseCaseError.UNKNOWN_ERROR, "Not bound to a camera", null));
            return;
        }
        Rational ratio = config.targetAspectRatio;
        // The picture is always 480 wide, whatever sizes a camera would support; a 16:9 ratio
        // makes it 480*9/16 = 270 high, and no ratio makes it 360.
        int height = ratio == null || ratio.getNumerator() <= 0
                ? WIDTH * 3 / 4 : WIDTH * ratio.getDenominator() / ratio.getNumerator();
        Bitmap picture = generate(WIDTH, Math.max(1, height));
        try (OutputStream out = new FileOutputStream(saveLocation)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            main.post(() -> imageSavedListener.onError(UseCaseError.FILE_IO_ERROR, "Failed to write " + saveLocation, e));
            return;
        }
        main.post(() -> imageSavedListener.onImageSaved(saveLocation));
    }

    private static Bitmap generate(int w, int h) {
        int[] pixels = new int[w * h];
        float cx = w / 2f, cy = h / 2f, rx = w * 0.3f, ry = h * 0.38f;
        for (int y = 0; y < h; y++) {
            int shade = 40 + 80 * y / h;
            for (int x = 0; x < w; x++) {
                float dx = (x - cx) / rx, dy = (y - cy) / ry;
                float ex = Math.min(Math.abs(x - (cx - rx * 0.4f)), Math.abs(x - (cx + rx * 0.4f)));
                float ey = Math.abs(y - (cy - ry * 0.2f));
                int colour;
                if (ex * ex + ey * ey < (w / 30f) * (w / 30f)) colour = 0xFF202020;
                else if (dx * dx + dy * dy <= 1f) colour = 0xFFE0B090;
                else colour = 0xFF000000 | shade << 16 | shade << 8 | (shade + 60);
                pixels[y * w + x] = colour;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
