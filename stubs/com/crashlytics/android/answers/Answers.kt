// Stand-in for Answers (com.crashlytics.android.answers), which no registry serves: it logs each
// event's kind and fields through android.util.Log under the tag "Answers".
package com.crashlytics.android.answers

import android.util.Log
import java.math.BigDecimal
import java.util.Currency

abstract class AnswersEvent<T : AnswersEvent<T>>(private val kind: String) {
    private val fields = linkedMapOf<String, Any>()

    @Suppress("UNCHECKED_CAST")
    protected fun put(key: String, value: Any): T {
        fields[key] = value
        return this as T
    }

    override fun toString() = "$kind $fields"
}

abstract class ContentEvent<T : ContentEvent<T>>(kind: String) : AnswersEvent<T>(kind) {
    fun putContentName(contentName: String) = put("contentName", contentName)
    fun putContentType(contentType: String) = put("contentType", contentType)
    fun putContentId(contentId: String) = put("contentId", contentId)
}

abstract class ItemEvent<T : ItemEvent<T>>(kind: String) : AnswersEvent<T>(kind) {
    fun putItemPrice(itemPrice: BigDecimal) = put("itemPrice", itemPrice)
    fun putCurrency(currency: Currency) = put("currency", currency.currencyCode)
    fun putItemName(itemName: String) = put("itemName", itemName)
    fun putItemType(itemType: String) = put("itemType", itemType)
    fun putItemId(itemId: String) = put("itemId", itemId)
}

class RatingEvent : ContentEvent<RatingEvent>("rating")
class ShareEvent : ContentEvent<ShareEvent>("share")
class ContentViewEvent : ContentEvent<ContentViewEvent>("contentView")
class AddToCartEvent : ItemEvent<AddToCartEvent>("addToCart")

class PurchaseEvent : ItemEvent<PurchaseEvent>("purchase") {
    fun putSuccess(success: Boolean) = put("success", success)
}

class CustomEvent(eventName: String) : AnswersEvent<CustomEvent>("custom") {
    init {
        put("eventName", eventName)
    }
}

class Answers private constructor() {
    companion object {
        private val instance = Answers()

        @JvmStatic
        fun getInstance() = instance
    }

    fun logRating(event: RatingEvent) = log(event)
    fun logShare(event: ShareEvent) = log(event)
    fun logContentView(event: ContentViewEvent) = log(event)
    fun logCustom(event: CustomEvent) = log(event)
    fun logAddToCart(event: AddToCartEvent) = log(event)
    fun logPurchase(event: PurchaseEvent) = log(event)

    /**
     * Events go only to the device log here, whereas the real Answers kit sends them to its
     * analytics service.
     */
    private fun log(event: AnswersEvent<*>) {
        Log.i("Answers", event.toString())
    }
}
