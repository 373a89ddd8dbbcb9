// Stand-in for GeoFire (com.firebase.geofire): not the real library. Follows every location under
// the GeoFire reference and reports the keys within the radius (great-circle distance) of the
// centre: entered, moved, exited, and ready once the locations present at the start are reported.
package com.firebase.geofire;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeoQuery {
    private static final double EARTH_RADIUS_KM = 6371.0;

    private final DatabaseReference ref;
    private final GeoLocation center;
    private final double radius;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<GeoQueryEventListener> listeners = new ArrayList<>();
    /** Keys inside the radius, with their last reported location. */
    private final Map<String, GeoLocation> inside = new LinkedHashMap<>();
    private ChildEventListener locations;
    private boolean ready;

    GeoQuery(DatabaseReference ref, GeoLocation center, double radius) {
        this.ref = ref;
        this.center = center;
        this.radius = radius;
    }

    public synchronized void addGeoQueryEventListener(GeoQueryEventListener listener) {
        // There is no duplicate check here, so a listener added twice is kept twice and hears
        // every event twice. GeoFire instead throws IllegalArgumentException when the same
        // listener is added again.
        listeners.add(listener);
        if (locations == null) {
            ChildEventListener started = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                    update(snapshot.getKey(), GeoFire.locationOf(snapshot));
                }

                @Override
                public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                    update(snapshot.getKey(), GeoFire.locationOf(snapshot));
                }

                @Override
                public void onChildRemoved(DataSnapshot snapshot) {
                    update(snapshot.getKey(), null);
                }

                @Override
                public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    for (GeoQueryEventListener l : current()) l.onGeoQueryError(error);
                }
            };
            locations = started;
            // Listens to every child under the reference and filters by distance in update,
            // whereas GeoFire listens only to the geohash ranges that cover the query circle.
            ref.addChildEventListener(started);
            // Posted after the initial child events, so it runs once they have been reported.
            main.post(() -> {
                synchronized (this) {
                    if (locations != started) return;
                    ready = true;
                }
                for (GeoQueryEventListener l : current()) l.onGeoQueryReady();
            });
        } else {
            // A listener added later hears the keys already inside, then ready.
            main.post(() -> {
                Map<String, GeoLocation> now;
                boolean isReady;
                synchronized (this) {
                    if (!listeners.contains(listener)) return;
                    now = new LinkedHashMap<>(inside);
                    isReady = ready;
                }
                for (Map.Entry<String, GeoLocation> e : now.entrySet()) listener.onKeyEntered(e.getKey(), e.getValue());
                if (isReady) listener.onGeoQueryReady();
            });
        }
    }

    public synchronized void removeAllListeners() {
        listeners.clear();
        if (locations != null) ref.removeEventListener(locations);
        locations = null;
        inside.clear();
        ready = false;
    }

    private synchronized List<GeoQueryEventListener> current() {
        return new ArrayList<>(listeners);
    }

    private void update(String key, GeoLocation location) {
        boolean in = location != null && distanceKm(center, location) <= radius;
        GeoLocation was;
        synchronized (this) {
            was = inside.get(key);
            if (in) inside.put(key, location);
            else inside.remove(key);
        }
        for (GeoQueryEventListener l : current()) {
            if (in && was == null) l.onKeyEntered(key, location);
            else if (in && (was.latitude != location.latitude || was.longitude != location.longitude)) l.onKeyMoved(key, location);
            else if (!in && was != null) l.onKeyExited(key);
        }
    }

    /** Great-circle distance by the haversine formula. */
    static double distanceKm(GeoLocation a, GeoLocation b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }
}
