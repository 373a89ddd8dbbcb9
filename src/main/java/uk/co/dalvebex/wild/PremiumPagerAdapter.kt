/*
 * Supplies the ViewPager pages that present premium features. Each page is inflated from one
 * layout and filled with an icon, a title and a description chosen by its position. The page view
 * is also the key object the pager tracks: instantiateItem adds it to the container and returns
 * it, isViewFromObject compares a view with that key, and destroyItem removes it again.
 */
package uk.co.dalvebex.wild

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter

class PremiumPagerAdapter : PagerAdapter() {

    override fun getCount(): Int {
        return 5
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(container.context)
        // attachToRoot is false because the page is added to the container explicitly below.
        val layout = inflater.inflate(R.layout.premium_pager_fragment, container, false)
        val ico = layout.findViewById<ImageView>(R.id.prem_ico)
        val title = layout.findViewById<TextView>(R.id.prem_pdf_title)
        val textView = layout.findViewById<TextView>(R.id.prem_tv_description)

        // Each branch sets the same three views, and a position with no branch keeps the layout's
        // defaults.
        when (position) {
            0 -> {
                ico.setImageResource(R.drawable.ic_priority)
                title.text = MyApp.appContext.getString(R.string.TakePriorityTitle)
                textView.text = MyApp.appContext.getString(R.string.TakePriorityDesc)
            }
            1 -> {
                ico.setImageResource(R.drawable.ic_chatfire)
                title.text = MyApp.appContext.getString(R.string.UnlimitedChatRevivalsTitle)
                textView.text = MyApp.appContext.getString(R.string.UnlimitedChatRevivalsDesc)
            }
            2 -> {
                ico.setImageResource(R.drawable.ic_locateicon)
                title.text = MyApp.appContext.getString(R.string.LocateMatchTitle)
                textView.text = MyApp.appContext.getString(R.string.LocateMatchDesc)
            }
            3 -> {
                ico.setImageResource(R.drawable.ic_premium_selfie)
                title.text = MyApp.appContext.getString(R.string.SnappySelfiesTitle)
                textView.text = MyApp.appContext.getString(R.string.SnappySelfiesDesc)
            }
            4 -> {
                ico.setImageResource(R.drawable.ic_reset)
                title.text = MyApp.appContext.getString(R.string.SessionBoostTitle)
                textView.text = MyApp.appContext.getString(R.string.SessionBoostDesc)
            }
            5 -> {
                ico.setImageResource(R.drawable.ic_time)
                title.text = MyApp.appContext.getString(R.string.LongerSessionTitle)
                textView.text = MyApp.appContext.getString(R.string.LongerSessionDesc)
            }
        }

        // The page has to be added here and returned as the key, so that isViewFromObject and
        // destroyItem can match it later.
        container.addView(layout)
        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The key object is the page view returned by instantiateItem, so this cast holds.
        container.removeView(`object` as View)
    }
}
