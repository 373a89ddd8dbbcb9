/*
 * Lists the reasons a ban can carry, and each constant loads its own string resource, so the text
 * shown follows the device language. getLocalizedReason is abstract, so every constant must
 * override it, and a new reason will not compile without one. RawUserBan writes these constants to
 * a parcel by name and reads them back with valueOf, so renaming a constant changes what a parcel
 * must contain.
 */
package uk.co.dalvebex.wild.Messaging.Firebase

import android.content.Context

import uk.co.dalvebex.wild.R

enum class BanReason {
    Underage {
        override fun getLocalizedReason(context: Context): String {
            return context.resources.getString(R.string.banReasonUnderage)
        }
    },
    InappropriateImage {
        override fun getLocalizedReason(context: Context): String {
            return context.resources.getString(R.string.banReasonInappropriateImage)
        }
    },
    RudeOrAbusive {
        override fun getLocalizedReason(context: Context): String {
            return context.resources.getString(R.string.banReasonRudeOrAbusive)
        }
    },
    Spam {
        override fun getLocalizedReason(context: Context): String {
            return context.resources.getString(R.string.banReasonSpam)
        }
    },
    Catfishing {
        override fun getLocalizedReason(context: Context): String {
            return context.resources.getString(R.string.banReasonCatfishing)
        }
    },
    Selling {
        override fun getLocalizedReason(context: Context): String {
            return context.resources.getString(R.string.banReasonSelling)
        }
    },
    Other {
        override fun getLocalizedReason(context: Context): String {
            return context.resources.getString(R.string.banReasonOther)
        }
    };
    abstract fun getLocalizedReason(context: Context): String
}
