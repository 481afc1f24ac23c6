/*
 * Wraps a Play Billing client for one activity. Construction starts the connection. A successful
 * setup notifies the listener and then replays the in-app purchases already owned through
 * onPurchasesUpdated. That method acknowledges newly bought items before handing the list to the
 * listener. initiatePurchaseFlow looks up one SKU's details and opens the store's purchase screen
 * with them. The listener gets replayed and fresh purchases through the same callback, so it can
 * see one purchase more than once.
 */
package software.caltalix.apkget.billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug

/**
 * Connects to the store at once. billingClientResponseCode stays -1 until setup answers, then holds
 * setup's response code.
 */
class BillingManager(private val activity: Activity,
                     private val updatesListener: BillingUpdatesListener) : PurchasesUpdatedListener, AnkoLogger {

    /**
     * BillingManager calls these from billing callbacks. onPurchasesUpdated only ever receives a
     * non-null list that came with an OK response.
     */
    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished()
        fun onPurchasesUpdated(purchases: List<Purchase>)
    }

    var billingClientResponseCode = -1
        private set

    /**
     * Passing this as the listener sends the results of launchBillingFlow to onPurchasesUpdated
     * below. The library's build() rejects a client that lacks enablePendingPurchases.
     */
    private val billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build()

    /**
     * Setup answers asynchronously, so right after construction billingClientResponseCode can
     * still read -1.
     */
    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                billingClientResponseCode = billingResult.responseCode
                debug("billing setup finished: response code is $billingClientResponseCode")
                if (billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
                    updatesListener.onBillingClientSetupFinished()
                    // Restores what was bought earlier.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, purchases ->
                        onPurchasesUpdated(result, purchases)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                debug("billing service disconnected")
            }
        })
    }

    fun initiatePurchaseFlow(skuId: String, skuType: String) {
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(skuId)).setType(skuType).build()
        // Only one SKU is requested, so the first entry is the one wanted. A null or empty list,
        // or a response other than OK, ends at the debug log: no flow is launched and the caller
        // is not told.
        billingClient.querySkuDetailsAsync(params) { result, skuDetailsList ->
            val skuDetails = skuDetailsList?.firstOrNull()
            if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetails != null) {
                billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
            } else {
                debug("no details of $skuId: response code is ${result.responseCode}")
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // User cancellations and error codes also arrive here. They are dropped without notifying
        // the listener.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
            debug("purchases not updated: response code is ${billingResult.responseCode}")
            return
        }
        // A purchase left unacknowledged is refunded by the store.
        purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged }.forEach {
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()
            billingClient.acknowledgePurchase(params) { result -> debug("acknowledged: ${result.responseCode}") }
        }
        updatesListener.onPurchasesUpdated(purchases)
    }
}
