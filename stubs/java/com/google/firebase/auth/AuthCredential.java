// Stand-in for Firebase Auth (com.google.firebase.auth): not Google's library.
package com.google.firebase.auth;

public abstract class AuthCredential {
    AuthCredential() {}
}
