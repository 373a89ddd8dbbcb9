// Stand-in for Firebase Realtime Database (com.google.firebase.database): not Google's library.
// Thrown for values the stand-in cannot store or read into the type asked for.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
