// Stand-in for CameraX (androidx.camera:camera-core, the old alpha API): not Google's library.
// Holds the settings a Preview is built with.
package androidx.camera.core;

import android.util.Rational;
import android.util.Size;

public final class PreviewConfig {
    final Rational targetAspectRatio;
    final Size targetResolution;
    final CameraX.LensFacing lensFacing;
    final int targetRotation;

    PreviewConfig(Builder b) {
        targetAspectRatio = b.targetAspectRatio;
        targetResolution = b.targetResolution;
        lensFacing = b.lensFacing;
        targetRotation = b.targetRotation;
    }

    public static final class Builder {
        private Rational targetAspectRatio;
        private Size targetResolution;
        private CameraX.LensFacing lensFacing = CameraX.LensFacing.BACK;
        private int targetRotation;

        public Builder setTargetAspectRatio(Rational aspectRatio) { targetAspectRatio = aspectRatio; return this; }
        public Builder setTargetResolution(Size resolution) { targetResolution = resolution; return this; }
        public Builder setLensFacing(CameraX.LensFacing lensFacing) { this.lensFacing = lensFacing; return this; }
        public Builder setTargetRotation(int rotation) { targetRotation = rotation; return this; }
        public PreviewConfig build() { return new PreviewConfig(this); }
    }
}
