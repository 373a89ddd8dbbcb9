/*
 * Names three session boost modes; each constant passes its own name as the constructor argument.
 */
package uk.co.dalvebex.wild.Messaging

enum class SessionBoostMode(value: String) {
    never("never"), activeSession("activeSession"), always("always");
}
