// Stand-in for Google Play services Location (com.google.android.gms.location): not Google's library.
// Takes its fixes from Android's own LocationManager, from every provider it has but the passive
// one (a test sets a fix with Robolectric's ShadowLocationManager.simulateLocation).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    // Kept by callback for every client, as Play services keeps them: a callback requested through
    // one client is removed through another.
    private static final Map<LocationCallback, Listener> listeners = new HashMap<>();
    private final LocationManager manager;

    public FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>(manager.getAllProviders());
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    /** The newest fix any provider has, or null when there is none. */
    public Task<Location> getLastLocation() {
        Location last = null;
        for (String provider : providers()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
        }
        return Tasks.forResult(last);
    }

    /**
     * Delivers each fix as it arrives to the callback on the looper given (the calling thread's
     * when null), until numUpdates fixes have come or removeLocationUpdates is called. A second
     * request for the same callback replaces the first.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        Listener listener = new Listener(callback, request.getNumUpdates());
        synchronized (listeners) {
            listeners.put(callback, listener);
        }
        for (String provider : providers()) {
            manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, listener, looper);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Listener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) listener.stop();
        return Tasks.forResult(null);
    }

    private class Listener implements android.location.LocationListener {
        private final LocationCallback callback;
        private int left;

        Listener(LocationCallback callback, int numUpdates) {
            this.callback = callback;
            left = numUpdates;
        }

        /** Removed from the LocationManager it was requested from. */
        void stop() {
            manager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            synchronized (listeners) {
                if (listeners.get(callback) != this || left <= 0) return;
                if (--left == 0) removeLocationUpdates(callback);
            }
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }
    }
}
