/*
 * Links BillingManager to MainActivity. updateListener passes setup completion on to the activity.
 * Once any purchase holds Core.PREMIUM_SKU_ID in PURCHASED state, it sets isPremium and calls
 * premiumPurchased on the UI thread. Nothing here ever sets isPremium back to false.
 */
package software.caltalix.apkget.billing

import com.android.billingclient.api.Purchase
import software.caltalix.apkget.MainActivity
import software.caltalix.apkget.core.Core

/**
 * Hands what billing reports on to MainActivity.
 */
class MainViewController(private val activity: MainActivity) {
    private var isPremium = false

    val updateListener = object : BillingManager.BillingUpdatesListener {
        override fun onBillingClientSetupFinished() {
            activity.onBillingManagerSetupFinished()
        }

        override fun onPurchasesUpdated(purchases: List<Purchase>) {
            if (purchases.any { it.skus.contains(Core.PREMIUM_SKU_ID) && it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                isPremium = true
                activity.runOnUiThread { activity.premiumPurchased() }
            }
        }
    }

    fun isPremiumPurchased() = isPremium
}
