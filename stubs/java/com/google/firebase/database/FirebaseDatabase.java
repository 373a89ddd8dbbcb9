// Stand-in for Firebase Realtime Database (com.google.firebase.database): not Google's library.
// One tree of values in memory per running Application (a test's new Application starts empty),
// shared by every getInstance(). Listeners and write results are delivered on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    private final FirebaseApp app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listen> listens = new ArrayList<>();
    private final Random random = new Random();
    private final int[] pushRandom = new int[12];
    private long lastPushTime;
    /** The tree: nested key-sorted maps of String, Long, Double and Boolean; null when empty.
     *  A write builds new maps along its path, so a snapshot's node never changes. */
    private Object root;
    /** Read-only ".info" branch: connected until goOffline, again after goOnline. */
    private Object info;

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
        TreeMap<String, Object> connected = new TreeMap<>(Values.KEYS);
        // Starts true and .info holds nothing else, whereas in Firebase .info/connected reads
        // false until the client has reached the server, and .info also carries serverTimeOffset.
        connected.put("connected", Boolean.TRUE);
        info = Collections.singletonMap(".info", connected);
    }

    /**
     * Only the default database of the current app; Firebase also has getInstance(FirebaseApp) and
     * getInstance(String url).
     */
    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseDatabase(app);
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Values.join("", path));
    }

    public void goOffline() {
        connect(false);
    }

    public void goOnline() {
        connect(true);
    }

    // ---- the stand-in's own machinery ----

    private synchronized void connect(boolean connected) {
        TreeMap<String, Object> node = new TreeMap<>(Values.KEYS);
        node.put("connected", connected);
        info = Collections.singletonMap(".info", node);
        changed(".info/connected");
    }

    private static final class Listen {
        final String path;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean once;
        Object last;
        boolean active = true;

        Listen(String path, ValueEventListener value, ChildEventListener child, boolean once) {
            this.path = path;
            this.value = value;
            this.child = child;
            this.once = once;
        }
    }

    synchronized Object read(String path) {
        return Values.at(path.equals(".info") || path.startsWith(".info/") ? info : root, path);
    }

    /** Writes an already converted value (null removes) and tells the listeners concerned. */
    Task<Void> write(String path, Object tree) {
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        synchronized (this) {
            root = Values.replace(root, Values.segments(path), 0, tree);
            changed(path);
            // Completes even after goOffline, whereas Firebase leaves a write's Task pending until
            // the server has acknowledged the write.
            main.post(() -> result.setResult(null));
        }
        return result.getTask();
    }

    /** Tells the listeners at, above or under path whose value has changed. */
    private synchronized void changed(String path) {
        for (Listen listen : new ArrayList<>(listens)) {
            if (listen.once || !(Values.within(listen.path, path) || Values.within(path, listen.path))) continue;
            Object now = read(listen.path);
            if (Objects.equals(listen.last, now)) continue;
            Object before = listen.last;
            listen.last = now;
            if (listen.value != null) {
                post(listen, () -> listen.value.onDataChange(new DataSnapshot(new DatabaseReference(this, listen.path), now)));
            } else {
                childEvents(listen, before, now);
            }
        }
    }

    synchronized void listen(String path, ValueEventListener value, ChildEventListener child, boolean once) {
        Listen listen = new Listen(path, value, child, once);
        listen.last = read(path);
        listens.add(listen);
        if (child != null) {
            childEvents(listen, null, listen.last);
        } else {
            Object now = listen.last;
            post(listen, () -> value.onDataChange(new DataSnapshot(new DatabaseReference(this, path), now)));
        }
    }

    synchronized void unlisten(String path, Object listener) {
        for (Listen listen : new ArrayList<>(listens)) {
            if (listen.path.equals(path) && (listen.value == listener || listen.child == listener)) {
                listen.active = false;
                listens.remove(listen);
            }
        }
    }

    /**
     * Never raises onChildMoved, which Firebase sends when a child's place in the query's ordering
     * changes.
     */
    private void childEvents(Listen listen, Object before, Object now) {
        Map<String, Object> old = before instanceof Map ? Values.map(before) : Collections.emptyMap();
        Map<String, Object> cur = now instanceof Map ? Values.map(now) : Collections.emptyMap();
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (cur.containsKey(e.getKey())) continue;
            DataSnapshot gone = snapshot(listen.path, e.getKey(), e.getValue());
            post(listen, () -> listen.child.onChildRemoved(gone));
        }
        String previous = null;
        for (Map.Entry<String, Object> e : cur.entrySet()) {
            DataSnapshot snap = snapshot(listen.path, e.getKey(), e.getValue());
            String prev = previous;
            if (!old.containsKey(e.getKey())) {
                post(listen, () -> listen.child.onChildAdded(snap, prev));
            } else if (!Objects.equals(old.get(e.getKey()), e.getValue())) {
                post(listen, () -> listen.child.onChildChanged(snap, prev));
            }
            previous = e.getKey();
        }
    }

    private DataSnapshot snapshot(String path, String key, Object node) {
        return new DataSnapshot(new DatabaseReference(this, Values.join(path, key)), node);
    }

    private void post(Listen listen, Runnable event) {
        main.post(() -> {
            synchronized (this) {
                if (!listen.active) return;
                if (listen.once) {
                    listen.active = false;
                    listens.remove(listen);
                }
            }
            event.run();
        });
    }

    /** A new child key: 8 characters of milliseconds then 12 random ones, in character order, so
     *  later keys sort after earlier ones (within one millisecond the random part counts up). */
    synchronized String pushId() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now == lastPushTime) {
            int i = pushRandom.length - 1;
            while (i >= 0 && pushRandom[i] == 63) pushRandom[i--] = 0;
            if (i >= 0) pushRandom[i]++;
        } else {
            for (int i = 0; i < pushRandom.length; i++) pushRandom[i] = random.nextInt(64);
        }
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) id[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(pushRandom[i]);
        return new String(id);
    }
}
