// Stand-in for the Google Maps Android API (com.google.android.gms.maps): not Google's library.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    private Boolean liteMode;
    private Boolean mapToolbarEnabled;

    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }

    public Boolean getLiteMode() {
        return liteMode;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
        return this;
    }

    public Boolean getMapToolbarEnabled() {
        return mapToolbarEnabled;
    }
}
