// Stand-in for CameraX (androidx.camera:camera-core, the old alpha API): not Google's library.
// Holds the settings an ImageCapture is built with.
package androidx.camera.core;

import android.util.Rational;

public final class ImageCaptureConfig {
    final Rational targetAspectRatio;
    final ImageCapture.CaptureMode captureMode;
    final CameraX.LensFacing lensFacing;
    final int targetRotation;

    ImageCaptureConfig(Builder b) {
        targetAspectRatio = b.targetAspectRatio;
        captureMode = b.captureMode;
        lensFacing = b.lensFacing;
        targetRotation = b.targetRotation;
    }

    public static final class Builder {
        private Rational targetAspectRatio;
        private ImageCapture.CaptureMode captureMode = ImageCapture.CaptureMode.MIN_LATENCY;
        private CameraX.LensFacing lensFacing = CameraX.LensFacing.BACK;
        private int targetRotation;

        public Builder setTargetAspectRatio(Rational aspectRatio) { targetAspectRatio = aspectRatio; return this; }
        public Builder setCaptureMode(ImageCapture.CaptureMode captureMode) { this.captureMode = captureMode; return this; }
        public Builder setLensFacing(CameraX.LensFacing lensFacing) { this.lensFacing = lensFacing; return this; }
        public Builder setTargetRotation(int rotation) { targetRotation = rotation; return this; }
        public ImageCaptureConfig build() { return new ImageCaptureConfig(this); }
    }
}
