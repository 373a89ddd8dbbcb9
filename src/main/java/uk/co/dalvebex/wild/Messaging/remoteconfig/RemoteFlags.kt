/*
 * Exposes Firebase Remote Config values as read-only properties. Each getter fetches the singleton
 * and reads its key on every access, so a newly activated config takes effect at once and nothing
 * is cached here. A key with no fetched or default value reads as false or 0.
 */
package uk.co.dalvebex.wild.Messaging.remoteconfig

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object RemoteFlags {

    val advertiseLocateUser
        get() = FirebaseRemoteConfig
                .getInstance()
                .getBoolean("androidAdvertiseLocateUser")

    val chatLimitPeriodHours
        get() = FirebaseRemoteConfig
                .getInstance()
                .getLong("androidChatLimitPeriodHours")

    val emulatorDetection
        get() = FirebaseRemoteConfig
                .getInstance()
                .getBoolean("androidEmulatorDetection")

    val detectMockLocations
        get() = FirebaseRemoteConfig
                .getInstance()
                .getBoolean("androidDetectMockLocations")

    /**
     * When this value is passed to DeviceChecks.runVerificationIfDue, 0 or less makes it skip
     * verification entirely.
     */
    val maxDeviceVerificationFrequencyMins
        get() = FirebaseRemoteConfig
                .getInstance()
                .getLong("androidMaxDeviceVerificationFrequencyMins")

    /**
     * The key is in seconds, although the property name carries no unit.
     */
    val minSessionDuration
        get() = FirebaseRemoteConfig
                .getInstance()
                .getLong("androidMinSessionDurationSecs")

    val naughtyAntarcticaEnabled
        get() = FirebaseRemoteConfig
                .getInstance()
                .getBoolean("androidNaughtyAntarcticaEnabled")

    val hideUsersOnNaughtyList
        get() = FirebaseRemoteConfig
                .getInstance()
                .getBoolean("androidNaughtyListHideUsers")

    val chatLimit
        get() = FirebaseRemoteConfig
                .getInstance()
                .getLong("androidNumChatLimit")

    val suppressNaughtyListChats
        get() = FirebaseRemoteConfig
                .getInstance()
                .getBoolean("androidSuppressNaughtyListChats")

}
