/*
 * Callback that Settings invokes after each completed refresh of its values.
 */
package uk.co.dalvebex.wild.Messaging

interface SettingsListener {
    fun onSettingsChanged()
}
