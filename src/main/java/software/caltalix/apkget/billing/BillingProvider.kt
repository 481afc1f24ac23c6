package software.caltalix.apkget.billing

/**
 * What the billing part asks of the screen that hosts it.
 */
interface BillingProvider {
    fun isPremiumPurchased(): Boolean
}
