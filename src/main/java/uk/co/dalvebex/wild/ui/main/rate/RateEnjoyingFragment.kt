/*
 * Shows a rate-the-app card that moves through three stages. It starts by asking whether the user
 * enjoys the app. A yes answer swaps in the positive stage, which offers the store page, and a no
 * answer swaps in the negative stage, which offers a feedback email. Each stage is a new instance
 * of this fragment that replaces the current one in the ratecard container, and it carries its
 * stage in its arguments. onViewCreated sets the labels for the current stage and routes both
 * buttons to handlers that branch on that stage. The final choices write to PreferenceStore, and
 * some of them hide the parent's card.
 */
package uk.co.dalvebex.wild.ui.main.rate

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.joda.time.DateTime
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.ViewIds
import uk.co.dalvebex.wild.Messaging.buildUserIdFooter
import uk.co.dalvebex.wild.Messaging.preferences.PreferenceStore

class RateEnjoyingFragment : Fragment {

    /**
     * Enjoying is the first stage and the default. The other two stages are reached only by
     * tapping a button on the Enjoying stage.
     */
    enum class RateStage {
        Enjoying,
        PositiveResponse,
        NegativeResponse,
    }
    // Kept in the arguments, so a fragment the system recreates shows the same stage.
    private val stage: RateStage
        get() = arguments?.getSerializable("stage") as RateStage? ?: RateStage.Enjoying

    /**
     * The system recreates fragments through this public no-argument constructor. An instance
     * built this way has no arguments, so its stage reads as Enjoying.
     */
    constructor() {}
    /**
     * Only the button handlers use this constructor to build the follow-up stages.
     */
    private constructor(stage: RateStage) : this() {
        arguments = Bundle().apply { putSerializable("stage", stage) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_rate_enjoying, container, false)
    }

    /**
     * Hides the card in the parent fragment's view rather than removing this fragment. If there is
     * no parent, no parent view or no ratecard view, this method does nothing.
     */
    private fun hideRateCard() {
        parentFragment?.view?.findViewById<RelativeLayout>(R.id.ratecard)?.apply {
            visibility = RelativeLayout.GONE
        }
    }

    /**
     * Handles the second button, whose meaning depends on the stage: "not really" on Enjoying,
     * "later" on PositiveResponse and "no thanks" on NegativeResponse.
     */
    private fun handleNotReally() {
        when (stage) {
            RateStage.Enjoying -> {
                // If fragmentManager is null, no transaction is made and the card stays on
                // Enjoying. The replacement keeps the "rateFragment" tag, so every stage can be
                // found under the same tag.
                fragmentManager?.beginTransaction()?.run {
                    setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    replace(R.id.ratecard, RateEnjoyingFragment(RateStage.NegativeResponse), "rateFragment")
                    commit()
                }
            }
            RateStage.PositiveResponse -> {
                // Stores the current time as the last rating prompt and does not set
                // never-show-again.
                PreferenceStore.setLastRatingPrompted(DateTime.now())
                hideRateCard()
            }
            RateStage.NegativeResponse -> {
                PreferenceStore.setIsAppRatingNeverShowAgain(true)
                hideRateCard()
            }
        }
    }

    /**
     * Handles the first button. On Enjoying it advances the card, and on the later stages it
     * launches an outside app and sets never-show-again.
     */
    private fun handleYes(view: View) {
        when (stage) {
            RateStage.Enjoying -> {
                fragmentManager?.beginTransaction()?.run {
                    setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_right)
                    replace(R.id.ratecard, RateEnjoyingFragment(RateStage.PositiveResponse), "rateFragment")
                    commit()
                }
            }
            RateStage.PositiveResponse -> {
                val ctx = view.context
                try {
                    ctx.apply {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                    }
                } catch (anfe: android.content.ActivityNotFoundException) {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=${ctx.packageName}")))
                }
                PreferenceStore.setIsAppRatingNeverShowAgain(true)
            }
            RateStage.NegativeResponse -> {

                // Gets the version name for the email subject. If package info is not found, the
                // subject uses "1".
                val versionName = try {
                    this.context!!.packageManager.getPackageInfo(context!!.packageName, 0).versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                    "1"
                }

                // The recipient address comes from the remote config key androidFeedbackEmail.
                val addresses = arrayOf(FirebaseRemoteConfig.getInstance().getString("androidFeedbackEmail"))
                // A mailto URI with ACTION_SENDTO limits the apps offered to email apps. The
                // subject, body footer and recipients are passed as extras.
                val uri = Uri.fromParts("mailto", "", null)
                val intent = Intent(Intent.ACTION_SENDTO, uri).apply {
                    putExtra(Intent.EXTRA_SUBJECT, "App Feedback Version: $versionName")
                    putExtra(Intent.EXTRA_TEXT, buildUserIdFooter())
                    putExtra(Intent.EXTRA_EMAIL, addresses)
                }
                startActivity(Intent.createChooser(intent, "Send email..."))
                PreferenceStore.setIsAppRatingNeverShowAgain(true)
            }
        }

    }

    /**
     * Every label is chosen from the same stage value that the handlers read. A view recreated
     * from the arguments therefore shows text that matches how its buttons behave.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(ViewIds.rateTitle).apply {
            text = when(stage) {
                RateStage.Enjoying -> view.resources.getString(R.string.rate_enjoying_wild)
                RateStage.PositiveResponse -> view.resources.getString(R.string.rate_us)
                RateStage.NegativeResponse -> view.resources.getString(R.string.rate_leave_feedback)
            }
        }
        view.findViewById<Button>(ViewIds.btnYes).apply {
            text = when(stage) {
                RateStage.Enjoying -> view.resources.getString(R.string.rate_yes)
                RateStage.PositiveResponse -> view.resources.getString(R.string.rate_ok)
                RateStage.NegativeResponse -> view.resources.getString(R.string.rate_sure)
            }
        }
        view.findViewById<Button>(ViewIds.btnNotReally).apply {
            text = when(stage) {
                RateStage.Enjoying -> view.resources.getString(R.string.rate_not_really)
                RateStage.PositiveResponse -> view.resources.getString(R.string.rate_later)
                RateStage.NegativeResponse -> view.resources.getString(R.string.rate_no_thanks)
            }
        }
        // Both listeners are set after the labels. The view passed to handleYes supplies the
        // context used to open the store.
        view.findViewById<Button>(ViewIds.btnYes).setOnClickListener { handleYes(it) }
        view.findViewById<Button>(ViewIds.btnNotReally).setOnClickListener { handleNotReally() }
    }
}
