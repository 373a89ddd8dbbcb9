/*
 * Hosts the settings screen: the activity shows a SettingsFragment plus version and user ID
 * labels, and the fragment builds its preferences from XML and wires click actions for
 * subscription management and account deletion. Subscription clicks branch on UserProperties
 * premium and status, opening either PremiumActivity or the Google Play subscriptions page.
 * Settings are pushed to Firebase on every pause, and finishing reports RESULT_OK with this class
 * name to the caller.
 */
package uk.co.dalvebex.wild

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.firebase.analytics.FirebaseAnalytics
import uk.co.dalvebex.wild.Messaging.Preferences
import uk.co.dalvebex.wild.Messaging.dialogs.showDeleteAccountDialog
import uk.co.dalvebex.wild.Messaging.userstate.signOut
import uk.co.dalvebex.wild.billing.PlayBilling

class PreferencesActivity : AppCompatActivity() {
    /**
     * The result must be set before super.finish(), so the caller sees RESULT_OK and can read the
     * PreviousActivity extra to tell which screen returned.
     */
    override fun finish() {
        val returnIntent = Intent()
        returnIntent.putExtra("PreviousActivity", PreferencesActivity::class.java.simpleName)
        setResult(Activity.RESULT_OK, returnIntent)

        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Forces light mode on first creation only; recreate() rebuilds the activity with a saved
        // state bundle, so the second pass skips this block instead of looping, while the rest of
        // this onCreate still runs.
        if (savedInstanceState == null) {
            delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            recreate()
        }
        setContentView(R.layout.settings_activity)
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, SettingsFragment())
                .commit()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<TextView>(ViewIds.tvVersionString).text = packageManager
                .getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(ViewIds.tvUserID).text = UserProperties.GetUserID()
    }

    /**
     * Runs on every pause, so changes made in the fragment are sent however the user leaves the
     * screen.
     */
    override fun onPause() {
        super.onPause()
        Preferences.pushSettingsToFirebase()
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onDestroyView() {
            super.onDestroyView()
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
            val genderPref = findPreference<Preference>("gender")

            // The gender preference stays visible but cannot be edited here.
            genderPref?.setEnabled(false)

            val manageSubscriptionPref = findPreference<Preference>(getString(R.string.btnManageSubscription))

            // A user who is not premium and whose status is not ON_HOLD, IN_GRACE_PERIOD or PAUSED
            // goes to PremiumActivity; e.g. a non-premium user in grace period gets the Play
            // subscriptions page instead. A null status counts as not on hold.
            val manageSubscription = {
                var isSubOnHold = false

                val subStatus = UserProperties.subscriptionStatus.value
                if (subStatus != null) {
                    when (subStatus) {
                        SubscriptionState.SUBSCRIPTION_ON_HOLD, SubscriptionState.SUBSCRIPTION_IN_GRACE_PERIOD, SubscriptionState.SUBSCRIPTION_PAUSED -> isSubOnHold = true
                        else -> {
                        }
                    }
                }

                if (!UserProperties.premium && !isSubOnHold) {
                    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity().applicationContext)
                    mFirebaseAnalytics.logEvent("androidSettingsPremiumClicked", null)
                    val i = Intent(requireActivity().applicationContext, PremiumActivity::class.java)
                    i.putExtra("source", "SettingsPremiumBtn")
                    startActivity(i)
                } else { // Premium or on hold, so open subscriptions on Google Play
                    // Any plan other than Monthly, including null, resolves to the yearly SKU.
                    val productId = if (UserProperties.subscriptionPlan == SubscriptionPlan.Monthly) PlayBilling.monthlySku else PlayBilling.yearlySku
                    val uri: Uri = Uri.parse("https://play.google.com/store/account/subscriptions?sku="+productId+"&package="+context?.packageName)
                    val webIntent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(webIntent)
                }
                Unit
            }

            val manageSubscriptionPrefListener = PreferenceClickAdapter(manageSubscription)

            manageSubscriptionPref?.setOnPreferenceClickListener(manageSubscriptionPrefListener)

            val deleteAccountPref = findPreference<Preference>(getString(R.string.btnDeleteAccount))

            val deleteAccount = {
                signOut(requireContext(), true)
            }

            // showDeleteAccountDialog's Boolean result becomes this listener's return value; it
            // receives deleteAccount and an empty lambda as its two callbacks.
            deleteAccountPref?.setOnPreferenceClickListener {
                showDeleteAccountDialog(requireContext(), deleteAccount, {})
            }

            // Non-premium users get the title and summary from txtWildFireTitlePref and
            // TapFindMore instead of the XML ones.
            if (!UserProperties.premium) {
                manageSubscriptionPref?.title = getString(R.string.txtWildFireTitlePref)
                manageSubscriptionPref?.summary = getString(R.string.TapFindMore)
            }
        }

        /**
         * Implements both the AndroidX and the framework android.preference click listener,
         * forwarding either call to the same action and returning true to mark the click handled.
         */
        class PreferenceClickAdapter(private val action: () -> Unit) : Preference.OnPreferenceClickListener,
                android.preference.Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                action()
                return true
            }

            override fun onPreferenceClick(preference: android.preference.Preference?): Boolean {
                action()
                return true
            }
        }
    }
}
