// Stand-in for Google Play services Location (com.google.android.gms.location): not Google's library.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
