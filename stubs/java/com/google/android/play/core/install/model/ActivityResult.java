// Stand-in for Play Core (com.google.android.play.core): not Google's library.
package com.google.android.play.core.install.model;

public final class ActivityResult {
    public static final int RESULT_IN_APP_UPDATE_FAILED = 1;

    private ActivityResult() {}
}
