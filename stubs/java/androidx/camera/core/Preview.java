// Stand-in for CameraX (androidx.camera:camera-core, the old alpha API): not Google's library.
// Without a camera no frames come; binding still hands the listener an output surface of the
// size asked for (or 640x480), as a real camera does when it opens.
package androidx.camera.core;

import android.graphics.SurfaceTexture;
import android.util.Size;

public class Preview extends UseCase {
    private final PreviewConfig config;
    private OnPreviewOutputUpdateListener listener;
    private PreviewOutput output;

    public Preview(PreviewConfig config) {
        this.config = config;
    }

    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
        this.listener = listener;
        if (bound) deliver();
    }

    @Override
    void onBind() {
        deliver();
    }

    private void deliver() {
        if (listener == null) return;
        if (output == null) {
            Size size = config.targetResolution != null ? config.targetResolution : new Size(640, 480);
            SurfaceTexture texture = new SurfaceTexture(false);
            texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            output = new PreviewOutput(texture, size, 0);
        }
        listener.onUpdated(output);
    }

    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public static final class PreviewOutput {
        private final SurfaceTexture surfaceTexture;
        private final Size textureSize;
        private final int rotationDegrees;

        PreviewOutput(SurfaceTexture surfaceTexture, Size textureSize, int rotationDegrees) {
            this.surfaceTexture = surfaceTexture;
            this.textureSize = textureSize;
            this.rotationDegrees = rotationDegrees;
        }

        public SurfaceTexture getSurfaceTexture() { return surfaceTexture; }
        public Size getTextureSize() { return textureSize; }
        public int getRotationDegrees() { return rotationDegrees; }
    }
}
