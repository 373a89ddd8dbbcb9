// Stand-in for Firebase Storage (com.google.firebase.storage): not Google's library.
package com.google.firebase.storage;

public interface OnPausedListener<ProgressT> {
    void onPaused(ProgressT snapshot);
}
