// Stand-in for Firebase (com.google.firebase): not Google's library. The error for a client that
// made too many requests.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
