/*
 * Makes sure a session's profile image is in a local temporary file and tells registered listeners
 * when it is there. loadProfileImage reuses the file from TempFiles when it holds more than 5
 * bytes. Otherwise it downloads UserProfileImages/<userId>/<sessionId> from Firebase Storage into
 * that file. Listeners are notified on reuse and on a successful download, and addListener
 * notifies all of them as well.
 */
package uk.co.dalvebex.wild;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.FileDownloadTask;

import java.io.File;
import java.util.ArrayList;

import uk.co.dalvebex.wild.firebase.UserProfile;

public class ProfileImageDownloader {

    private ArrayList<UserProfile.Listener> listeners = new ArrayList<>();

    private void notifyListeners() {
        if (listeners.size() > 0) {
            for (UserProfile.Listener listener : listeners)
                listener.onUpdate();
        }
    }

    public void loadProfileImage(final String sessionId, final String userId) {

        if (userId != null && userId.isEmpty()) {
        }

        // createFile makes an empty file when none exists, so an existing file does not by itself
        // mean an image was stored.
        final File tempFile = TempFiles.createFile(sessionId);
        // A newly created empty file has length 0 and goes on to download; a file of 6 bytes or
        // more counts as already loaded.
        if (tempFile.exists() && tempFile.length() > 5) {

            notifyListeners();

            return;
        }

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference("UserProfileImages");
        StorageReference userImage = storageRef.child(userId);
        StorageReference profileImage = userImage.child(sessionId);
        FileDownloadTask fileDownloadTask = profileImage.getFile(tempFile);
        fileDownloadTask.addOnCompleteListener(new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onComplete(Task<FileDownloadTask.TaskSnapshot> task) {
                // On failure this only logs, and listeners are not told.
                if (task.isSuccessful())
                    notifyListeners();
                else {
                    Log.e("FirebaseImageDownloader", "Something went wrong loading image");
                }
            }
        });
        fileDownloadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                String errorString = "Failed to load profile image for session " + sessionId + " UserID: " + userId;
            }
        });
    }

    public void addListener(UserProfile.Listener listener) {
        // A listener already in the list is not added again, but the call below still runs and
        // calls every registered listener, whether or not an image has been loaded.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

        notifyListeners();
    }
}
