/*
 * Builds the app's modal prompts: Material alert dialogs for reporting, deleting an account,
 * signing out, session cooldowns and choosing camera or gallery, plus custom PopupWindows inflated
 * from layouts for image reuse, rewarded-ad offers and chat limits. Each function shows its UI at
 * once and returns before the user chooses. The choice comes back only through the callbacks
 * passed in. The popup functions share one pattern: inflate a layout, size it to the activity
 * found by findActivity, centre it with a density-scaled upward offset, dim the screen behind it
 * with dimBehind, then wire buttons that dismiss it and run a callback. The ad popups also follow
 * a LiveData ad-load state while they are open.
 */
package uk.co.dalvebex.wild.Messaging.dialogs

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.graphics.Point
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.MediaStoreSignature
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.math.floor
import org.joda.time.DateTime
import uk.co.dalvebex.wild.BlockedUsersStore
import uk.co.dalvebex.wild.ChatAds
import uk.co.dalvebex.wild.MyApp
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.RewardedAdManager
import uk.co.dalvebex.wild.RewardedAds
import uk.co.dalvebex.wild.TempFiles
import uk.co.dalvebex.wild.Messaging.Firebase.BanReason
import uk.co.dalvebex.wild.Messaging.remoteconfig.RemoteFlags

/**
 * Lists every BanReason as a localized string in declaration order, so the chosen row index maps
 * straight back to BanReason.values(). On OK, that reason is passed to BlockedUsersStore to block
 * and report the user; Cancel does nothing.
 */
fun showReportDialog(context: Context, violatorUserId: String, violatorSessionId: String) {
    var reasons = ArrayList<String>()
    for(reason in BanReason.values()) {
        reasons.add(reason.getLocalizedReason(context))
    }

    // index of the reason that is preselected
    var selected = 1
    MaterialAlertDialogBuilder(context)
        .setTitle(context.resources.getString(R.string.why_reporting_user))
        .setNegativeButton(context.resources.getString(R.string.Cancel), DialogInterface.OnClickListener { _, _ -> })
        .setPositiveButton(
            context.resources.getString(R.string.OK),
            DialogInterface.OnClickListener { dialog, which ->
                val selectedReason = BanReason.values()[if(selected == -1) 1 else selected]
                BlockedUsersStore.blockAndReportUser(
                    violatorUserId,
                    violatorSessionId,
                    selectedReason,
                    context
                )
            })
        .setSingleChoiceItems(
            reasons.toTypedArray(),
            1,
            DialogInterface.OnClickListener { dialog, which ->
                selected = which
            }).show()
}

/**
 * Returns true as soon as the dialog is shown, not after the user answers; the callbacks carry the
 * real choice.
 */
fun showDeleteAccountDialog(
    context: Context,
    positiveAction: () -> Unit,
    negativeAction: () -> Unit
): Boolean {
    MaterialAlertDialogBuilder(context)
        .setTitle(context.getString(R.string.DeleteAccountTitle))
        .setMessage(context.getString(R.string.DeleteAccountDescriptionPopup))
        .setNegativeButton(
            context.getString(R.string.No),
            DialogInterface.OnClickListener { _, _ ->
                negativeAction()
            })
        .setPositiveButton(
            context.getString(R.string.YesDelete),
            DialogInterface.OnClickListener { _, _ ->
                positiveAction()
            })
        .show()
    return true
}

/**
 * Splits the seconds into whole minutes and leftover seconds for the message, e.g. 125 gives mins
 * 2 and secs 5; a negative input such as -5 floors to mins -1, secs 55.
 */
fun showCancelSessionTimeDialog(context: Context, remainingSecs: Int): Boolean {
    val mins: Int = floor(remainingSecs.toDouble() / 60.0).toInt()
    val secs: Int = remainingSecs - (mins * 60)
    val string = context.getString(R.string.CancelSessionTimeRemainingString, mins, secs)
    MaterialAlertDialogBuilder(context)
        .setTitle(context.getString(R.string.AntiSpam))
        .setMessage(string)
        .setPositiveButton(context.getString(R.string.OK), DialogInterface.OnClickListener { _, _ -> })
        .show()
    return true
}

/**
 * Offers to reuse the full-size image from TempFiles; "use" and "change" each dismiss the popup
 * before running their callback.
 */
