// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): not Google's library. A
// plain Android Service; nothing arrives from a server, so a test hands a RemoteMessage (built
// with RemoteMessage.Builder) to onMessageReceived of a service it creates.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
