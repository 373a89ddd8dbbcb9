/*
 * Holds app settings read from the realtime database, with a shared-preferences copy as a
 * fallback. Each public getter returns the fetched value once one has arrived, and otherwise the
 * default loaded from preferences at construction. refreshSettings fetches asynchronously, stores
 * the result in memory and in preferences, then calls each entry in listeners. The database
 * branch, premium or default, follows UserProperties.premium at fetch time, so a change in that
 * flag needs another refresh to take effect.
 */
package uk.co.dalvebex.wild.Messaging

import android.content.Context
import android.util.Log
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import uk.co.dalvebex.wild.MyApp
import uk.co.dalvebex.wild.UserProperties

class Settings {
    private val defaultDurationMins: Int
    private val defaultRangeKM: Long
    private val defaultFaceDetectMen: Boolean
    private val defaultFaceDetectWomen: Boolean
    private val defaultGalleryMen: Boolean
    private val defaultGalleryWomen: Boolean
    private val defaultChatRecovery: Boolean
    private val defaultAutoSessionBoost: Boolean

    val durationMins: Int
        get() = rawSettings?.durationMins ?: defaultDurationMins

    val rangeKM: Long
        get() = rawSettings?.rangeKM ?: defaultRangeKM

    val chatDurationMins: Int
        get() = rawSettings?.chatDurationMins ?: defaultDurationMins

    val isFaceDetectMen: Boolean
        get() = rawSettings?.faceDetectMen ?: defaultFaceDetectMen

    val isFaceDetectWomen: Boolean
        get() = rawSettings?.faceDetectWomen ?: defaultFaceDetectWomen

    val isGalleryMenEnabled: Boolean
        get() = rawSettings?.enableGalleryMen ?:  defaultGalleryMen

    val isGalleryWomenEnabled: Boolean
        get() = rawSettings?.enableGalleryWomen ?:  defaultGalleryWomen

    val isChatRecoveryEnabled: Boolean
        get() = rawSettings?.enableChatRecovery ?: defaultChatRecovery

    val isAutoSessionBoostEnabled: Boolean
        get() = rawSettings?.enableAutoSessionBoost ?: defaultAutoSessionBoost

    /**
     * Null until the first fetch completes; it is written from a background coroutine and read by
     * the getters on any thread.
     */
    private var rawSettings: RawSettings? = null

    /**
     * These keys are shared by init and saveSettings; renaming one orphans the values saved under
     * the old name.
     */
    private val sessionDurationKey = "SessionDurationMinutes"
    private val rangeKmKey = "RangeKM"
    private val chatDurationKey = "ChatDurationMinutes"
    private val faceDetectMenKey = "FaceDetectMen"
    private val faceDetectWomenKey = "FaceDetectWomen"
    private val galleryMenKey = "EnableGalleryMen"
    private val galleryWomenKey = "EnableGalleryWomen"
    private val chatRecoveryKey = "EnableChatRecovery"
    private val autoSessionBoostKey = "EnableAutoSessionBoost"

    // Use a list to store multiple listeners
    val listeners: ArrayList<SettingsListener> = ArrayList()

