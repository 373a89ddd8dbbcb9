// Stand-in for Play Core (com.google.android.play.core): not Google's library.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
