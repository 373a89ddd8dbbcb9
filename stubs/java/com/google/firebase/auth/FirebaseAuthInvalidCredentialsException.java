// Stand-in for Firebase Auth (com.google.firebase.auth): not Google's library. A wrong code, an
// unknown verification id or a malformed phone number.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    /** code names the kind of failure (e.g. ERROR_INVALID_VERIFICATION_CODE); no caller reads it. */
    public FirebaseAuthInvalidCredentialsException(String code, String detailMessage) {
        super(detailMessage);
    }
}
