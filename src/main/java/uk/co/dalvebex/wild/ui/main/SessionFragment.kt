/*
 * Runs the active-session screen: the toolbar menu, a pop-up on the session timer that can end the
 * session, and a banner for paused, on-hold or grace-period subscriptions. onCreateView binds the
 * layout to the activity-scoped MainViewModel and sets cameraReady from the session expiry stored
 * in the activity's preferences. It also keeps that stored expiry updated as SessionData changes.
 * onViewCreated wires the toolbar and the timer pop-up. onActivityResult turns a camera or gallery
 * result into a compressed image, face-checks it when enabled, and saves a new Session under the
 * "sessions" database node.
 */
package uk.co.dalvebex.wild.ui.main

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import id.zelory.compressor.Compressor
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import java.io.File
import java.io.IOException
import uk.co.dalvebex.wild.copyStreamToFile
import uk.co.dalvebex.wild.LocationTracker
import uk.co.dalvebex.wild.MyApp
import uk.co.dalvebex.wild.PreferencesActivity
import uk.co.dalvebex.wild.PremiumActivity
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.SubscriptionPlan
import uk.co.dalvebex.wild.SubscriptionState
import uk.co.dalvebex.wild.TempFiles
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.billing.PlayBilling
import uk.co.dalvebex.wild.binding.FragmentSessionBinding
import uk.co.dalvebex.wild.firebase.ImageSource
import uk.co.dalvebex.wild.firebase.Session
import uk.co.dalvebex.wild.firebase.SessionStatus
import uk.co.dalvebex.wild.Messaging.FaceDetection
import uk.co.dalvebex.wild.Messaging.buildUserIdFooter
import uk.co.dalvebex.wild.Messaging.dialogs.showSignOutDialog
import uk.co.dalvebex.wild.Messaging.userstate.signOut
import uk.co.dalvebex.wild.ui.login.MainViewModel

class SessionFragment() : CoroutineFragment() {

    /**
     * Assigned in onViewCreated from the layout's session toolbar, after which it is used with
     * non-null assertions.
     */
    private var toolbar: Toolbar? = null
    private var analytics: FirebaseAnalytics? = null
    /**
     * Set only by openPreferences; while it is true, each onResume recreates the host activity.
     */
    private var needsRecreate: Boolean = false
    /**
     * Holds the forever observer added in onCreateView so onDestroyView can remove that exact
     * instance.
     */
    private var sessionObserver: Observer<Session?>? = null

    /**
     * Sends user feedback email with custom subject
     */
    private fun sendFeedbackEmail() {

        // If the package lookup fails, the version falls back to "1", giving the subject "App
        // Feedback Version: 1".
        var versionName: String = ""
        try {
            val packageInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0)
            versionName = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            versionName = "1"
        }

        val message = "App Feedback Version: $versionName"

        val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // The recipient address is read from the remote config key, so it can change without a new
        // build.
        val emailAddress: String = remoteConfig.getString("androidFeedbackEmail")

        val addressees = arrayOf("$emailAddress")

