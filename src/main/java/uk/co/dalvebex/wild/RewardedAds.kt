/*
 * Manages a single rewarded video ad. initialize starts the Mobile Ads SDK once and loads an ad,
 * LoadCallback reports the outcome through loadState, and showRewardedAd displays the held ad with
 * a ShowCallback. ShowCallback starts a new load after a reward or a close, and it runs the
 * caller's callback after a reward or a failed show. An ad-free window is counted as a Remote
 * Config number of minutes after the last session end stored in PreferenceStore.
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
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.joda.time.DateTime
import uk.co.dalvebex.wild.Messaging.preferences.PreferenceStore

object RewardedAds {
    private lateinit  var mRewardedVideoAd : RewardedAd
    /**
     * The value is set directly rather than posted, so loads and their callbacks are expected on
     * the main thread.
     */
    val loadState = MutableLiveData<ChatAds.AdLoadState>()

    class LoadCallback(private val context: Context) : RewardedAdLoadCallback() {
        override fun onRewardedAdLoaded() {
            loadState.value = ChatAds.AdLoadState.Loaded
            FirebaseAnalytics.getInstance(context).logEvent("SessionVideoRewardAdLoaded", null)
        }

        override fun onRewardedAdFailedToLoad(errorCode: Int) {
            loadState.value = ChatAds.AdLoadState.Error
            if(errorCode == 0) {
                Log.e("Ads", "Failed to load ad: $errorCode")
            }
            FirebaseAnalytics.getInstance(context).logEvent("SessionVideoRewardAdFailedToLoad", null)
        }
    }

    private fun loadAd(context: Context) {
        loadState.value = ChatAds.AdLoadState.Loading
        // Each load replaces the held ad object, so showRewardedAd shows the one requested most
        // recently.
        mRewardedVideoAd = RewardedAd(context, AD_UNIT_ID)
        mRewardedVideoAd.loadAd(
            AdRequest.Builder()
                .build(),
            LoadCallback(context)
        )
    }

    class ShowCallback(
        private val analytics: FirebaseAnalytics,
        private val activity: Activity,
        private val callback : () -> Unit
    ) : RewardedAdCallback() {
        override fun onUserEarnedReward(reward: RewardItem) {
            loadAd(activity)
            callback()
            analytics.logEvent("Ad_session_reward_earned", null)
        }

        override fun onRewardedAdFailedToShow(error: Int) {
            Log.e("Ads", "Failed to show: $error")
            // The caller's callback runs here as well, so the flow goes on even though no ad was
            // shown, and no new load is started.
            callback()
            analytics.logEvent("Ad_session_failed_to_show", null)
        }

        /**
         * Closing reloads but does not run the caller's callback, which runs only in
         * onUserEarnedReward or onRewardedAdFailedToShow.
         */
        override fun onRewardedAdClosed() {
            loadAd(activity)
            analytics.logEvent("Ad_session_user_closed", null)
        }

        override fun onRewardedAdOpened() {
            analytics.logEvent("Ad_session_video_opened", null)
        }
    }

    fun isAdFreeActive(): Boolean {
        return getRemainingAdFreeMinutes() > 0
    }

    private var initialized = false

    fun initialize(context: Context){
        if (initialized)
            return
        MobileAds.initialize(context)
        loadAd(context)
        initialized = true
    }

    fun hasSubscription(context: Context): Boolean {
        return ChatAds.isAdEnabled(context)
    }

    private fun getMinutesBetweenSessionsWithNoAds(): Long {
        /* Firebase remote config */
        val firebaseConfig = FirebaseRemoteConfig.getInstance()
        // A key missing from Remote Config reads as 0, which leaves no ad-free minutes after the
        // last session.
        return firebaseConfig.getLong("androidAds_Mins_Between_Sessions_With_No_ads")
    }

    fun getRemainingAdFreeMinutes(): Long {
        val targetDate = PreferenceStore.getLastSessionEndTime().plusMinutes(getMinutesBetweenSessionsWithNoAds().toInt())
        // Integer division truncates toward zero. With a last end of 10:00, 30 configured minutes
        // and a current time of 10:10, the target is 10:30 and the result is 20. At 10:29:30 the
        // result is 0, and after 10:30 it goes negative.
        return targetDate.minus(DateTime.now().millis).millis/(1000 * 60) // Minutes
    }

    private const val AD_UNIT_ID: String = "ca-app-pub-3940256099942544/5224354917"

    fun showRewardedAd(context: Activity, newPictureRequired: () -> Unit){
        val analytics = FirebaseAnalytics.getInstance(context)
        // mRewardedVideoAd is lateinit, so initialize must have run first or this throws.
        mRewardedVideoAd.show(
            context,
            ShowCallback(
                analytics,
                context,
                newPictureRequired
            )
        )
    }

}
