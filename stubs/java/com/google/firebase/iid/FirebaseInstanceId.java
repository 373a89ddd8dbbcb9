// Stand-in for Firebase Instance ID (com.google.firebase.iid): not Google's library. The running
// Application gets one random id and push token, made here; no server is asked.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final FirebaseApp app;
    private final String id;
    private final String token;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
        this.id = random(11);
        this.token = id + ":" + random(140);
    }

    private static String random(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        SecureRandom random = new SecureRandom();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(chars.charAt(random.nextInt(chars.length())));
        return s.toString();
    }

    public static synchronized FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseInstanceId(app);
        return instance;
    }

    public String getId() {
        return id;
    }

    /**
     * Never null here, while the library's getToken can return null until a token has been
     * generated.
     */
    public String getToken() {
        return token;
    }

    /**
     * The Task is already complete when returned, not later as in the library.
     */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
