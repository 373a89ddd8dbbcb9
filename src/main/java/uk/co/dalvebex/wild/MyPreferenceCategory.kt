/*
 * Recolors a preference category's title on each bind. After PreferenceCategory binds the row, the
 * title is set to colorPrimary through MyApp's context. If that throws, a fixed hex color is used
 * and the error is logged.
 */
package uk.co.dalvebex.wild

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

class MyPreferenceCategory : PreferenceCategory {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val titleView = holder.findViewById(android.R.id.title) as TextView
        try {
            // If MyApp.onCreate has not set the lateinit context yet, reading it throws, and the
            // fallback color applies.
            titleView.setTextColor(ContextCompat.getColor(MyApp.getContext(), R.color.colorPrimary))
        } catch (e: Exception) {
            titleView.setTextColor(Color.parseColor("#C971A3"))
            Log.e("PreferencesActivity", e.message!!)
        }
    }
}
