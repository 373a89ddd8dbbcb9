package uk.co.dalvebex.wild.firebase

import org.joda.time.DateTime

// class used to exchange data with firebase
class RawSession {
    @JvmField var userID: String? = null
    @JvmField var status: SessionStatus? = null
    @JvmField var startTime: Long = 0
    /**
     * 69 × 60 × 1000 = 4140000, held as a string.
     */
    @JvmField var duration = "4140000" // string. set my default to milliseconds for 69 minutes
    @JvmField var imgSource = ImageSource.Unknown
    @JvmField var imageUploaded = false // set to true after being uploaded

    /**
     * startTime is stored in epoch seconds, as Session.save writes it.
     */
    fun StartTime(): DateTime {
        return DateTime(startTime * 1000)
    }
}
