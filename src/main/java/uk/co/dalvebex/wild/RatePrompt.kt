package uk.co.dalvebex.wild

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.joda.time.DateTime
import uk.co.dalvebex.wild.Messaging.preferences.PreferenceStore

object RatePrompt {
    private val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    /**
     * The prompt shows only when every threshold passes. The first check that fails returns false.
     */
    fun shouldShowRatePrompt(): Boolean {
        // Check if user has said never ask again
        if (PreferenceStore.getIsAppRatingNeverShowAgain())
            return false

        // Get the thresholds from remote config
        val minDaysSinceInstall = remoteConfig.getLong("androidRateMinDaysSinceInstall")
        val minNumSessions = remoteConfig.getLong("androidRateMinNumSessions")
        val minDaysSinceLastPrompt = remoteConfig.getLong("androidRateMinDaysSinceLastPrompt")
        val minChatsStarted = remoteConfig.getLong("androidRateMinChatsStarted")

        // Check if it's been minimum number of days since last prompt
        val lastPrompt = PreferenceStore.getLastRatingPrompted()
        // The config value is narrowed to Int before it is added as days.
        val lastPromptExpiryDate = lastPrompt.plusDays(minDaysSinceLastPrompt.toInt())
        if (lastPromptExpiryDate.isAfterNow)
            return false

        // Check if min number of days since install
        val millisSinceInstall = DateTime.now().millis - UserProperties.getDateInstalled().millis
        // Integer division truncates to whole days. For example, 47 hours counts as 1 day.
        val daysSinceInstall = millisSinceInstall / 1000 / 60 / 60 / 24
        if (daysSinceInstall < minDaysSinceInstall)
            return false

        // Check if min number of sessions
        if (UserProperties.getSessionCount() < minNumSessions)
            return false

        // Check if min number of chats
        if (UserProperties.getChatsStarted() < minChatsStarted)
            return false

        return true
    }
}
