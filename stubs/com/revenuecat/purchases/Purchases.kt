/*
 * Stand-in for the RevenueCat billing SDK, which is not served here: a local store with no
 * network. It answers unpaid (a purchase ends in an error that is not a cancel, a restore brings
 * back what was bought before); only a test's own call to storeAnswer makes it complete purchases
 * or report a user cancel, and one to reachable makes every call fail as when the store is
 * offline. Its catalogue is read from catalogue.properties beside this file.
 */
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.revenuecat.purchases.interfaces.MakePurchaseListener
import com.revenuecat.purchases.interfaces.ReceiveEntitlementsListener
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener
import java.util.Properties

class Purchases private constructor(
    /** Entitlements on sale, by id. */
    val catalogue: MutableMap<String, Entitlement>
) {
    enum class StoreAnswer { UNPAID, PAID, CANCELLED }

    /** How the store answers purchases: unpaid unless a test sets it. */
    var storeAnswer = StoreAnswer.UNPAID

    /** False: every call fails, as when the store can't be reached. */
    var reachable = true

    /** Entitlements this user has held, by id. */
    val owned = mutableMapOf<String, EntitlementInfo>()

    /**
     * The listener is called at once, before this returns; RevenueCat answers later, after a
     * network call.
     */
    fun getPurchaserInfo(listener: ReceivePurchaserInfoListener) =
        if (reachable) listener.onReceived(PurchaserInfo(owned.toMap())) else listener.onError(OFFLINE)

    fun restorePurchases(listener: ReceivePurchaserInfoListener) = getPurchaserInfo(listener)

    fun getEntitlements(listener: ReceiveEntitlementsListener) =
        if (reachable) listener.onReceived(catalogue.toMap()) else listener.onError(OFFLINE)

    fun makePurchase(activity: Activity, skuDetails: SkuDetails, listener: MakePurchaseListener) {
        // No billing screen is shown: the answer comes from storeAnswer, where RevenueCat opens
        // the Google Play purchase flow on the activity.
        if (!reachable) return listener.onError(OFFLINE, false)
        when (storeAnswer) {
            StoreAnswer.UNPAID -> listener.onError(PurchasesError("The payment was declined"), false)
            StoreAnswer.CANCELLED -> listener.onError(PurchasesError("The purchase was cancelled"), true)
            StoreAnswer.PAID -> {
                // The purchase grants each entitlement that offers this product.
                catalogue.filterValues { entitlement -> entitlement.offerings.values.any { it.skuDetails?.sku == skuDetails.sku } }
                    .keys.forEach { owned[it] = EntitlementInfo(isActive = true) }
                listener.onCompleted(Purchase(skuDetails.sku), PurchaserInfo(owned.toMap()))
            }
        }
    }

    companion object {
        private val OFFLINE = PurchasesError("The store can't be reached")

        var debugLogsEnabled = false

        lateinit var sharedInstance: Purchases
            private set

        /** Lines "entitlement.offering=sku|title|price". */
        fun configure(context: Context, apiKey: String) {
            // The apiKey is ignored and the catalogue is read from a resource, where RevenueCat
            // fetches offerings from its servers.
            val lines = Properties().apply { Purchases::class.java.getResourceAsStream("catalogue.properties")!!.use { load(it) } }
            val offerings = mutableMapOf<String, MutableMap<String, Offering>>()
            for (key in lines.stringPropertyNames()) {
                val (entitlement, offering) = key.split('.', limit = 2)
                val (sku, title, price) = lines.getProperty(key).split('|')
                offerings.getOrPut(entitlement) { mutableMapOf() }[offering] = Offering(SkuDetails(sku, title, price))
            }
            sharedInstance = Purchases(offerings.mapValuesTo(mutableMapOf()) { Entitlement(it.value) })
        }
    }
}

class Entitlement(val offerings: Map<String, Offering>)

class Offering(val skuDetails: SkuDetails?)

class EntitlementInfo(val isActive: Boolean)

class PurchaserInfo(val entitlements: Map<String, EntitlementInfo>)

class PurchasesError(val message: String)
