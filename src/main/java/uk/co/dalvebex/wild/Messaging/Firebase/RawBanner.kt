/*
 * Banner data whose defaults give a hidden, empty banner with no link.
 */
package uk.co.dalvebex.wild.Messaging.Firebase

data class RawBanner(
        val visible: Boolean = false,
        val text: String = "",
        val link: String? = null
)
