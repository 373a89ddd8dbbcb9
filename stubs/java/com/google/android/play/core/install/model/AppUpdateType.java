// Stand-in for Play Core (com.google.android.play.core): not Google's library.
package com.google.android.play.core.install.model;

public @interface AppUpdateType {
    int FLEXIBLE = 0;
    int IMMEDIATE = 1;
}
