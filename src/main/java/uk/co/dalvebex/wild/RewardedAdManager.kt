/*
 * Holds a single rewarded video ad from the Google Mobile Ads SDK, publishes its load progress
 * through adState, and logs load and show events to Firebase Analytics. initialize starts the SDK
 * and makes the first load request only once. A new ad is requested after a reward is earned or
 * the ad is closed. showAd takes a callback that runs when the user earns a reward or the ad fails
 * to show.
 */
package uk.co.dalvebex.wild

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import uk.co.dalvebex.wild.ChatAds.AdLoadState

object RewardedAdManager {
    private var initialized = false
    private val adUnitId = "ca-app-pub-3940256099942544/5224354917"
    /**
     * Observers see Loading when a request starts, then Loaded or Error from AdLoadCallback;
     * setting value must happen on the main thread.
     */
    val adState = MutableLiveData<AdLoadState>()

    /**
     * Assigned by loadAd, so calling showAd before initialize throws because this property is not
     * yet set.
     */
    private lateinit var mRewardedVideoAd: RewardedAd

    private fun loadAd(context: Context) {
        adState.value = AdLoadState.Loading
        mRewardedVideoAd = RewardedAd(context, adUnitId)
        val analytics = FirebaseAnalytics.getInstance(context)
        mRewardedVideoAd.loadAd(AdRequest.Builder().build(), AdLoadCallback(analytics))
    }

    fun initialize(context: Context) {
        if (initialized)
            return

        MobileAds.initialize(context)

        loadAd(context)

        // This flag is set after loading starts, so any later call returns early without
        // initializing the SDK again.
        initialized = true
    }

    fun showAd(context: Activity, newPictureRequired: () -> Unit) {
        val analytics = FirebaseAnalytics.getInstance(context)
        mRewardedVideoAd.show(context, AdShowCallback(analytics, context, newPictureRequired))
    }

    class AdLoadCallback(val analytics: FirebaseAnalytics) : RewardedAdLoadCallback() {
        override fun onRewardedAdFailedToLoad(errorCode: Int) {
            adState.value = AdLoadState.Error
            // Only error code 0 goes on to be logged and reported; any other code just sets the
            // Error state.
            if (errorCode != 0) return

            Log.e("ChatAds", "Failed to load ad: " + errorCode)
            analytics.logEvent("Ad_chat_failed_load", null)
        }

        override fun onRewardedAdLoaded() {
            adState.value = AdLoadState.Loaded
            analytics.logEvent("Ad_chat_loaded", null)
        }
    }

    class AdShowCallback(private val analytics: FirebaseAnalytics, private val activity: Activity, val newPictureRequired: () -> Unit) : RewardedAdCallback() {
        override fun onRewardedAdClosed() {
            // A new ad object is requested once this one closes, so the next showAd uses a new ad.
            loadAd(activity)
            analytics.logEvent("Ad_chat_user_closed", null)
        }

        override fun onRewardedAdFailedToShow(errorCode: Int) {
            Log.e("ChatAds", "Failed to show: " + errorCode)
            // A failure to show calls the same callback as a reward, so the caller carries on
            // either way.
            newPictureRequired()
            analytics.logEvent("Ad_chat_failed_to_show", null)
        }

        override fun onRewardedAdOpened() {
            analytics.logEvent("Ad_chat_video_opened", null)
        }

        override fun onUserEarnedReward(reward: RewardItem) {
            loadAd(activity)
            newPictureRequired()
            analytics.logEvent("Ad_chat_reward_earned", null)
        }
    }

    /**
     * Equality compares all three fields, and hashCode is built from the same fields, so equal
     * records hash alike.
     */
    class AdChatExtension(var chatID: String, var extenderUserID: String, var time: Long) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AdChatExtension) return false
            return chatID == other.chatID && extenderUserID == other.extenderUserID && time == other.time
        }
        override fun hashCode(): Int {
            var result = chatID.hashCode()
            result = 31 * result + extenderUserID.hashCode()
            result = 31 * result + time.hashCode()
            return result
        }
        override fun toString(): String {
            return "AdChatExtension(chatID=$chatID, extenderUserID=$extenderUserID, time=$time)"
        }
    }
}
