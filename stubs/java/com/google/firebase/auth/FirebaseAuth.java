// Stand-in for Firebase Auth (com.google.firebase.auth): not Google's library. Phone sign-in kept
// in memory per running Application (a test's new Application starts signed out); no SMS is
// sent. Results and auth-state callbacks arrive on the main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final FirebaseApp app;
    final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    /** Verification id -> {phone number, code sent}. */
    private final Map<String, String[]> verifications = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private String lastCode;
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseAuth(app);
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    /** Succeeds when the credential's code is the one sent for its verification id; otherwise
     *  fails with FirebaseAuthInvalidCredentialsException. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> result = new TaskCompletionSource<>();
        main.post(() -> {
            PhoneAuthCredential phone = (PhoneAuthCredential) credential;
            String[] sent;
            synchronized (this) {
                sent = verifications.get(phone.verificationId);
            }
            if (sent == null) {
                result.setException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID",
                        "The verification ID used to create the phone auth credential is invalid."));
            } else if (!sent[1].equals(phone.code)) {
                result.setException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                        "The sms verification code used to create the phone auth credential is invalid."));
            } else {
                FirebaseUser user = new FirebaseUser(uidFor(sent[0]));
                setUser(user);
                result.setResult(() -> user);
            }
        });
        return result.getTask();
    }

    public Task<Void> updateCurrentUser(FirebaseUser user) {
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        setUser(user);
        main.post(() -> result.setResult(null));
        return result.getTask();
    }

    public void signOut() {
        setUser(null);
    }

    /** The listener hears the current state now, then every sign-in and sign-out. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        main.post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    // ---- the stand-in's own machinery ----

    private void setUser(FirebaseUser user) {
        synchronized (this) {
            if (Objects.equals(getUid(), user == null ? null : user.getUid())) return;
            currentUser = user;
        }
        for (AuthStateListener listener : listeners) main.post(() -> listener.onAuthStateChanged(this));
    }

    /** Starts a verification: its id, for a new code "sent" to the number. */
    synchronized String newVerification(String phoneNumber) {
        String id = UUID.randomUUID().toString();
        lastCode = String.format("%06d", random.nextInt(1000000));
        verifications.put(id, new String[] {phoneNumber, lastCode});
        return id;
    }

    synchronized String lastCode() {
        return lastCode;
    }

    /** 28 characters derived from the phone number, so a number always gets the same user id. */
    private static String uidFor(String phoneNumber) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(phoneNumber.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP).substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
