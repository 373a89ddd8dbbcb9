package uk.co.dalvebex.wild.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.CopyOnWriteArrayList;

import uk.co.dalvebex.wild.Messaging.MessageDetails;
import uk.co.dalvebex.wild.MyApp;
import uk.co.dalvebex.wild.R;
import uk.co.dalvebex.wild.ui.login.MainViewModel;

/**
 * Receives push messages, marks stored config stale when asked, and passes every message to all
 * registered listeners.
 */
public class MessagingService extends FirebaseMessagingService {

    public static interface MessageListener {
        void onMessage(MessageDetails messageDetails);
    }

    /**
     * Static, so the list is shared by every service instance and outlives each one. Screens
     * register on the main thread while messages are delivered on another, hence copy-on-write.
     */
    private static CopyOnWriteArrayList<MessageListener> listeners = new CopyOnWriteArrayList<MessageListener>();

    /**
     * Registers the "CougarChat" channel. Below API 26 it does nothing. Creating a channel id that
     * already exists does not duplicate it.
     */
    public static void createNotificationChannel(Context context) {

        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("CougarChat", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * The contains check keeps repeated registrations from delivering one message twice to the
     * same listener.
     */
    public static void addListener(MessageListener listener) {

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }

    public MessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = "From: " + remoteMessage.getFrom();

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String body = "Notification Message Body: " + remoteMessage.getNotification().getBody();
        }

        if (remoteMessage.getData().containsKey("CONFIG_STATE")) {
            // Mark the stored config as stale so it gets fetched again
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApp.Companion.getAppContext());
            sharedPref.edit().putBoolean("CONFIG_STALE", true).apply();
        }

        // Listeners run on the thread that delivers the message, not the main thread. A listener
        // added meanwhile hears the next message, not this one.
        for (MessageListener listener : listeners) {
            // Each listener gets its own MessageDetails built from the same message.
            listener.onMessage(new MessageDetails(remoteMessage));
        }

    }

    // Stores the refreshed token, only when a user is signed in
    @Override
    public void onNewToken(String token) {

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser == null) {
            return;
        }

        String refreshed = "Refreshed token: " + token;

        // Any failure here is swallowed, so a token refresh never ends the service.
        try {
            MainViewModel.Companion.CurrentInstance().getChat().storeChatToken(token);
        }
        catch (Exception e) {
            String error = "Couldn't store chat token, but isnt really a problem as we dont use it: " + e.getMessage();
        }
    }

}