fun showPreviousSessionImagePopup(parent: View, positiveAction: () -> Unit, negativeAction: () -> Unit) {
    // Inflates through the application context rather than the parent's, so the popup's views
    // carry the app theme, not the activity's.
    val inflater = MyApp.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val view = inflater.inflate(R.layout.popup_previous_session_image, null)
    val width = LinearLayout.LayoutParams.WRAP_CONTENT
    val height = LinearLayout.LayoutParams.WRAP_CONTENT
    val focusable = true // lets taps outside the popup also dismiss it
    val popupWindow = PopupWindow(view, width, height, focusable)
    val resources = MyApp.appContext.resources
    // shift the popup upwards, scaled by the screen density
    popupWindow.showAtLocation(parent, Gravity.CENTER, 0, Math.round(-51200.0 / resources.displayMetrics.densityDpi).toInt())
    popupWindow.isOutsideTouchable = true
    popupWindow.isTouchable = true
    // A null background leaves only the inflated layout's own drawing visible.
    popupWindow.setBackgroundDrawable(null)
    val image = view.findViewById<ImageView>(R.id.ivLastPic)
    Glide.with(view.context)
        .load(TempFiles.getFullImageFile())
        .override(1000, 1000)
        .dontAnimate()
        .signature(MediaStoreSignature("image/png", DateTime().millis, 0))
        .into(image)

    val useLastPic = view.findViewById<Button>(R.id.btnUseLastPic)
    useLastPic.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            popupWindow.dismiss()
            positiveAction()
        }

    })
    val changePic = view.findViewById<Button>(R.id.btnChangePic)
    changePic.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            popupWindow.dismiss()
            negativeAction()
        }

    })
}

/**
 * Offers a rewarded video; Watch is enabled only while the ad state is Loaded, and the title and
 * body are overwritten with the "too late" texts.
 */
fun showWatchAdPopup(parent: View, positiveAction: () -> Unit, negativeAction: () -> Unit) {
    val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val view = inflater.inflate(R.layout.popup_watch_ad, null)
    val activity = findActivity(parent.context)
    val display = activity?.windowManager?.defaultDisplay
    val size = Point()
    display?.getSize(size)
    // Leaves a 20 px margin on each side, e.g. 1080 px wide gives 1040; without an activity it
    // falls back to MATCH_PARENT.
    val width = if (display != null) size.x - 20 * 2 else WindowManager.LayoutParams.MATCH_PARENT
    val height = LinearLayout.LayoutParams.WRAP_CONTENT
    val focusable = true // lets taps outside the popup also dismiss it
    val popupWindow = PopupWindow(view, width, height, focusable)
    popupWindow.showAtLocation(parent, Gravity.CENTER, 0, Math.round(-51200.0 / parent.context.resources.displayMetrics.densityDpi).toInt())
    popupWindow.isOutsideTouchable = true
    popupWindow.isTouchable = true
    // Called after showAtLocation, because dimBehind changes the layout params of a popup window
    // that is already attached.
    popupWindow.dimBehind()
    val youCanPostAgainInTextView = view.findViewById<TextView>(R.id.tvYouCanPostAgainIn)
    youCanPostAgainInTextView.text = parent.context.getString(R.string.ReviveWatchAd)

    val watch = view.findViewById<Button>(R.id.btnWatch)
    watch.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            popupWindow.dismiss()
            positiveAction()
        }

    })
    // Sets the initial state from RewardedAds.loadState; the observer below follows
    // RewardedAdManager.adState from then on.
    watch.isEnabled = RewardedAds.loadState.value == ChatAds.AdLoadState.Loaded
    // The activity found from parent's context must exist and be a LifecycleOwner, or this cast
    // throws. The observer is removed when the popup is dismissed.
    val adStateObserver = Observer<ChatAds.AdLoadState> { state ->
        watch.isEnabled = state == ChatAds.AdLoadState.Loaded
        // A null state or any state other than Loaded or Error shows the loading label.
        watch.text = when(state) {
            null -> parent.context.getText(R.string.LoadingVideo)
            ChatAds.AdLoadState.Loaded -> parent.context.getText(R.string.watch_video)
            ChatAds.AdLoadState.Error -> parent.context.getText(R.string.AdErrorOccured)
            else -> parent.context.getText(R.string.LoadingVideo)
        }
    }
    RewardedAdManager.adState.observe(findActivity(parent.context) as LifecycleOwner, adStateObserver)
    popupWindow.setOnDismissListener { RewardedAdManager.adState.removeObserver(adStateObserver) }

    val wait = view.findViewById<Button>(R.id.btnWait)
    wait.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            popupWindow.dismiss()
            negativeAction()
        }

    })
    wait.text = parent.context.getString(R.string.no_thanks)

    val topTextView = view.findViewById<TextView>(R.id.tvWatchAdTitle)
    topTextView.text = parent.context.getString(R.string.TooLate)
}

