/*
 * Login entry screen: it starts app-wide connectivity monitoring, creates the notification
 * channel, puts WelcomeFragment in the container on a fresh start, and logs an analytics event on
 * every creation.
 */
package uk.co.dalvebex.wild;

import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import uk.co.dalvebex.wild.services.MessagingService;
import uk.co.dalvebex.wild.ui.login.WelcomeFragment;

public class LoginActivity extends AppCompatActivity {

    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Monitoring starts on the first creation of this activity; later ones find it running.
        InternetConnectivityMonitor.getInstance().startMonitoring();
        MessagingService.createNotificationChannel(getApplicationContext());

        // Runs only on a fresh start; after recreation the fragment manager restores the fragment
        // it already holds, and replacing it would throw that state away.
        if(savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container, WelcomeFragment.newInstance());
            fragmentTransaction.commitNow();
        }

        Window window = getWindow();
        // Android requires requestFeature before content is set, so setContentView has to come
        // after it.
        window.requestFeature(Window.FEATURE_ACTION_BAR);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        setContentView(R.layout.login_activity);

        analytics = FirebaseAnalytics.getInstance(this);
        // Logged on every onCreate, including recreation after a configuration change.
        analytics.logEvent("LoginActivity_Displayed", null);
    }
}
