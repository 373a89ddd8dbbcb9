/*
 * The kind of ban length, written to parcels by its constant name.
 */
package uk.co.dalvebex.wild.Messaging.Firebase

enum class BanType {
    Temporary,
    Permanent
}
