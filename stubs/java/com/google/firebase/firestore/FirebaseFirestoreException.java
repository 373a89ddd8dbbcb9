// Stand-in for Cloud Firestore (com.google.firebase.firestore): not Google's library. The in-memory
// store never fails, so nothing raises it; listeners receive null in its place.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends com.google.firebase.FirebaseException {
    FirebaseFirestoreException(String detailMessage) {
        super(detailMessage);
    }
}
