/*
 * Holds one chat message: its creation timestamp, the sender's and recipient's IDs and names, and
 * optional text content and URL.
 */
package uk.co.dalvebex.wild.ui.main.FirebaseChat

import com.google.firebase.Timestamp

class RawMessage {
    /**
     * The default is Timestamp(1, 1) rather than null, so created always has a value even after
     * the empty constructor.
     */
    var created: Timestamp = Timestamp(1, 1)
    var senderID: String = ""
    var senderName: String = ""
    var recipientID: String = ""
    var recipientName: String = ""
    var content: String? = null
    var url: String? = null

    /**
     * The empty constructor keeps every default; the full one sets each field from its argument.
     */
    constructor()
    constructor(
        content: String?, created: Timestamp,
                senderID: String, senderName: String,
                recipientID: String, recipientName: String,
        url: String?) {
        this.content = content
        this.created = created
        this.senderID = senderID
        this.senderName = senderName
        this.recipientID = recipientID
        this.recipientName = recipientName
        this.url = url
    }
}
