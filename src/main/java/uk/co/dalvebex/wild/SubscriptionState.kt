package uk.co.dalvebex.wild

/**
 * None means no state has been recorded. The other values name subscription notification events.
 */
enum class SubscriptionState {
    None,
    SUBSCRIPTION_RECOVERED,         /* A subscription was recovered from account hold. */
    SUBSCRIPTION_RENEWED,           /* An active subscription was renewed. */
    SUBSCRIPTION_CANCELED,          /* A subscription was either voluntarily or involuntarily cancelled. For voluntary cancellation, sent when the user cancels. */
    SUBSCRIPTION_PURCHASED,         /* A new subscription was purchased. */
    SUBSCRIPTION_ON_HOLD,           /* A subscription has entered account hold (if it's supported by the developer). */
    SUBSCRIPTION_IN_GRACE_PERIOD,   /* A subscription has entered grace period (if it's supported by the developer). */
    SUBSCRIPTION_RESTARTED,         /* User has reactivated their subscription from Play  > Account > Subscriptions (requires opt-in for subscription restoration). */
    SUBSCRIPTION_PRICE_CHANGE_CONFIRMED, /* A subscription price change has successfully been confirmed by the user. */
    SUBSCRIPTION_DEFERRED,          /* A subscription's recurrence time has been extended. */
    SUBSCRIPTION_PAUSED,            /* A subscription has been paused. */
    SUBSCRIPTION_PAUSE_SCHEDULE_CHANGED, /* A subscription pause schedule has been changed. */
    SUBSCRIPTION_REVOKED,           /* A subscription has been revoked from the user before the expiration time. */
    /**
     * The subscription has passed its expiry time.
     */
    SUBSCRIPTION_EXPIRED
}
