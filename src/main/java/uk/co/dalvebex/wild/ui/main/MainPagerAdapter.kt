/*
 * Supplies the pages of the main pager. It shows two pages without a session and three with one,
 * inserting the profiles page at position 1 and moving the bubble page to 2. observeSession
 * subscribes to SessionData, and each change updates hasSession and calls notifyDataSetChanged.
 * Because getItemPosition returns POSITION_NONE, the pager then rebuilds every page. Tab titles
 * are icon-only spans.
 */
package uk.co.dalvebex.wild.ui.main

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.util.Log

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.viewpager.widget.PagerAdapter

import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.firebase.Session
import uk.co.dalvebex.wild.ui.login.MainViewModel

class MainPagerAdapter(fm: FragmentManager, private val context: Context) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * This stays false until SessionData first emits a non-null session, so the pager starts with
     * two pages.
     */
    private var hasSession = false
    private var observing = false

    /**
     * The icon and title are scratch values that each getPageTitle call overwrites before it
     * builds its span.
     */
    private var icon: Drawable = context.resources.getDrawable(R.drawable.ic_person)
    private var title: String = ""

    override fun getCount(): Int = if (hasSession) 3 else 2

    /**
     * The three fragments are created once with the adapter, and getItem returns these same
     * instances every time.
     */
    private val personPage: SessionFragment = SessionFragment()
    private val bubblePage: ChatDialogFragment = ChatDialogFragment()
    private val profilesPage: ProfilesFragment = ProfilesFragment()

    override fun getPageTitle(position: Int): CharSequence? {
        when (position) {
            0 -> {
                icon = context.resources.getDrawable(R.drawable.ic_person)
                title = ""
            }

            1 -> {
                icon = if (hasSession)
                    context.resources.getDrawable(R.drawable.ic_cougar_logo_icon)
                else
                    context.resources.getDrawable(R.drawable.ic_bubble)
                title = ""
            }

            2 -> {
                icon = context.resources.getDrawable(R.drawable.ic_bubble)
                title = ""
            }
        }

        // The image span covers index 0, replacing the first of the three spaces with the icon.
        // Since title is always empty, each tab shows only its icon.
        val builder = SpannableStringBuilder("   $title")
        try {
            icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
            builder.setSpan(ImageSpan(icon, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_POINT_MARK)
        } catch (ex: Exception) {
            // Any failure while sizing or attaching the icon is swallowed, and the plain-space
            // builder is returned.
            ex.message
        }

        return builder
    }

    /**
     * Every page reports POSITION_NONE because position 1 changes fragment when hasSession flips.
     */
    override fun getItemPosition(`object`: Any): Int = PagerAdapter.POSITION_NONE

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> personPage
            // Position 1 depends on hasSession, which is why every page must report POSITION_NONE
            // when the session changes.
            1 -> if (hasSession) profilesPage else bubblePage
            2 -> bubblePage
            else -> throw RuntimeException("Not implemented fragment with position $position")
        }
    }

    /**
     * Returning null means the adapter saves no fragment states for the pager.
     */
    override fun saveState(): Parcelable? = null

    fun observeSession(model: MainViewModel, owner: LifecycleOwner) {
        // The flag allows only one observer per adapter, however often this is called.
        if (!observing) {
            observing = true
            model.SessionData.observe(owner, object : Observer<Session?> {
                override fun onChanged(session: Session?) {
                    // hasSession is updated before notifyDataSetChanged, so getCount and getItem
                    // already see the new state during the refresh.
                    hasSession = session != null
                    synchronized(this@MainPagerAdapter) {
                        try {
                            notifyDataSetChanged()
                        } catch (ex: Exception) {
                            Log.e(
                                "MainFragmentPagerAdapte",
                                ex.message ?: "?"
                            )
                        }
                    }

                }
            })
        }
    }
}
