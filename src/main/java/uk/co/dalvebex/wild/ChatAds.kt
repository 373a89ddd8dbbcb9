/*
 * Decides whether ads may be shown, starts the ad wrappers, and records a chat extension earned
 * through an ad. isAdEnabled combines a remote config flag, the device language and country, and
 * the user's premium status into one boolean that later calls reuse without reading config again.
 * addAdChatExtension writes an AdChatExtension under a fresh push key in the realtime database and
 * shows a wait toast. initAds sets up RewardedAdManager, whose showAd needs the ad that initialize
 * creates.
 */
package uk.co.dalvebex.wild

import android.content.Context
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.joda.time.DateTime
import uk.co.dalvebex.wild.Messaging.uk.co.dalvebex.wild.device.getCountryCode
import uk.co.dalvebex.wild.firebase.RawChat
import java.util.Locale

object ChatAds {
    enum class AdLoadState {
        Loading,
        Loaded,
        Error
    }

    // Evaluated once and cached for the lifetime of the process
    private var adsEnabled: Boolean? = null

    fun isAdEnabled(context: Context): Boolean {
        if (adsEnabled == null) {
            val remoteConfig = FirebaseRemoteConfig.getInstance()
            val adsEnabledFromConfig = remoteConfig.getBoolean("androidAdsEnabled")
            val locale = Locale.getDefault().language.lowercase(Locale.ROOT)
            val countryCode = context.getCountryCode()

            val remoteConfig2 = FirebaseRemoteConfig.getInstance()

            val adLanguages = remoteConfig2.getString("androidAdLanguages")
            val adCountries = remoteConfig2.getString("androidAdCountries")

            // Config lists may use commas, semicolons, hyphens, dots or spaces as separators; for
            // example "en;fr" gives "en" and "fr", so a device language of "fr" matches.
            val languages = adLanguages.lowercase(Locale.ROOT).split(",", ";", "-", ".", " ")
            val countries = adCountries.lowercase(Locale.ROOT).split(",", ";", "-", ".", " ")

            // A match on either language or country is enough, but premium users or a false config
            // flag still turn ads off.
            val localeEnabled = locale in languages || countryCode in countries

            adsEnabled = !UserProperties.premium && adsEnabledFromConfig && localeEnabled
        }
        return adsEnabled!!
    }

    fun addAdChatExtension(chatID: String, chatObj: RawChat) {
        val writeRef = FirebaseDatabase.getInstance().reference.child("/adChatExtensions").push()

        val adChatExtension = RewardedAdManager.AdChatExtension(
            chatID,
            UserProperties.GetUserID(),
            DateTime.now().millis / 1000
        )
        writeRef.setValue(adChatExtension)
        ToastUtils.showShortToast(MyApp.appContext, MyApp.appContext.getString(R.string.PleaseWait))
    }

    fun initAds(context: Context) {
        RewardedAds.initialize(context)
        RewardedAdManager.initialize(context)
    }
}
