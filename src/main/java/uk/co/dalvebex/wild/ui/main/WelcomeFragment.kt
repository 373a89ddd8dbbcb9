/*
 * Shows one page of a welcome sequence: either a static logo or a looping Lottie animation, with a
 * heading and a subheading. The createWithSection factory stores the page number in the fragment's
 * arguments. onCreate copies that number into a PageViewModel. onCreateView then binds the two
 * TextViews to the model's title and subtitle LiveData before showSection picks the page. Each
 * animated page posts its own title and subtitle, which the observers write into the views.
 */
package uk.co.dalvebex.wild.ui.main

import android.content.res.Configuration
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import uk.co.dalvebex.wild.MyApp
import uk.co.dalvebex.wild.Messaging.Settings
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.formatDuration

class WelcomeFragment : Fragment() {

    /**
     * Assigned in onCreate, so it is ready before onCreateView uses it.
     */
    private lateinit var viewModel: PageViewModel

    /**
     * Assigned by findAnimationView in onCreateView; every show method needs it to be set first.
     */
    private lateinit var welcomeAnimation: LottieAnimationView
    private fun findAnimationView(view: View) {
        welcomeAnimation = view.findViewById<LottieAnimationView>(R.id.imgViewWelcome)
    }

    /**
     * Tints the current animation with colorPrimary; it is called only from showSelfieAnimation,
     * and only in night mode.
     */
    private fun applyNightColorFilter() {
        val primaryColor: Int = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
        val colorFilter: SimpleColorFilter = SimpleColorFilter(primaryColor)
        // The "**" key path matches every layer, so the color filter covers the whole animation.
        val keyPath: KeyPath = KeyPath("**")
        val colorCallback: LottieValueCallback<ColorFilter> = LottieValueCallback(colorFilter)
        welcomeAnimation.addValueCallback(keyPath, LottieProperty.COLOR_FILTER, colorCallback)
    }

    private fun showLogoImage() {
        welcomeAnimation.setImageResource(R.drawable.ic_logo_round)
    }

    private fun showSelfieAnimation() {
        welcomeAnimation.setAnimation(R.raw.selfie_welcome)
        welcomeAnimation.setRepeatCount(LottieDrawable.INFINITE)
        welcomeAnimation.setScaleType(ImageView.ScaleType.FIT_CENTER)
        welcomeAnimation.setScale(1.5f)
        welcomeAnimation.playAnimation()
        val ctx = context
        val resources = ctx?.getResources()
        val config = resources?.getConfiguration()
        // uiMode stays null when there is no context, so no tint is applied.
        var uiMode: Int? = null
        if (ctx != null && resources != null && config != null)
            // Masking keeps only the night bits, so other uiMode flags cannot change which branch
            // below is taken; for example, a night configuration yields UI_MODE_NIGHT_YES.
            uiMode = config.uiMode.and(Configuration.UI_MODE_NIGHT_MASK)
        // apply night mode filter
        when (uiMode) {
            Configuration.UI_MODE_NIGHT_YES -> applyNightColorFilter()
            Configuration.UI_MODE_NIGHT_NO -> {}
            Configuration.UI_MODE_NIGHT_UNDEFINED -> {}
        }

        // postValue hands the value to the main thread, so the observers update the TextViews on a
        // later main-thread pass rather than during this call.
        viewModel.title.postValue(getString(R.string.SnapASelfie))
        viewModel.subtitle.postValue(
                MyApp.appContext.getString(R.string.DressToImpress)
        )
    }

    private fun showMessageAnimation() {
        welcomeAnimation.setAnimation(R.raw.message)
        // At half speed, each loop takes twice the animation's normal length.
        welcomeAnimation.setSpeed(0.5f)
        welcomeAnimation.setRepeatCount(LottieDrawable.INFINITE)
        welcomeAnimation.setScaleType(ImageView.ScaleType.FIT_CENTER)
        welcomeAnimation.setScale(1f)
        welcomeAnimation.playAnimation()
        viewModel.title.postValue(getString(R.string.GetFlirting))
        viewModel.subtitle.postValue(
                getString(R.string.ChatWithNearby)
        )
    }

    private fun showHeartsAnimation() {
        welcomeAnimation.setAnimation(R.raw.fallinghearts)
        welcomeAnimation.setRepeatCount(LottieDrawable.INFINITE)
        welcomeAnimation.setScaleType(ImageView.ScaleType.FIT_CENTER)
        welcomeAnimation.setScale(1f)
        welcomeAnimation.playAnimation()

        // A new Settings is created on each call, only to read durationMins.
        val settings: Settings = Settings()
        viewModel.title.postValue(getString(R.string.MeetTonight))
        // The subtitle ends with the duration from Settings, formatted by formatDuration.
        viewModel.subtitle.postValue(
                getString(R.string.WillExpire) + " " + formatDuration(settings.durationMins)
        )
    }

    /**
     * Sections 1 to 4 map to the logo and the three animations; any other number, such as 0 or 5,
     * falls back to the logo.
     */
    private fun showSection(sectionNumber: Int) {
        when (sectionNumber) {
            1 -> showLogoImage()
            2 -> showSelfieAnimation()
            3 -> showMessageAnimation()
            4 -> showHeartsAnimation()
            else -> { showLogoImage() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(PageViewModel::class.java)
        // Without arguments, the page is section 1. With arguments that lack the key, getInt
        // returns 0, which showSection also shows as the logo.
        val index: Int = when (null != this.arguments) {
            true -> this.requireArguments().getInt(ARG_SECTION_NUMBER)
            else -> 1
        }
        // Stored in the view model so that onCreateView reads the section from there.
        viewModel.setSectionNumber(index)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        val root = inflater.inflate(R.layout.fragment_welcome, container, false)
        // grab views and initialise
        val headingTV: TextView = root.findViewById(R.id.tvWelcomeHeading)
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, and
        // onCreateView registers a fresh one if the view is recreated.
        viewModel.title.observe(
                this@WelcomeFragment.viewLifecycleOwner,
                HeadingObserver<String>(headingTV)
        )
        val subheadingTV: TextView = root.findViewById(R.id.tvWelcomeSubheading)
        viewModel.subtitle.observe(
                this@WelcomeFragment.viewLifecycleOwner,
                SubheadingObserver<String>(subheadingTV)
        )
        findAnimationView(root)
        // Must come after findAnimationView, because every show method uses welcomeAnimation.
        showSection(viewModel.getSectionNumber())
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
        * The fragment argument representing the section number for the fragment.
            */
        private const val ARG_SECTION_NUMBER = "section_number"

        /**
        * Returns a new instance of this fragment for the given section
         * number.
        */
        @JvmStatic
        fun createWithSection(sectionNumber: Int): WelcomeFragment {
            // The section number travels in the arguments Bundle so that onCreate can read it,
            // including after the fragment is recreated.
            val fragment = WelcomeFragment()
            val args = Bundle()
            args.putInt(ARG_SECTION_NUMBER, sectionNumber)
            fragment.arguments = args
            return fragment
        }

    }

    /**
     * Writes each posted title into the heading view; a null value leaves the view empty.
     */
    internal class HeadingObserver<T>(private val headingTV: TextView) :
            Observer<String> {
        override fun onChanged(title: String?) {
            headingTV.text = title
        }
    }

    /**
     * Writes each posted subtitle into the subheading view, the same way HeadingObserver handles
     * the heading.
     */
    internal class SubheadingObserver<T>(private val subheadingTV: TextView) :
            Observer<String> {
        override fun onChanged(subtitle: String?) {
            subheadingTV.text = subtitle
        }
    }
}
