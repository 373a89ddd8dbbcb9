// Stand-in for CameraX (androidx.camera:camera-core, the old alpha API): not Google's library.
// No camera device here: binding marks the use cases as bound to a lifecycle (until it is
// destroyed), hands a Preview an output surface and lets an ImageCapture take generated pictures.
package androidx.camera.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class CameraX {
    public enum LensFacing { FRONT, BACK }

    private CameraX() {}

    public static void bindToLifecycle(LifecycleOwner lifecycleOwner, UseCase... useCases) {
        Lifecycle lifecycle = lifecycleOwner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to bind to a destroyed lifecycle");
        }
        for (UseCase useCase : useCases) useCase.bound = true;
        lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                for (UseCase useCase : useCases) useCase.bound = false;
            }
        });
        for (UseCase useCase : useCases) useCase.onBind();
    }
}
