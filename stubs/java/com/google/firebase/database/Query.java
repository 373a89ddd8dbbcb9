// Stand-in for Firebase Realtime Database (com.google.firebase.database): not Google's library.
// Listening at one location of the stand-in's in-memory tree.
package com.google.firebase.database;

public class Query {
    final FirebaseDatabase database;
    final String path;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /** Reports the value now, then again after every change at or under this location. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(path, listener, null, true);
    }

    /** Reports each present child as added, then children added, changed and removed. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(path, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unlisten(path, listener);
    }
}
