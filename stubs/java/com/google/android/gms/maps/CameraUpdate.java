// Stand-in for the Google Maps Android API (com.google.android.gms.maps): not Google's library.
// A move of the camera: turns one camera position into the next.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition from);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
