// Stand-in for CameraX (androidx.camera:camera-core, the old alpha API): not Google's library.
// The base of the use cases; bound while its lifecycle lives.
package androidx.camera.core;

public abstract class UseCase {
    boolean bound;

    void onBind() {}
}
