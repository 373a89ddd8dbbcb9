/*
 * Subscribes to and unsubscribes from Firebase Cloud Messaging topics through static helpers and
 * reports failures only to the log. The topic calls return Firebase tasks that complete later, so
 * each method returns before its outcome is known. subscribeAll fetches the instance id token on a
 * background AsyncTask and then calls its callback on the main thread. unsubscribe falls back to
 * subscribeAll when unsubscribing fails.
 */
package uk.co.dalvebex.wild;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import uk.co.dalvebex.wild.Messaging.DoneCallback;

/**
 * Abstract with only static members, so it is used without an instance.
 */
public abstract class FirebaseTopicSubscriber {
    private static String TAG = "FirebaseMessagingTopicSubscriber";

    public static void subscribe(String topic) {
        subscribeToTopic(topic);
    }

    private static void subscribeToTopic(final String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.e(TAG, "Failed to subscribe to firebase messaging topic: " + topic + exception.getMessage());
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        String msg = "Successfully subscribed to firebase messaging topic: " + topic;
                    }
                });

    }

    /**
     * AsyncTask runs onPostExecute on the main thread after doInBackground returns. The catch
     * swallows any exception from getToken, so done.onDone runs even when the fetch fails. done
     * must not be null.
     */
    public static void subscribeAll(final DoneCallback done) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    FirebaseInstanceId.getInstance().getToken();
                } catch (Exception ex) {
                    Log.e("FBMessagingTopic", "Failed to subscribe all topics: " + ex.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                done.onDone();
            }
        }.execute((Void)null, (Void)null, (Void)null);

    }

    /**
     * On failure this logs the error and calls subscribeAll with a callback that does nothing. On
     * success it does nothing beyond building a string.
     */
    public static void unsubscribe(final String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.e(TAG, "Failed to unsubscribe to firebase messaging topic: " + topic + exception.getMessage());

                        subscribeAll(new DoneCallback() {
                            @Override
                            public void onDone() {

                            }
                        });
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        String msg = "Successfully unsubscribe to firebase messaging topic: " + topic;
                    }
                });

    }
}
