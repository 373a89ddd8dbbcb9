/*
 * Asks the user for their own gender, then for the gender they are seeking, using the same screen
 * twice. The "MODE" extra chooses the step: in me mode a choice saves the user's gender and
 * reopens this activity in seeking mode; in seeking mode it saves the preference, and for male or
 * female also deletes the user's entry under userLocations, before starting MainActivity as a
 * fresh task. Each choice is also recorded as a Firebase Analytics user property or event.
 */
package uk.co.dalvebex.wild.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;

import uk.co.dalvebex.wild.R;
import uk.co.dalvebex.wild.UserProperties;
import uk.co.dalvebex.wild.firebase.Gender;
import uk.co.dalvebex.wild.firebase.GenderPreference;
import uk.co.dalvebex.wild.ui.main.MainActivity;

public class GenderPreferenceActivity extends AppCompatActivity {

    FirebaseAnalytics analytics;
    /**
     * Default only; onCreate always overwrites it from the intent extra before any button can be
     * pressed.
     */
    private GenderMode mode = GenderMode.me;

    /**
     * Acts only in seeking mode, because the button is hidden in me mode. It saves "both" and goes
     * straight to main without calling clearUserLocation.
     */
    private void selectBoth(View v) {
        switch (mode) {
            case seeking: {
                UserProperties.INSTANCE.saveGenderSeeking(GenderPreference.both);
                goToMain(v);

                break;
            }
        }
    }

    private void selectMale(View v) {
        switch (mode) {
            case me: {
                UserProperties.INSTANCE.saveGender(Gender.male);
                analytics.setUserProperty("gender", "male");
                goToSeekingSetup(v);
                break;
            }
            case seeking: {
                UserProperties.INSTANCE.saveGenderSeeking(GenderPreference.male);
                analytics.setUserProperty("gender_seeking", "male");
                clearUserLocation();
                goToMain(v);

                break;
            }
        }
    }

    private void selectFemale(View v) {
        switch (mode) {
            case me: {
                UserProperties.INSTANCE.saveGender(Gender.female);
                analytics.setUserProperty("gender", "female");
                // Only the female choice in me mode also logs a selected_female event.
                analytics.logEvent("selected_female", null);
                goToSeekingSetup(v);
                break;
            }
            case seeking: {
                UserProperties.INSTANCE.saveGenderSeeking(GenderPreference.female);
                analytics.setUserProperty("gender_seeking", "female");
                clearUserLocation();
                goToMain(v);

                break;
            }
        }
    }

    /**
     * Deletes the node userLocations/<user id> in the default Firebase Realtime Database; the
     * returned task is not awaited, so MainActivity may start before the delete completes.
     */
    private void clearUserLocation() {
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        db.getReference().child("userLocations").child(UserProperties.INSTANCE.GetUserID()).removeValue();

    }

    private void goToMain(View v) {
        analytics.logEvent("GenderActivity_SeekingSet", null);
        Intent intent = new Intent(v.getContext(), MainActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity in the current task, both gender screens
        // included, so Back from MainActivity does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void goToSeekingSetup(View v) {
        analytics.logEvent("GenderActivity_GenderSet", null);
        Intent intent = new Intent(v.getContext(), GenderPreferenceActivity.class);
        // This screen is not finished, so Back from the seeking step returns to the me step.
        intent.putExtra("MODE", "seeking");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gender_preference);


        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        String modeExtra = getIntent().getStringExtra("MODE");
        // Requires the MODE extra, since equals is called on it; any value other than "me",
        // "seeking" included, selects seeking mode.
        if(modeExtra.equals("me"))mode = GenderMode.me;else mode = GenderMode.seeking;

        Button btnMale = findViewById(R.id.btnMan);
        Button btnFemale = findViewById(R.id.btnWoman);
        btnMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMale(v);
            }
        });
        btnFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFemale(v);
            }
        });

        Button btnBothOther = findViewById(R.id.btnBothOther);
        TextView tvTitle = findViewById(R.id.tvGenderPrefTitle);
        // Only seeking mode shows and wires the both button, which is why selectBoth has no me
        // branch.
        if(mode == GenderMode.me) {
            btnBothOther.setText(getString(R.string.GenderOther));
            btnBothOther.setVisibility(View.GONE); //Hide this option for my own gender
            tvTitle.setText(getString(R.string.ImA));
        }
        else {
            tvTitle.setText(getString(R.string.SeekingA));
            btnBothOther.setText(getString(R.string.GenderBoth));
            btnBothOther.setVisibility(View.VISIBLE);
            btnBothOther.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectBoth(v);
                }
            });
        }

        // analytics is assigned only here, after the click listeners are set; they use it only
        // once a click arrives, by which point onCreate has returned.
        analytics = FirebaseAnalytics.getInstance(this);

        analytics.logEvent("GenderActivity_Displayed", null);

    }
    private enum GenderMode {me, seeking}
}
