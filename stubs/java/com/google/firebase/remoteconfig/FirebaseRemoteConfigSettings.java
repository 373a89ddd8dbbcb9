// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): not Google's library.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private final boolean developerMode;
    private final long minimumFetchInterval;

    private FirebaseRemoteConfigSettings(Builder builder) {
        developerMode = builder.developerMode;
        minimumFetchInterval = builder.minimumFetchInterval;
    }

    /**
     * Only stored: the fetch here never reads it, while the library's developer mode lifted fetch
     * throttling.
     */
    public boolean isDeveloperModeEnabled() {
        return developerMode;
    }

    public long getMinimumFetchIntervalInSeconds() {
        return minimumFetchInterval;
    }

    public static class Builder {
        private boolean developerMode;
        private long minimumFetchInterval = 12 * 60 * 60;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            developerMode = enabled;
            return this;
        }

        public Builder setMinimumFetchIntervalInSeconds(long duration) {
            minimumFetchInterval = duration;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