        // A mailto URI with an empty address limits handlers to email apps, and the real recipient
        // is passed through EXTRA_EMAIL.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null))
        intent.putExtra(Intent.EXTRA_SUBJECT, message)
        intent.putExtra(Intent.EXTRA_TEXT, buildUserIdFooter())
        intent.putExtra(Intent.EXTRA_EMAIL, addressees)
        startActivity(Intent.createChooser(intent, getString(R.string.SendEmailTitle)))
    }

    /**
     * Sets the banner title for the three matching states and then shows the card; any other state
     * hides the card and leaves the title unchanged. For example, SUBSCRIPTION_ON_HOLD sets the
     * SubscriptionHold text and makes the card VISIBLE. A null card skips only the visibility
     * changes.
     */
    private fun showSubscriptionStatus(
        subscriptionState: SubscriptionState,
        notificationCardView: CardView?,
        bannerTitle: TextView
    ) {
        // Only these three states show the banner. Any other state hides it.
        when (subscriptionState) {

            SubscriptionState.SUBSCRIPTION_PAUSED -> {
                bannerTitle.text = getString(R.string.SubscriptionPaused)
            }
            SubscriptionState.SUBSCRIPTION_ON_HOLD -> {
                bannerTitle.text = getString(R.string.SubscriptionHold)
            }

            SubscriptionState.SUBSCRIPTION_IN_GRACE_PERIOD -> {
                bannerTitle.text = getString(R.string.SubscriptionGrace)
            }
            else -> {
                notificationCardView?.visibility = View.GONE
                return
            }
        }
        notificationCardView?.visibility = View.VISIBLE
    }


    /**
     * Used as the positive button of the no-face dialog, so pressing OK only closes the dialog.
     */
    object NoOpDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Do nothing
        }

    }

    /**
     * Passed as the negative action of the sign-out dialog, so cancelling leaves the user signed
     * in.
     */
    object NoOpAction : () -> Unit {
        override fun invoke() {
            // Do nothing.
        }

    }

    private fun openPreferences() {
        // Set before leaving so that when this fragment resumes after the preferences screen,
        // onResume recreates the activity.
        needsRecreate = true;
        val intent: Intent = Intent(requireActivity().applicationContext, PreferencesActivity::class.java)
        // Started through the activity, so the result with PREFERENCES_REQUEST_CODE goes to the
        // activity's onActivityResult, not this fragment's.
        requireActivity().startActivityForResult(intent, PREFERENCES_REQUEST_CODE)
    }

    private fun openPremiumScreen() {
        // Both events are logged on each tap; if analytics is still null, neither is logged.
        analytics?.logEvent("androidPremiumMenuButtonClicked", null)
        analytics?.logEvent("a869b_PremiumMenuButtonClicked", null)
        val intent: Intent = Intent(requireActivity(), PremiumActivity::class.java)
        intent.putExtra("source", "androidPremiumMenuBtn")
        startActivity(intent)
    }

    private fun logout() {
        // Clearing the activity's store drops every ViewModel held there, including the shared
        // MainViewModel, before signOut runs.
        val store = requireActivity().viewModelStore
        store.clear()
        signOut(requireContext(), false)
    }

    /**
     * Performs action associated with the item selected by user in the menu.
     */
    private fun handleMenuItem(menuItem: MenuItem): Boolean {
        // Ids with no matching branch do nothing, yet the method still returns true, so every
        // click counts as handled.
        when (menuItem.itemId) {

            R.id.preferences -> openPreferences()
            // logout runs only if the user confirms in the sign-out dialog.
            R.id.logout -> showSignOutDialog(
                requireContext(), positiveAction = ::logout, negativeAction = NoOpAction
            )
            R.id.btn_contact_us -> sendFeedbackEmail()
            R.id.btn_premium -> openPremiumScreen()
        }
        return true

    }

    /**
     * Assumes the host is MainActivity; the cast throws for any other host.
     */
    private fun returnToMainActivity() {
        (activity as MainActivity).refreshFragments()
    }

    override fun onResume() {
        super.onResume()
        if (needsRecreate) {
            activity?.recreate()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val tvSessionTime = view.findViewById<TextView>(R.id.tvSessionTimeRemaining)
        tvSessionTime.setOnClickListener(object : View.OnClickListener {


            override fun onClick(v: View?) {

                // A session is open only when SessionData has a value, so taps on the timer do
                // nothing otherwise.
                if (mViewModel.SessionData.value == null) {
                    // No active session, so no point in showing pop-up.
                    return
                }
                val inflater: LayoutInflater =
                    MyApp.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Inflated without a parent, so the WRAP_CONTENT sizes passed to PopupWindow
                // decide its size.
                val popupView: View = inflater.inflate(R.layout.popup_session_info, null)

                // create the popup window
                val width = LinearLayout.LayoutParams.WRAP_CONTENT
                val height = LinearLayout.LayoutParams.WRAP_CONTENT
                val focusable = true // lets taps outside the popup also dismiss it

                var popup = PopupWindow(popupView, width, height, focusable)
                popup.showAtLocation(v, Gravity.TOP, 0, 0)
                // Any touch on the pop-up body closes it and is consumed, so only the End Session
                // button acts on the session.
                popupView.setOnTouchListener(object : View.OnTouchListener {

                    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                        popup.dismiss() // Dismiss when the popup is touched.
                        return true
                    }
                })
                // Set up the "End Session" button.
                val endSessionBtn = popupView.findViewById<Button>(R.id.btnEndSession)
                endSessionBtn.setOnClickListener(object : View.OnClickListener {

                    override fun onClick(v: View?) {
                        // Ends the session through the view model with the tapped button, then
                        // closes the pop-up.
                        mViewModel.endSession(v!!)
                        popup.dismiss()
                    }

                })
            }

        })

        tvSessionTime.setClickable(true)
        /* Set up the toolbar*/

        toolbar = view.findViewById<Toolbar>(R.id.sessionToolbar)
        toolbar!!.inflateMenu(R.menu.menu_main) // Inflate the menu for the toolbar.
        // Hide the premium option if user is premium.
        val premiumBtn = toolbar!!.getMenu().getItem(2)
        premiumBtn.setVisible(!UserProperties.premium)

        // Set an OnMenuItemClickListener to handle menu item clicks
        toolbar!!.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {

            override fun onMenuItemClick(item: MenuItem?): Boolean {
                // Every menu click is passed to handleMenuItem, which returns true.
                return handleMenuItem(item!!)
            }
        })
    }

    /**
     * Called when an activity returns a result.
     * @param requestCode The request code passed to startActivityForResult.
     * @param resultCode The result code.
     * @param data The returned Intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Camera (1, 3) and gallery (2) requests.
        if (requestCode == 1 || requestCode == 3
            || requestCode == 2
        ) {
            // Return if the result was not successful.
            if (resultCode != Activity.RESULT_OK) {
                // A cancelled or failed capture returns before the view model flags are changed.
                return
            }

            // These flags are set to true before the image is processed and remain true even if a
            // later step returns early.
            val mainViewModel = MainViewModel.CurrentInstance()
            mainViewModel.optionsEnabled.postValue(true)
            mainViewModel.cameraReady.postValue(true)
            // The new session starts now, is active, and lasts the number of minutes in the
            // current settings.
            val currSession = Session(
                DateTime.now(),
                SessionStatus.active, mViewModel.settings.durationMins
            )

            val database = FirebaseDatabase.getInstance()
            // Sessions are stored under the "sessions" node.
            val sessionsRef = database.reference.child("sessions")
            // Reads the latest location value once. If there is none, only an error is logged and
            // the session is still created.
            val currentLocation = MainViewModel.observeGeoLocations().value

            if (currentLocation != null) {
                // Store the current location for this user.
                LocationTracker.saveLocation(UserProperties.GetUserID(), currentLocation)
            } else {
                Log.e("SessionFragment", "No location to save along-side session data.")
            }
            // Camera is the default source; it is replaced with Gallery only after a successful
            // copy from a data URI.
            currSession.setImgSource(ImageSource.Camera)
            // A gallery pick, or any result carrying a data URI, is copied into the temporary image
            // file.
            if (requestCode == 2 || data?.data != null) {
                // The selected content is copied over the full-size temp image so the compression
                // step below reads the same file as it does for camera captures.
                try {
                    val inStream = requireContext().contentResolver.openInputStream(data!!.data!!)
                    copyStreamToFile(inStream!!, TempFiles.getFullImageFile())
                } catch (ex: IOException) {
                    ex.printStackTrace()
                    // Without the whole image the session cannot be created.
                    return
                }
                // Mark the image as coming from the gallery.
                currSession.setImgSource(ImageSource.Gallery)
            }
            // If compression throws IOException, there is no image and no session is created.
            var imgFile: File? = null
            try {
                // Compressor writes a smaller copy of the full image. That copy is passed to
                // TempFiles.setCustomDirectory and is also the file checked for a face.
                imgFile = Compressor(MyApp.appContext).compressToFile(TempFiles.getFullImageFile())
            } catch (e: IOException) {
                e.printStackTrace()
                return
            }
            TempFiles.setCustomDirectory(imgFile)
            // When required, check that a face is present before saving the session.
            if (FaceDetection.isFaceDetectionEnabled()) {
                (activity as MainActivity)
                    .launch {
                        if (FaceDetection.faceIsPresent(imgFile!!)) {
                            // push() creates a new child under "sessions" with a generated key, so
                            // each saved session gets its own entry.
                            currSession.save(sessionsRef.push())
                            mViewModel.uploadProfileImage(currSession)
                            returnToMainActivity()
                            // Log a Session Created event in Google Analytics.
                            analytics!!.logEvent("SessionFragment_SessionCreated", null)

                        } else {
                            // The dialog is built and shown through runOnUiThread. Setting
                            // cameraReady to false blocks the camera until it is set true again.
                            activity?.runOnUiThread(object : Runnable {
                                override fun run() {
                                    // Show Dialog to user to explain that a face wasn't detected.
                                    val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
                                    builder.setMessage(getString(R.string.NoFace))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.OK), NoOpDialogListener)
                                    val noFaceDialog: AlertDialog = builder.create()
                                    noFaceDialog.show()
                                    mViewModel.cameraReady.postValue(false)
                                }

                            })
                        }
                    }
            } else {
                // Create the session without a face check.
                currSession.save(sessionsRef.push())
                mViewModel.uploadProfileImage(currSession)
                returnToMainActivity()
                analytics!!.logEvent("SessionFragment_SessionCreated", null)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Created here because this is the first lifecycle step that uses it; event logging
        // elsewhere depends on this value.
        analytics = FirebaseAnalytics.getInstance(requireContext())

        if (activity != null && isAdded) {
            // Scoped to the activity, so this fragment shares one MainViewModel with the activity
            // and its other fragments. mViewModel is assigned only when the fragment is attached.
            mViewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
        }
        // Inflate the layout for this fragment
        val binding = FragmentSessionBinding.inflate(inflater, container, false)
        binding.setViewModel(mViewModel)
        // Lets the binding's LiveData expressions update automatically with this fragment's
        // lifecycle.
        binding.lifecycleOwner = this

        if (activity != null && isAdded) {
            val activity = activity
            val prefs = activity!!.getPreferences(Context.MODE_PRIVATE)
            // Runs only when no session is loaded. A missing stored value defaults to one hour
            // ago, so cameraReady becomes false. A stored expiry of 10:30 checked at 10:00 gives
            // true.
            if (mViewModel.SessionData.value == null) {
                // Check whether previous session is still active.
                val defaultValue = DateTime.now().minusHours(1)
                val sessionExpiry = prefs.getLong("LastSessionExpires", defaultValue.millis)
                if (DateTime(sessionExpiry).isAfter(DateTime.now())) {
                    mViewModel.cameraReady.postValue(true)
                } else {
                    mViewModel.cameraReady.postValue(false)
                }
            }
            /**
             * Keep the stored expiry time of the current session up to date.
             */
            mViewModel.SessionData.observeForever(object : Observer<Session?> {
                override fun onChanged(session: Session?) {
                    val editor = prefs.edit()
                    // Stores start time plus session duration; for example, a 09:00 start with 30
                    // minutes stores 09:30 in millis. A null session or start time stores 0.
                    editor.putLong(
                        "LastSessionExpires",
                        (session?.startTime?.plusMinutes(mViewModel.settings.durationMins)?.millis ?: 0)
                    )
                    // commit writes synchronously, so the expiry is stored before the next step
                    // runs.
                    editor.commit()
                    // A stored value of 0 means there is no session to time, so the camera is
                    // marked not ready.
                    if ((session?.startTime?.plusMinutes(mViewModel.settings.durationMins)?.millis
                            ?: 0) == 0L
                    ) {
                        mViewModel.cameraReady.postValue(false);
                    }
                }

            }.also { sessionObserver = it })
        }

        val notificationCardView = binding.root.findViewById<CardView>(R.id.notificationCV)
        val fixButton = binding.root.findViewById<Button>(R.id.btnFix)
        val bannerTitle = binding.root.findViewById<TextView>(R.id.tvBannerTitle)

        // Chooses the monthly SKU only for the Monthly plan and the yearly SKU for any other plan.
        // It then opens the store's subscription page for that SKU and this package with
        // ACTION_VIEW.
        val manageSubscription: () -> Unit = {
            val sku = when (UserProperties.subscriptionPlan) {
                SubscriptionPlan.Monthly -> PlayBilling.monthlySku;
                else -> {
                    PlayBilling.yearlySku
                }
            }
            val packageName = context?.getPackageName()
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                    "https://play.google.com/store/account/subscriptions?sku="
                            + sku + "&package=" + packageName
                )
            )
            startActivity(intent);

        }

        val dismissButton = binding.root.findViewById<Button>(R.id.btnDismiss)
        // Hides the banner only until subscriptionStatus emits again, when showSubscriptionStatus
        // decides visibility afresh.
        dismissButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                notificationCardView.visibility = View.GONE
            }
        })
        fixButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                manageSubscription()
            }
        })

        // Observed with the view's lifecycle, so updates stop when the view is destroyed.
        UserProperties.subscriptionStatus
            .observe(viewLifecycleOwner, object : Observer<SubscriptionState> {

                override fun onChanged(subscriptionState: SubscriptionState) {
                    showSubscriptionStatus(subscriptionState, notificationCardView, bannerTitle)
                }

            })

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the forever observer added in onCreateView; without this it would keep writing
        // to the preferences after the view is gone.
        sessionObserver?.let { mViewModel.SessionData.removeObserver(it) }
    }

    companion object {
        /**
         * Request code for the preferences screen; it is sent through the activity, so the
         * activity receives the result.
         */
        val PREFERENCES_REQUEST_CODE: Int = 23
    }
}
