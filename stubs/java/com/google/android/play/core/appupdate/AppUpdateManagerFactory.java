// Stand-in for Play Core (com.google.android.play.core): not Google's library.
// The Play Store's in-app update service: it reports no update (UPDATE_NOT_AVAILABLE) unless a
// test's own call to setUpdateAvailability says otherwise. Starting an update flow opens the
// app's store page for result with the request code given. Task listeners run on the main looper.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManagerFactory {
    private static volatile int updateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;

    private AppUpdateManagerFactory() {}

    public static AppUpdateManager create(Context context) {
        return new StoreUpdateManager();
    }

    /** Test hook, never called by the app: what the store reports from now on. */
    public static void setUpdateAvailability(int availability) {
        updateAvailability = availability;
    }

    private static class StoreUpdateManager implements AppUpdateManager {
        @Override
        public Task<AppUpdateInfo> getAppUpdateInfo() {
            return new DoneTask<>(new AppUpdateInfo(updateAvailability));
        }

        @Override
        public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode) {
            if (!info.isUpdateTypeAllowed(appUpdateType)) return false;
            Uri page = Uri.parse("market://details?id=" + activity.getPackageName());
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, page), requestCode);
            return true;
        }
    }

    /** A task that has already succeeded with its result. */
    private static class DoneTask<ResultT> extends Task<ResultT> {
        private final ResultT result;

        DoneTask(ResultT result) {
            this.result = result;
        }

        @Override
        public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
            return this;
        }

        @Override
        public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
            return this;
        }

        @Override
        public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
            return this;
        }

        @Override
        public boolean isSuccessful() {
            return true;
        }

        @Override
        public Exception getException() {
            return null;
        }
    }
}
