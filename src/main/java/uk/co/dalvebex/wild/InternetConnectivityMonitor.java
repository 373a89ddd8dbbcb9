/*
 * Watches Firebase Realtime Database's .info/connected location, which reports whether this client
 * is connected to the database server, and shows or closes NoInternetActivity to match.
 * getInstance creates one shared instance on first use. startMonitoring attaches a single listener
 * for the rest of the process. Each reported change either finishes the activity through its
 * static instance field or starts a new one from the application context.
 */
package uk.co.dalvebex.wild;

import android.content.Intent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class InternetConnectivityMonitor {

    public static String TAG = "InternetConnectivityMon";

    private static InternetConnectivityMonitor instance;

    private boolean monitoring;

    private void finishNoInternetActivity() {
        if (NoInternetActivity.instance != null)
            NoInternetActivity.instance.finish();
    }

    private void launchNoInternetActivity() {
        // FLAG_ACTIVITY_NEW_TASK is required because this activity is started from the application
        // context, not from an activity.
        Intent intent = new Intent(MyApp.Companion.getContext(), NoInternetActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApp.Companion.getContext().startActivity(intent);
    }

    /**
     * The constructor stores itself in instance, and getInstance relies on that store rather than
     * on the result of new.
     */
    private InternetConnectivityMonitor() {
        instance = this;
    }

    public static InternetConnectivityMonitor getInstance() {
        if (instance == null)
            new InternetConnectivityMonitor();
        return instance;
    }

    public void startMonitoring() {
        // One listener is enough; a second would open the no-internet screen twice.
        if (monitoring)
            return;
        monitoring = true;
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // true finishes a NoInternetActivity that is showing; false starts
                // NoInternetActivity.
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    finishNoInternetActivity();
                } else {
                    launchNoInternetActivity();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }
}
