/*
 * Full-screen screen shown while the app has no connection, which closes itself once a connection
 * is back. It closes in three ways: InternetConnectivityMonitor finishes it through the static
 * instance, its NetworkChangeReceiver calls onConnected, or the button finishes it once
 * isNetworkConnected passes. A receiver is registered in onCreate or onResume when none is held,
 * and is unregistered and dropped in onPause. The rest manages the on-screen controls and system
 * bars: taps toggle them, and a Handler posts delayed runnables that hide or show them.
 */
package uk.co.dalvebex.wild;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class NoInternetActivity extends AppCompatActivity implements NetworkChangeReceiver.ConnectivityListener {

    private NetworkChangeReceiver networkReceiver;

    /**
     * Records whether the controls were last shown or hidden; toggleControls chooses its action
     * from this flag.
     */
    private boolean controlsVisible;

    /**
     * Set on every onCreate so InternetConnectivityMonitor can finish this activity without
     * holding a reference of its own; cleared when this activity is destroyed.
     */
    public static NoInternetActivity instance;

    /**
     * Unlike NetworkChangeReceiver, this accepts any network type but requires the network to be
     * connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnected() {
        finish();
    }

    private View contentView;

    private View controlsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_no_internet);

        // The controls start visible; onPostCreate schedules them to hide 100 ms later.
        controlsVisible = true;
        controlsView = findViewById(R.id.fullscreen_content_controls);
        contentView = findViewById(R.id.fullscreen_content);

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleControls();
            }
        });

        // Touching the button pushes the auto-hide back to 3000 ms after the touch. The listener
        // returns false, so the click listener below still fires.
        findViewById(R.id.dummy_button).setOnTouchListener(touchListener);

        findViewById(R.id.dummy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check network is connected
                if (isNetworkConnected())
                    finish();
                else
                    ToastUtils.showShortToast(v.getContext(), getString(R.string.no_internet));
            }
        });

        // A new instance never holds a receiver, so this always registers one; the onResume that
        // follows finds it set and does not register a second.
        if (networkReceiver == null) {
            networkReceiver = new NetworkChangeReceiver();
            networkReceiver.setListener(this);
            IntentFilter networkChangeFilter = new IntentFilter();
            networkChangeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, networkChangeFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (networkReceiver != null) {
            try {
                // Errors such as the IllegalArgumentException Android throws for a receiver that
                // is not registered are only logged.
                unregisterReceiver(networkReceiver);
            } catch (Exception ex) {
                Log.e("NoInternetActivity", ex.getMessage());
            }

            // Cleared so that the next onResume builds and registers a new receiver.
            networkReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only while it still points here, so destroying an older instance does not wipe a
        // newer one that its own onCreate has stored.
        if (instance == this)
            instance = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        delayHideControls(100);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skipped on the first resume after onCreate, since that receiver is still held; later
        // resumes re-register the one dropped in onPause.
        if (networkReceiver == null) {
            networkReceiver = new NetworkChangeReceiver();
            networkReceiver.setListener(this);
            IntentFilter networkChangeFilter = new IntentFilter();
            networkChangeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, networkChangeFilter);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so the runnables it posts run
     * there and may touch views.
     */
    private final Handler handler = new Handler();
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides the status and navigation bars; with IMMERSIVE_STICKY, a swipe shows them
            // briefly before they hide again.
            contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };
    private final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.show();

            controlsView.setVisibility(View.VISIBLE);
        }
    };
    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            delayHideControls(3000);
            return false;
        }
    };

    private void toggleControls() {
        if (controlsVisible) {
            hideControls();
        }
        else {
            showControls();
        }
    }

    /**
     * Hides the action bar and controls at once, cancels any pending show, and hides the system
     * bars 300 ms later.
     */
    private void hideControls() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        controlsView.setVisibility(View.GONE);
        controlsVisible = false;

        handler.removeCallbacks(showControlsRunnable);
        handler.postDelayed(hideSystemUiRunnable, 300);
    }

    /**
     * Lays the content out behind the system bars at once, cancels any pending system-bar hide,
     * and shows the action bar and controls 300 ms later. controlsVisible becomes true right away,
     * before the controls appear.
     */
    private void showControls() {
        contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        controlsVisible = true;

        handler.removeCallbacks(hideSystemUiRunnable);
        handler.postDelayed(showControlsRunnable, 300);
    }

    /**
     * Cancels any earlier scheduled hide, so only the latest delay counts: touches at 2 s and 4 s
     * hide the controls at 7 s, not at 5 s.
     */
    private void delayHideControls(int delayMillis) {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delayMillis);
    }
}
