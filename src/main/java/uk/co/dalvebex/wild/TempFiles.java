/*
 * Names and creates session image files in the app's external pictures directory, or in its cache
 * directory when external storage is not mounted, and exposes them through the app's FileProvider.
 * Every path comes from getFilePath, which resolves the base directory again on each call. The
 * custom directory is a separate static value that is set from outside and only read back here.
 */
package uk.co.dalvebex.wild;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class TempFiles {
    private static File customDirectory;

    /**
     * Creates parent directories and an empty file when none exists, and returns the File in every
     * case. An IOException is logged and the File is still returned, so it may not exist.
     */
    public static File createFile(String sessionId) {
        String filePath = getFilePath(sessionId);
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
                String debug = "Create new file: " + file.toString();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("TempFiles", "Couldnt create temp file for session: " + sessionId + " because: " + e.getMessage());
            }
        } else {
            String msg = "File already exists: " + sessionId;
        }
        return file;
    }


    public static boolean fileExists(String sessionId) {
        String filePath = getFilePath(sessionId);
        File file = new File(filePath);
        return file.exists();
    }

    public static String getFilePath(String sessionId) {
        File tempDir = new File(getBaseDirectory().getPath());
        // Session id "abc" gives <base>/cougar_abc.jpg; the id is used as is, so it must be valid
        // in a file name.
        File file = new File(tempDir, "cougar_" + sessionId + ".jpg");
        return file.getPath();
    }

    public static File getFullImageFile() {
        // The full image uses the same naming scheme, with "temp_full" in place of a session id.
        String path = getFilePath("temp_full");
        return new File(path);
    }

    public static File getCustomDirectory() {
        return customDirectory;
    }

    public static Uri getFullImageUri() {
        // The authority must match the app's declared FileProvider, and the file must lie under a
        // path that provider shares, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(MyApp.Companion.getContext(), "uk.co.dalvebex.wild.fileprovider", getFullImageFile());
    }

    public static Uri getCustomDirectoryUri() {
        return FileProvider.getUriForFile(MyApp.Companion.getContext(), "uk.co.dalvebex.wild.fileprovider", getCustomDirectory());
    }

    private static File getBaseDirectory() {
        File tempDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            tempDir = MyApp.Companion.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            tempDir = MyApp.Companion.getContext().getCacheDir();
        }
        // A null directory is only logged and is still returned to the caller.
        if (tempDir == null) {
            Log.e("TempFiles", "No temp file directory available.");
        }
        return tempDir;
    }

    public static void setCustomDirectory(File directory) {
        customDirectory = directory;
    }

}
