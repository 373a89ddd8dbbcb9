/*
 * Holds a user's ban details and passes them between components as a Parcelable. BannedUntilDT
 * turns the stored Long into a DateTime by choosing a time unit that gives a plausible year.
 */
package uk.co.dalvebex.wild.Messaging.Firebase

import android.os.Parcel
import android.os.Parcelable

import org.joda.time.DateTime

class RawUserBan(var type: BanType = BanType.Temporary, var reasontype: BanReason = BanReason.InappropriateImage, var BannedUntil: Long = DateTime.now().plusDays(1).millis, var reason: String? = null) : Parcelable {

    fun BannedUntilDT(): DateTime {
        // It first reads the value as seconds: 1,700,000,000 times 1000 lands in 2023 and is kept.
        // A millisecond value, like the default, lands far past 3000 and is read again as plain
        // milliseconds.
        var dt = DateTime(BannedUntil * 1000)

        // BannedUntil may hold seconds, milliseconds or a larger unit;
        // pick the scale that gives a plausible year.
        if (dt.year > 3000) {
            dt = DateTime(BannedUntil)
        }
        if (dt.year < 2000) {
            dt = DateTime(BannedUntil / 1000L)
        }

        return dt
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in the same order that createFromParcel reads them back. reason may be
     * null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type.name)
        parcel.writeString(reasontype.name)
        parcel.writeLong(BannedUntil)
        parcel.writeString(reason)
    }

    companion object CREATOR : Parcelable.Creator<RawUserBan> {
        override fun createFromParcel(parcel: Parcel): RawUserBan {
            // valueOf throws if a stored name matches no constant, and !! throws if the string is
            // null.
            return RawUserBan(BanType.valueOf(parcel.readString()!!),
                    BanReason.valueOf(parcel.readString()!!),
                    parcel.readLong(),
                    parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<RawUserBan?> {
            return arrayOfNulls(size)
        }
    }
}
