// Stand-in for Google Play services Location (com.google.android.gms.location): not Google's library.
// The answer of SettingsClient.checkLocationSettings when the settings meet every request.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
