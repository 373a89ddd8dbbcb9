// Stand-in for Firebase Instance ID (com.google.firebase.iid): not Google's library.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
