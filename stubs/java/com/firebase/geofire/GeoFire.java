// Stand-in for GeoFire (com.firebase.geofire): not the real library. Keeps each key's location
// under ref/<key> in the (stand-in) Realtime Database: "g" its geohash, "l" [latitude, longitude].
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeoFire {
    public interface CompletionListener {
        void onComplete(String key, DatabaseError error);
    }

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    private final DatabaseReference ref;

    public GeoFire(DatabaseReference ref) {
        this.ref = ref;
    }

    /** Stores the location; listener hears the outcome on the main looper. */
    public void setLocation(String key, GeoLocation location, CompletionListener listener) {
        Map<String, Object> value = new HashMap<>();
        value.put("g", geohash(location.latitude, location.longitude, 10));
        value.put("l", Arrays.asList(location.latitude, location.longitude));
        ref.child(key).setValue(value).addOnCompleteListener(task ->
                listener.onComplete(key, task.isSuccessful() ? null : DatabaseError.fromException(task.getException())));
    }

    /** The keys under ref within radius kilometres of center, kept up to date. */
    public GeoQuery queryAtLocation(GeoLocation center, double radius) {
        return new GeoQuery(ref, center, radius);
    }

    /** The stored "l" pair of a key, or null when it is absent or not two numbers. */
    static GeoLocation locationOf(DataSnapshot snapshot) {
        Object l = snapshot.child("l").getValue();
        if (!(l instanceof List) || ((List<?>) l).size() != 2) return null;
        Object lat = ((List<?>) l).get(0), lng = ((List<?>) l).get(1);
        if (!(lat instanceof Number) || !(lng instanceof Number)) return null;
        return new GeoLocation(((Number) lat).doubleValue(), ((Number) lng).doubleValue());
    }

    /** Geohash: longitude and latitude ranges halved in turn, one bit each, 5 bits a character. */
    static String geohash(double latitude, double longitude, int length) {
        double[] lat = {-90, 90}, lng = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int bits = 0, value = 0;
        while (hash.length() < length) {
            double[] range = even ? lng : lat;
            double coordinate = even ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            value <<= 1;
            if (coordinate >= mid) {
                value |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bits == 5) {
                hash.append(BASE32.charAt(value));
                bits = 0;
                value = 0;
            }
        }
        return hash.toString();
    }
}
