package uk.co.dalvebex.wild.firebase;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.joda.time.DateTime;

import uk.co.dalvebex.wild.Messaging.preferences.PreferenceStore;
import uk.co.dalvebex.wild.UserProperties;
import uk.co.dalvebex.wild.ui.login.MainViewModel;

/**
 * Domain session mirrored to Firebase through RawSession. Start time there is in seconds and
 * duration in milliseconds; here duration is in minutes.
 */
public class Session extends BaseEntity {

    String sessionId;
    private ImageSource imgSource = ImageSource.Unknown;

    DateTime startTime;
    SessionStatus status;
    Boolean imageUploaded;
    public int duration;

    private boolean created = false; // used only to ensure previous session count is updated only once

    public boolean getImageUploaded() {
        return imageUploaded;
    }

    /**
     * Creates a domain datatype session from a Firebase database snapshot.
     *
     * @param dataSnapshot to process
     */
    public void fromSnapshot(DataSnapshot dataSnapshot) {
        // The raw duration is a string of milliseconds. For example, "5400000" becomes 90 minutes,
        // with fractional minutes truncated.
        RawSession rawSession = dataSnapshot.getValue(RawSession.class);
        // Seconds to milliseconds. For example, 1000 s becomes 1,000,000 ms.
        startTime = new DateTime(rawSession.startTime * 1000);
        status = rawSession.status;
        sessionId = dataSnapshot.getKey();
        imageUploaded = rawSession.imageUploaded;
        // Note: this is duration in minutes
        duration = (int)((Integer.parseInt(rawSession.duration)/60/1000f));
    }

    public void save(@Nullable DatabaseReference sessionsRef){
        // create session reference
        if (sessionsRef == null && getSessionId() != null) {
            // Without a given reference, the write goes to sessions/<sessionId>.
            sessionsRef = FirebaseDatabase.getInstance().getReference().child("sessions").child(getSessionId());
        }

        // The id is taken from the reference as soon as save is called, before the writes
        // complete, so activeSessionID gets it on the first save too.
        this.sessionId = sessionsRef.getKey();

        // save session ID reference on user object
        FirebaseDatabase.getInstance().getReference().child("users").child(FirebaseAuth.getInstance().getUid()).child("activeSessionID").setValue(getSessionId());

        // save session
        RawSession rawSession = new RawSession();
        // Milliseconds are truncated to whole seconds. Duration goes back out as a string, so 90
        // minutes is written as "5400000".
        rawSession.startTime = (startTime.getMillis()/1000);
        rawSession.status = status;
        rawSession.imageUploaded = imageUploaded;
        rawSession.userID = UserProperties.INSTANCE.GetUserID();
        rawSession.duration = String.valueOf(duration*60*1000);
        rawSession.imgSource = imgSource;
        sessionsRef
                .setValue(rawSession)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Options are disabled after every completion, whether it succeeded or failed.
                MainViewModel.Companion.CurrentInstance().getOptionsEnabled().postValue(false);
                if (task.isSuccessful()){
                    if (!created) {
                        UserProperties.INSTANCE.incrementSessionCount();
                        PreferenceStore.INSTANCE.setLastSessionEndTime(DateTime.now());
                        created = true;
                    }
                }else{
                    Log.e("Session", "Failed to create session object in realtime db");
                }
            }
        });
    }

    public Session(){}

    public Session(DateTime startTime, SessionStatus status, int duration){
        this.startTime = startTime;
        this.status = status;
        this.imageUploaded = false;
        this.duration = duration;
    }

    public String getSessionId(){
        return sessionId;
    }

    public long getRemainingMillis(){
        // Duration in milliseconds minus elapsed time. For example, 30 minutes with 10 elapsed
        // gives 1,200,000. The result goes negative once the session overruns.
        return ((duration * 60 * 1000) - (DateTime.now().getMillis() - startTime.getMillis()));
    }

    public long getElapsedMillis(){
        return (new DateTime().getMillis() - startTime.getMillis());
    }

    public DateTime getStartTime(){
        return startTime;
    }

    public String getFormattedRemaining() {
        // Calculate remaining time
        long remainingMillis = getRemainingMillis();

        // Integer division happens before floor. For example, 3,725,000 ms gives 1 h, 2 min, 5 s,
        // shown as "01:02:05". 125,000 ms shows "02:05".
        double hours = Math.floor(remainingMillis / 3600000);
        double minutes = Math.floor(remainingMillis / 60000) - (hours * 60);
        double seconds = Math.floor(remainingMillis / 1000) - (hours * 3600) - (minutes * 60);

        // Check if we have lapsed to negative by a second or so either another tick will set it to positive
        if (minutes < 0) {minutes = 0d;}
        if (seconds < 0) {seconds = 0d;}

        String formattedRemaining;
        // Include hours only when at least one hour remains
        if (hours > 0) {
            // %02.0f pads each part to two digits and drops decimals.
            formattedRemaining = String.format("%02.0f:%02.0f:%02.0f", hours, minutes, seconds);
        } else {
            formattedRemaining = String.format("%02.0f:%02.0f", minutes, seconds);
        }
        return formattedRemaining;
    }

    public void setImgSource(ImageSource imgSource) {
        this.imgSource = imgSource;
    }

    public void setImageUploaded(boolean imageUploaded) {
        this.imageUploaded = imageUploaded;
    }
}
