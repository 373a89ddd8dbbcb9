/*
 * Names the two billing periods a premium subscription can have.
 */
package uk.co.dalvebex.wild

enum class SubscriptionPlan {
    Monthly,
    Yearly
}
