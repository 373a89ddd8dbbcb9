// Stand-in for Firebase (com.google.firebase): not Google's library. Base of the errors that the
// Firebase stand-ins report.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }

    public FirebaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
