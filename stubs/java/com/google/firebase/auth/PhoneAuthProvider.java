// Stand-in for Firebase Auth (com.google.firebase.auth): not Google's library. No SMS is sent: the
// code for each verification is kept, and a test reads it with lastSmsCode().
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    private final FirebaseAuth auth;

    private PhoneAuthProvider(FirebaseAuth auth) {
        this.auth = auth;
    }

    public static PhoneAuthProvider getInstance() {
        return new PhoneAuthProvider(FirebaseAuth.getInstance());
    }

    /** An E.164 number ("+" and 7 to 15 digits) gets onCodeSent; any other fails with
     *  FirebaseAuthInvalidCredentialsException. Nothing is retrieved automatically, so the
     *  timeout never runs out. Callbacks run through executor, from the main looper. */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Executor executor,
                                  OnVerificationStateChangedCallbacks callbacks) {
        auth.main.post(() -> {
            if (phoneNumber == null || !phoneNumber.matches("\\+[1-9][0-9]{6,14}")) {
                executor.execute(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                        "ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect.")));
                return;
            }
            String verificationId = auth.newVerification(phoneNumber);
            executor.execute(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** Test hook of the stand-in (no such method in Firebase): the code "sent by SMS" for the
     *  latest verifyPhoneNumber in this app, or null when none was sent. */
    public static String lastSmsCode() {
        return FirebaseAuth.getInstance().lastCode();
    }
}
