/*
 * Decides where app start leads. After a remote config fetch and an in-app update check, it opens
 * the update-required, welcome, ban or main screen. onCreate fetches and activates the config,
 * then calls checkForUpdates. That method's callback either starts an update through UpdateManager
 * or calls proceedWithLoading. Separately, onResume asks the update manager whether an update is
 * in progress, and onActivityResult handles the update flow's result. proceedWithLoading is the
 * one routing step, and the loadStarted flag lets only its first caller route. The launchStatus
 * text is rewritten at each step to show progress.
 */
package uk.co.dalvebex.wild

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnFailureListener
import com.google.android.play.core.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import uk.co.dalvebex.wild.Messaging.Firebase.RawUserBan
import uk.co.dalvebex.wild.Messaging.UpdateCallback
import uk.co.dalvebex.wild.Messaging.UpdateManager
import uk.co.dalvebex.wild.ui.main.MainActivity
import uk.co.dalvebex.wild.update.UpdateRequiredActivity

class LauncherActivity : AppCompatActivity() {
    /**
     * Set by the first proceedWithLoading call. Later calls from the update callback, the onResume
     * listeners or onActivityResult return at once, so each instance routes to at most one screen.
     */
    private var loadStarted = false
    /**
     * Created lazily by onResume or checkForUpdates and shared by both. onActivityResult
     * dereferences it with !!, so it relies on one of them having run first.
     */
    var updateManager : UpdateManager? = null
    private val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    /**
     * Main-dispatcher scope for the ban lookup, set in init and cancelled in onDestroy.
     */
    private val scope: CoroutineScope

    init {

        scope = CoroutineScope(Dispatchers.Main)
        // This is a static AppCompat setting, so it applies to the whole process from the first
        // construction of this activity onward.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    private fun showBan(ban: RawUserBan) {
        val launchNotification = this.findViewById<TextView>(ViewIds.launchStatus)
        launchNotification?.text = this.getString(R.string.launch_ban_found)
        val bannedIntent = Intent(this.applicationContext, BanActivity::class.java)
        // CLEAR_TASK together with NEW_TASK makes the ban screen the only activity in a fresh
        // task, so Back cannot return to the launcher. The other three routes use the same pair.
        bannedIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        // The ban is handed over whole as the BanInfo extra, so RawUserBan must be a type that
        // putExtra accepts.
        bannedIntent.putExtra("BanInfo", ban)
        startActivity(bannedIntent)
    }

    private fun openMainScreen() {
        val launchNotification = this.findViewById<TextView>(ViewIds.launchStatus)
        launchNotification?.text = "launching main"
        val mainIntent = Intent(this.applicationContext, MainActivity::class.java)
        // Copies the launch intent's chatID extra to MainActivity only when it is present.
        val chatID = intent?.extras?.get("chatID") as String?
        if (chatID != null) {
            mainIntent.putExtra("chatID", chatID)
        }
        mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(mainIntent)
    }

    private fun openUpdateScreen() {
        val launchNotification = this.findViewById<TextView>(ViewIds.launchStatus)
        launchNotification?.text = this.getString(R.string.statuslaunchupdateactivity)
        val updateIntent = Intent(this.applicationContext, UpdateRequiredActivity::class.java)
        updateIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(updateIntent)
    }

    private fun openWelcomeScreen() {
        val launchNotification = this.findViewById<TextView>(ViewIds.launchStatus)
        launchNotification?.text = this.getString(R.string.launch_welcome)
        val welcomeIntent = Intent(this.applicationContext, WelcomeActivity::class.java)
        welcomeIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(welcomeIntent)
    }

    private fun proceedWithLoading() {
        if(loadStarted) return
        loadStarted = true

        // Compares the literal 84 with the remote value. A configured 85 opens the update screen
        // and stops here, while 84 or lower moves on to the sign-in check. The value is whatever
        // the config holds when this runs, whether fetched or a default.
        if (84 < remoteConfig.getLong("androidMinSupportedVersion")) {
            openUpdateScreen()
            return
        }

        val firebaseAuth = FirebaseAuth.getInstance()
        // With no signed-in user, the app goes to the welcome screen without a ban check. A
        // signed-in user is checked for a ban first.
        if (firebaseAuth.currentUser == null) {
            openWelcomeScreen()
        } else {
            val launchNotification = this.findViewById<TextView>(ViewIds.launchStatus)
            launchNotification?.text = this.getString(R.string.launch_check_bans)
            // The lookup runs in the activity's main-dispatcher scope, so the screen it picks is
            // started from the main thread. A null result means no ban and opens the main screen.
            scope.launch {
                val banInfo = UserProperties.getBanInfo()
                if (banInfo == null) {
                    openMainScreen()
                } else {
                    showBan(banInfo)
                }
            }
        }
    }

