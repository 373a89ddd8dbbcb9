/*
 * Broadcast receiver that, on each connectivity broadcast, reads the active network and tells its
 * listener whether the device is connected over mobile data or wifi.
 */
package uk.co.dalvebex.wild;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Set through setListener; while it is null, broadcasts are ignored.
     */
    private ConnectivityListener listener;

    public interface ConnectivityListener {
        void onConnected();
        void onDisconnected();
    }

    public void setListener(ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (listener == null) return;

        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null when there is no active network, which leads to onDisconnected, as does any other
        // network type such as ethernet. Only the network's type is checked, not whether it is
        // connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // only mobile data and wifi count as connected
        if (activeNetwork != null &&
                (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE ||
                        activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)) {

            listener.onConnected();
        }
        else listener.onDisconnected();
    }
}
