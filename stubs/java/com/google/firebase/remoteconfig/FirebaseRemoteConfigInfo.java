// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): not Google's library.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    FirebaseRemoteConfigSettings getConfigSettings();
}