    /**
     * Hands androidMinSupportedVersion to UpdateManager.checkForUpdate with a callback. The
     * callback continues loading when no update is reported or the update type is 0. Otherwise it
     * asks the update manager to start the flow from curActivity, and continues loading only if
     * startUpdate returns false. After a true result, nothing here continues loading.
     */
    fun checkForUpdates(curActivity: Activity) {

        val checkLaunchUpdateTrace = FirebasePerformance.startTrace("Launcher_CheckLaunchUpdate")
        val currentMinimumAppVersion = remoteConfig.getLong("androidMinSupportedVersion")
        val launchNotification = this.findViewById<TextView>(ViewIds.launchStatus)
        launchNotification?.text = this.getString(R.string.launch_check_updates)

        if(updateManager == null) updateManager = UpdateManager()
        updateManager!!.checkForUpdate(
            this,
            object : UpdateCallback {
                override fun onUpdateCheckResult(
                    updateAvailable: Boolean,
                    appUpdateInfo: AppUpdateInfo?,
                    updateType: Int
                ) {
                    if (updateAvailable == false || updateType == 0) {
                        val launchNotification = this@LauncherActivity.findViewById<TextView>(ViewIds.launchStatus)
                        launchNotification?.text = this@LauncherActivity.getString(R.string.launch_no_updates)
                        proceedWithLoading()
                    } else {
                        val launchNotification = this@LauncherActivity.findViewById<TextView>(ViewIds.launchStatus)
                        launchNotification?.text = this@LauncherActivity.getString(R.string.launch_update_found)
                        val updated = updateManager!!.startUpdate(
                            curActivity,
                            appUpdateInfo,
                            updateType
                        )
                        if (updated == false) {
                            proceedWithLoading()
                        }
                    }
                }
            },
            currentMinimumAppVersion
        )
            checkLaunchUpdateTrace.stop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val resultCodeMessage = "result code: $requestCode"
        // The update flow is started with updateRequestCode as its request code, so any other
        // request code is an unrelated result and loading continues.
        if(requestCode == updateManager!!.updateRequestCode) {
            // Only a non-OK result is handled. An OK result under the update request code opens no
            // screen here.
            if (resultCode != Activity.RESULT_OK) {
                var launchNotification = this@LauncherActivity.findViewById<TextView>(ViewIds.launchStatus)
                launchNotification?.text = this@LauncherActivity.getString(R.string.launcher_update_flow_failed)
                // Any non-OK code shows the failure status and is logged. Only
                // RESULT_IN_APP_UPDATE_FAILED goes on to a retry.
                Log.e("LauncherActivity", "Update flow failed! Result code: " + resultCode)
                // If the update fails,
                // request to start the update again.
                if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                    ToastUtils.showLongToast(
                        getApplicationContext(),
                        "Update failed! Please update via google play."
                    )
                    // Two status texts are set in a row, so only the retry message stays visible.
                    launchNotification = this@LauncherActivity.findViewById<TextView>(ViewIds.launchStatus)
                    launchNotification?.text = this.getString(R.string.update_via_google_play)
                    launchNotification = this@LauncherActivity.findViewById<TextView>(ViewIds.launchStatus)
                    launchNotification?.text = this@LauncherActivity.getString(R.string.retrying_update)

                    // Captured because inside the listener object below, this refers to the
                    // listener and not the activity.
                    val activity = this
                    updateManager!!.getUpdateManager()!!.getAppUpdateInfo().addOnSuccessListener(
                        object : OnSuccessListener<AppUpdateInfo?> {
                            override fun onSuccess(appUpdateInfo: AppUpdateInfo?) {
                                // The retry always uses IMMEDIATE, whatever update type
                                // checkForUpdates first passed.
                                updateManager!!.startUpdate(activity, appUpdateInfo, AppUpdateType.IMMEDIATE)
                            }
                        })
                }
            }
        } else {
            proceedWithLoading()
        }
    }

    /**
     * Only starts the remote config fetch. Routing continues in the completion listener, which
     * calls checkForUpdates whether the fetch succeeded or failed, so a failed fetch still goes on
     * with defaults or values activated earlier. The listener is registered with this activity, so
     * it is dropped if the activity stops first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        val launchPageLoadTrace = FirebasePerformance.startTrace("Launcher_OnCreate")
        super.onCreate(savedInstanceState)

        intent?.extras?.let { bundle ->
            bundle.keySet()?.iterator()?.forEach { key ->
                val extraDescription = "Intent extra key: $key value: ${intent.extras?.get(key)}"
            }
        }


        var launchNotification = this.findViewById<TextView>(ViewIds.launchStatus)
        launchNotification?.text = "Updating configuration"


        // The 3600-second interval here is the default. The fetch below passes its own interval,
        // which applies to that fetch instead.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setDeveloperModeEnabled(false)
            .setMinimumFetchIntervalInSeconds(3600L)
            .build()

        remoteConfig.setConfigSettingsAsync(configSettings)

        // Setting default values for all remote configurations.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        val prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.getContext())
        // Fetching config...
        // In developer mode or when the configuration is marked stale, fetch immediately,
        // otherwise allow cached values up to 12 hours old. MessagingService marks it stale in the
        // default preferences read here.
        val refresh = prefs.getBoolean("CONFIG_STALE", false)
        // 60 * 60 * 12 is 43200 seconds. Developer mode or CONFIG_STALE set to true drops it to 0,
        // so no cached values are reused.
        var expirationInSeconds: Long = 60 * 60 * 12
        if(remoteConfig.info?.configSettings?.isDeveloperModeEnabled == true || refresh == true) expirationInSeconds = 0 // force now

        remoteConfig
            .fetch(expirationInSeconds)
            .addOnCompleteListener(
                this,
                object : OnCompleteListener<Void?> {
                    override fun onComplete(task: Task<Void?>) {
                        if (task.isSuccessful){
                            // Activation makes the fetched values visible to the getLong reads in
                            // checkForUpdates and proceedWithLoading.
                            remoteConfig.activate()
                        } else {
                            // A failed fetch is only shown as a toast, and the update check below
                            // still runs.
                            Toast.makeText(
                                this@LauncherActivity,
                                "Fetch Failed (" + task.exception + ")",
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        checkForUpdates(this@LauncherActivity)
                    }
                })
        launchPageLoadTrace.stop()
    }

    override fun onDestroy() {
        // A ban lookup still running would start its screen from this dead activity.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Runs after onCreate and each time the activity returns to the foreground, including after an
     * update flow. It clears the app's notifications, then checks whether an update needs
     * resuming.
     */
    override fun onResume() {
        val launchTrace = FirebasePerformance.startTrace("Launcher_OnResume")
        super.onResume()
        var launchNotification = this.findViewById<TextView>(ViewIds.launchStatus)
        launchNotification?.text = this.getString(R.string.launch_dismissing_notifications)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // cancelAll removes every notification this app has posted.
        notificationManager.cancelAll()

        if(updateManager == null) updateManager = UpdateManager()
        // Without an underlying update manager there is nothing to resume; the update check that
        // follows the config fetch continues loading, so it routes on the fetched values.
        if(updateManager?.getUpdateManager() == null) {
            launchTrace.stop()
            return
        }

        launchNotification = this.findViewById<TextView>(ViewIds.launchStatus)
        launchNotification?.text = this.getString(R.string.launcher_update_found_resume)
        // Each of the success and failure listeners below ends in a routing decision, except that
        // a null info returns without one.
        val appUpdateInfoTask = updateManager!!.getUpdateManager()!!.getAppUpdateInfo()
        appUpdateInfoTask.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo?> {
            override fun onSuccess(appUpdateInfo: AppUpdateInfo?) {
                if (appUpdateInfo == null) return
                // An update started from the app is still running, so the flow is restarted as
                // IMMEDIATE with updateRequestCode, which lets onActivityResult recognise its
                // result. If the intent cannot be sent, loading continues instead.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    // If an in-app update is already running, resume the update.
                    try {
                        updateManager!!.getUpdateManager()!!.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            (this@LauncherActivity), // "this" gets shadowed by inner class
                            updateManager!!.updateRequestCode,
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        Log.e("LauncherActivity", "Something went wrong resuming from update")
                        launchNotification = this@LauncherActivity.findViewById<TextView>(ViewIds.launchStatus)
                        launchNotification?.text = "Update failed 2"
                        proceedWithLoading()
                        return
                    }
                } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ){
                    launchNotification = this@LauncherActivity.findViewById<TextView>(ViewIds.launchStatus)
                    launchNotification?.text = "FinishAndRemove"
                    finishAndRemoveTask();
                } else {
                    // Any other availability, such as none or unknown, routes normally. The
                    // loadStarted guard decides whether this path or the update-check callback
                    // routes first.
                    proceedWithLoading()
                }
            }
        })
        // A failed info request also routes normally.
        appUpdateInfoTask.addOnFailureListener(object : OnFailureListener {
            override fun onFailure(exception: java.lang.Exception?) {
                proceedWithLoading()
            }
        })
        launchTrace.stop()
    }
}