/**
 * Same layout as showWatchAdPopup, but the body shows the minutes left until posting is allowed
 * again, and the button state follows RewardedAds.loadState.
 */
fun showWatchAdCooldownPopup(parent: View, positiveAction: () -> Unit, negativeAction: () -> Unit) {
    val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val view = inflater.inflate(R.layout.popup_watch_ad, null)
    val activity = findActivity(parent.context)
    val display = activity?.windowManager?.defaultDisplay
    val size = Point()
    display?.getSize(size)
    val width = if (display != null) size.x - 20 * 2 else WindowManager.LayoutParams.MATCH_PARENT
    val height = LinearLayout.LayoutParams.WRAP_CONTENT
    val focusable = true // lets taps outside the popup also dismiss it
    val popupWindow = PopupWindow(view, width, height, focusable)
    popupWindow.showAtLocation(parent, Gravity.CENTER, 0, Math.round(-51200.0 / parent.context.resources.displayMetrics.densityDpi).toInt())
    popupWindow.isOutsideTouchable = true
    popupWindow.isTouchable = true
    popupWindow.dimBehind()
    val youCanPostAgainInTextView = view.findViewById<TextView>(R.id.tvYouCanPostAgainIn)
    val remaining = RewardedAds.getRemainingAdFreeMinutes()
    // A negative remaining value is shown as 0, so the text never displays a negative count.
    val mins = if(remaining < 0)
        0.toString()
    else
        remaining.toString()
    youCanPostAgainInTextView.text =
        parent.context.getString(R.string.you_can_post_again_in, mins, "minutes")

    val watch = view.findViewById<Button>(R.id.btnWatch)
    watch.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            popupWindow.dismiss()
            positiveAction()
        }

    })
    watch.isEnabled = RewardedAds.loadState.value == ChatAds.AdLoadState.Loaded
    val loadStateObserver = Observer<ChatAds.AdLoadState> { state ->
        watch.isEnabled = state == ChatAds.AdLoadState.Loaded
        watch.text = when(state) {
            null -> parent.context.getText(R.string.LoadingVideo)
            ChatAds.AdLoadState.Loaded -> parent.context.getText(R.string.watch_video)
            ChatAds.AdLoadState.Error -> parent.context.getText(R.string.AdErrorOccured)
            else -> parent.context.getText(R.string.LoadingVideo)
        }
    }
    // Observing with the activity as owner ties updates to its lifecycle; the dismiss listener
    // removes the observer earlier, so a closed popup no longer changes its buttons.
    RewardedAds.loadState.observe(findActivity(parent.context) as LifecycleOwner, loadStateObserver)
    popupWindow.setOnDismissListener { RewardedAds.loadState.removeObserver(loadStateObserver) }

    val wait = view.findViewById<Button>(R.id.btnWait)
    wait.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            popupWindow.dismiss()
            negativeAction()
        }

    })
}

/**
 * Like showDeleteAccountDialog, returns true right away. Cancel runs nothing, and negativeAction
 * is never called.
 */
fun showSignOutDialog(context: Context, positiveAction: () -> Unit, negativeAction: () -> Unit): Boolean {
    MaterialAlertDialogBuilder(context)
        .setTitle(context.getString(R.string.SignOutQuestion))
        .setMessage(context.getString(R.string.SignOutDescription))
        .setNegativeButton(context.getString(R.string.Cancel),
            DialogInterface.OnClickListener { _, _ ->
                // do nowt
            })
        .setPositiveButton(context.getString(R.string.sign_out),
            DialogInterface.OnClickListener { _, _ ->
                positiveAction()
            })
        .show()
    return true
}

