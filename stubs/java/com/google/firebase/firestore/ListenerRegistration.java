// Stand-in for Cloud Firestore (com.google.firebase.firestore): not Google's library.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
