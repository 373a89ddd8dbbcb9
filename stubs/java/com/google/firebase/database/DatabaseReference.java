// Stand-in for Firebase Realtime Database (com.google.firebase.database): not Google's library.
// A location in the stand-in's in-memory tree; writes return Tasks that complete on the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, Values.join(path, pathString));
    }

    /** A child under a new unique key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        return child(database.pushId());
    }

    /** The last part of the path; null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Replaces the value here; null removes it. */
    public Task<Void> setValue(Object value) {
        return database.write(path, Values.toTree(value));
    }

    public Task<Void> removeValue() {
        return database.write(path, null);
    }
}