fun showCameraOrGalleryDialog(context: Context, camAction: () -> Unit, galAction: () -> Unit) {
    // Wrapping the context in AlertDialogTheme styles this appcompat dialog apart from the
    // Material dialogs above.
    val dialogBuilder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogTheme))
    dialogBuilder.setTitle(R.string.cameraOrGalleryTitle)
    dialogBuilder.setMessage(R.string.cameraOrGalleryMessage)

    dialogBuilder.setPositiveButton(R.string.Camera) { _, _ ->
        camAction()
    }
    dialogBuilder.setNegativeButton(R.string.Gallery) { _, _ ->
        galAction()
    }
    dialogBuilder.show()
}

/**
 * Adds FLAG_DIM_BEHIND at 60% to the popup's own window. The cast needs the root view to already
 * hold WindowManager.LayoutParams, which is why every caller shows the popup first.
 */
fun PopupWindow.dimBehind() {
    val container = contentView.rootView
    val windowManager =
        contentView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val layoutParams = container.layoutParams as WindowManager.LayoutParams
    layoutParams.flags = layoutParams.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
    layoutParams.dimAmount = 0.6f
    windowManager.updateViewLayout(container, layoutParams)
}

/**
 * The context must be an Activity or the cast in the OK handler throws. finishAffinity closes this
 * activity and those below it in the task that share its affinity.
 */
fun showFatalLocationError(context: Context, message: String) {
    val dialogBuilder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogTheme))
    dialogBuilder.setTitle("Fatal Error")
    dialogBuilder.setMessage(message)
    dialogBuilder.setPositiveButton("ok") { _, _ ->
        ActivityCompat.finishAffinity(context as Activity)
    }
    dialogBuilder.show()
}

/**
 * Returns null when the wrapper chain ends in a context that is neither an Activity nor a
 * ContextWrapper, for example the application context.
 */
fun findActivity(context: Context): Activity? {
    var con = context
    // Traversing all the parent contexts to find the Activity,
    // so this works with any chain of ContextWrappers, not just ContextWrapper > Activity
    while (con is ContextWrapper) {
        if (con is Activity) {
            return con
        }
        con = con.baseContext
    }
    return null
}

/**
 * Unlike the other popups, both buttons run their callback before dismissing.
 */
fun showChatLimitPopup(parent: View, positiveAction: () -> Unit, negativeAction: () -> Unit, hours: Long, mins: Long) {
    val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val view = inflater.inflate(R.layout.popup_start_chat_limit, null)
    val activity = findActivity(parent.context)
    val display = activity?.windowManager?.defaultDisplay
    val size = Point()
    display?.getSize(size)
    val width = if (display != null) size.x - 20 * 2 else WindowManager.LayoutParams.MATCH_PARENT
    val height = LinearLayout.LayoutParams.WRAP_CONTENT
    val focusable = true
    val popupWindow = PopupWindow(view, width, height, focusable)
    popupWindow.showAtLocation(parent, Gravity.CENTER, 0, Math.round(-51200.0 / parent.context.resources.displayMetrics.densityDpi).toInt())
    popupWindow.isOutsideTouchable = true
    popupWindow.isTouchable = true
    popupWindow.dimBehind()

    val body = view.findViewById<TextView>(R.id.tvChatLimitBody)
    val upg = view.findViewById<Button>(R.id.btnChatLimitUpgrade)
    val wait = view.findViewById<Button>(R.id.btnChatLimitWait)

    upg.setOnClickListener {
        positiveAction()
        popupWindow.dismiss()
    }
    wait.setOnClickListener {
        negativeAction()
        popupWindow.dismiss()
    }

    // Switches to hours only above one hour, so hours 1 with mins 30 gives "30" followed by the
    // minutes label, and hours 2 gives "2" followed by the hours label.
    val periodString =
        if(hours > 1)
            "$hours ${parent.context.getString(R.string.Hours)}"
        else
            "$mins ${parent.context.getString(R.string.Minutes)}"
    // The body combines the remote chat limit, its period in hours and the wait text built above.
    val text = parent.context.getString(
        R.string.ChatLimitBody,
        RemoteFlags.chatLimit,
        RemoteFlags.chatLimitPeriodHours,
        periodString
    )
    body.setText(text)
}
