// Stand-in for Firebase Storage (com.google.firebase.storage): not Google's library. A reference
// names one object of the bucket; the object is the file of the same path under the bucket folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path; // "" for the root, else "a/b/c"

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return new StorageReference(storage, joined.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private File file() {
        return new File(storage.root, path);
    }

    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        File target = file();
        target.getParentFile().mkdirs();
        task.transfer(() -> FirebaseApp.getInstance().getApplicationContext().getContentResolver().openInputStream(uri), target);
        return task;
    }

    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask();
        File source = file();
        task.transfer(() -> {
            // The library fails with a StorageException that carries an object-not-found code, not
            // a FileNotFoundException.
            if (!source.isFile()) throw new FileNotFoundException("Object does not exist at location: " + getPath());
            return new FileInputStream(source);
        }, destinationFile);
        return task;
    }

    /** A file:// Uri of the stored object, which the app and Glide load from disk. */
    public Task<Uri> getDownloadUrl() {
        File f = file();
        return f.isFile() ? Tasks.forResult(Uri.fromFile(f)) : Tasks.forException(new FileNotFoundException("Object does not exist at location: " + getPath()));
    }

    /**
     * Deleting a missing object fails with FileNotFoundException, not the library's
     * StorageException.
     */
    public Task<Void> delete() {
        File f = file();
        return f.isFile() && f.delete() ? Tasks.forResult(null) : Tasks.forException(new FileNotFoundException("Object does not exist at location: " + getPath()));
    }

    @Override
    public String toString() {
        // The bucket name is always local, where the library names the app's real bucket.
        return "gs://local" + getPath();
    }
}
