// Stand-in for Firebase Auth (com.google.firebase.auth): not Google's library. A user signed in
// by phone; the id follows from the number.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
