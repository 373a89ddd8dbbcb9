/*
 * Keeps app-wide timestamps and flags in the default SharedPreferences of the application context.
 * Each getter and setter pair shares one key string, so the two literals must stay identical.
 * Timestamps are stored as epoch milliseconds. A missing timestamp reads as 365 days before the
 * call, and a missing flag reads as false, so on a fresh install every interval check behaves as
 * if a year has passed. MyApp.appContext must be set before any call.
 */
package uk.co.dalvebex.wild.Messaging.preferences

import android.content.SharedPreferences

import androidx.core.content.edit
import androidx.preference.PreferenceManager

import org.joda.time.DateTime

import uk.co.dalvebex.wild.MyApp

object PreferenceStore {

    /**
     * This getter looks up the preferences again on every access, so nothing is cached in this
     * object.
     */
    private val preferences: SharedPreferences get() {
        return PreferenceManager.getDefaultSharedPreferences(MyApp.appContext)
    }

    fun getLastRatingPrompted(): DateTime {
        // The default is computed at each read, so an unset value always sits exactly one year
        // behind the current time.
        return DateTime(preferences.getLong("AppRatingLastPrompted", DateTime.now().minusDays(365).millis))
    }

    fun setLastRatingPrompted(value: DateTime) {
        // The core-ktx edit block uses apply by default, so the write reaches disk in the
        // background, while later reads in the same process already see it.
        preferences.edit {
            putLong("AppRatingLastPrompted", value.millis)
        }
    }

    fun getIsAppRatingNeverShowAgain(): Boolean {
        return preferences.getBoolean("AppRatingNeverShowAgain", false)
    }

    fun setIsAppRatingNeverShowAgain(neverShowAgain: Boolean) {
        preferences.edit {
            putBoolean("AppRatingNeverShowAgain", neverShowAgain)
        }
    }

    fun getLastPremiumChatRevivalRequested(): DateTime {
        return DateTime(preferences.getLong("LastPremiumChatRevivalRequested", DateTime.now().minusDays(365).millis))
    }

    fun setLastPremiumChatRevivalRequested(value: DateTime) {
        preferences.edit {
            putLong("LastPremiumChatRevivalRequested", value.millis)
        }
    }

    fun getLastDeviceVerification(): DateTime {
        return DateTime(preferences.getLong("LastDeviceVerification", DateTime.now().minusDays(365).millis))
    }

    fun setLastDeviceVerification(value: DateTime) {
        preferences.edit {
            putLong("LastDeviceVerification", value.millis)
        }
    }

    fun getLastSessionEndTime(): DateTime {
        return DateTime(preferences.getLong("LastSessionEndTime", DateTime.now().minusDays(365).millis))
    }

    fun setLastSessionEndTime(value: DateTime) {
        preferences.edit {
            putLong("LastSessionEndTime", value.millis)
        }
    }

    fun getIsFirstSessionSeeSomeoneCheckPerformed(): Boolean {
        return preferences.getBoolean("PerformedFirstSessionSeeSomeoneCheck", false)
    }

    fun setIsFirstSessionSeeSomeoneCheckPerformed(performed: Boolean) {
        preferences.edit {
            putBoolean("PerformedFirstSessionSeeSomeoneCheck", performed)
        }
    }

}
