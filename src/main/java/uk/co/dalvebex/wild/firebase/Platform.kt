/*
 * Enum of platform names; recordUserDetails stores the android constant for each user it records.
 */
package uk.co.dalvebex.wild.firebase

enum class Platform {
    android, ios, iOS
}