    init {
        // The fetch runs asynchronously, so the defaults below are still read from preferences as
        // they stood, normally the copy from the previous save.
        this.refreshSettings()

        // This config will be used as a fallback if the database is unavailable
        val sharedpreferences = MyApp.appContext.getSharedPreferences("uk.co.dalvebex.wild.preferences", Context.MODE_PRIVATE)
        // On a first run with no saved copy, each default falls back to its literal, e.g. 69 for
        // the duration and 100 for the range.
        defaultDurationMins = if(sharedpreferences.contains(sessionDurationKey)) sharedpreferences.getInt(sessionDurationKey, 69) else 69
        defaultRangeKM = if(sharedpreferences.contains(rangeKmKey)) sharedpreferences.getLong(rangeKmKey, 100) else 100
        // The stored chat duration is read but not kept; chatDurationMins falls back to the session duration
        if(sharedpreferences.contains(chatDurationKey)) sharedpreferences.getInt(chatDurationKey, 69)
        defaultFaceDetectMen = if(sharedpreferences.contains(faceDetectMenKey)) sharedpreferences.getBoolean(faceDetectMenKey, true) else true
        defaultFaceDetectWomen = if(sharedpreferences.contains(faceDetectWomenKey)) sharedpreferences.getBoolean(faceDetectWomenKey, false) else false
        defaultGalleryMen =  if(sharedpreferences.contains(galleryMenKey)) sharedpreferences.getBoolean(galleryMenKey, true) else true
        defaultGalleryWomen =  if(sharedpreferences.contains(galleryWomenKey)) sharedpreferences.getBoolean(galleryWomenKey, true) else true
        defaultChatRecovery =  if(sharedpreferences.contains(chatRecoveryKey)) sharedpreferences.getBoolean(chatRecoveryKey, true) else true
        defaultAutoSessionBoost =  if(sharedpreferences.contains(autoSessionBoostKey)) sharedpreferences.getBoolean(autoSessionBoostKey, false) else false
    }

    fun refreshSettings() {
        // GlobalScope.launch without a context runs on Dispatchers.Default, so listeners are
        // called off the main thread and any UI work in them must switch threads.
        GlobalScope.launch {
            rawSettings = UpdateSettings()
            // When the node is empty UpdateSettings returns RawSettings(), so its constructor
            // defaults are saved over any earlier copy.
            rawSettings?.let { saveSettings(it) }

            // Notify all registered listeners
            for (listener in listeners) {
                // Each listener gets its own try/catch, so one that throws does not stop the rest
                // from being notified.
                try {
                    listener.onSettingsChanged()
                } catch (e: Exception) {
                    Log.e("Settings", e.message)
                }
            }
        }
    }

    /**
     * Reads UserProperties.premium on every call, giving settings/v2/premium or
     * settings/v2/default as the flag stands at that moment.
     */
    fun settingsReference(): DatabaseReference {
        val premium = if (UserProperties.premium) "premium" else "default"
        return FirebaseDatabase.getInstance().reference.child("settings").child("v2")
            .child(premium)
    }

    /**
     * Suspends until a single read of the settings node returns; when the snapshot converts to
     * null, a RawSettings built with its defaults is returned.
     */
    suspend fun UpdateSettings(): RawSettings {
        val snapshot = settingsReference().awaitValue()
        val settings =  snapshot.getValue(RawSettings::class.java) ?: return RawSettings()
        return settings
    }

    /**
     * Also sets the in-memory copy, so calling this directly updates the getters without a fetch;
     * listeners are not notified here.
     */
    fun saveSettings(settings: RawSettings) {
        rawSettings = settings
        // Also save a local copy so offline usage is outdated but ok.
        val sharedpreferences = MyApp.appContext.getSharedPreferences("uk.co.dalvebex.wild.preferences", Context.MODE_PRIVATE)
        val editor = sharedpreferences.edit()

        editor.putInt(sessionDurationKey, settings.durationMins)
        editor.putLong(rangeKmKey, settings.rangeKM)
        editor.putInt(chatDurationKey, settings.chatDurationMins)
        editor.putBoolean(faceDetectMenKey, settings.faceDetectMen)
        editor.putBoolean(faceDetectWomenKey, settings.faceDetectWomen)
        editor.putBoolean(galleryMenKey, settings.enableGalleryMen)
        editor.putBoolean(galleryWomenKey, settings.enableGalleryWomen)
        editor.putBoolean(chatRecoveryKey, settings.enableChatRecovery)
        editor.putBoolean(autoSessionBoostKey, settings.enableAutoSessionBoost)
        // commit writes synchronously, unlike apply, so the saved copy is on disk before
        // refreshSettings goes on to notify listeners.
        editor.commit()
    }
}
