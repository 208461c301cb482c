/*
 * Wraps the Purchases singleton's callback-style calls as suspending functions, so callers can
 * check, restore, look up and buy the ad-free plan in plain sequential code. Each function
 * suspends on suspendCancellableCoroutine and resumes from whichever of its listener's callbacks
 * fires. Failures never throw: they become false, null or PurchaseResult.Error, so callers only
 * branch on the value. All four read the one ENTITLEMENT key, which decides access and also
 * selects the entitlement whose offerings hold each plan's SKU details.
 */
package com.jalribex.tfillin

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.revenuecat.purchases.Entitlement
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.MakePurchaseListener
import com.revenuecat.purchases.interfaces.ReceiveEntitlementsListener
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Entitlement key used to judge access and to find each plan's offerings.
 */
private const val ENTITLEMENT = "disable_ads"

/**
 * Check if a user has the ads free entitlement.
 */
suspend fun hasAdFreeEntitlement(): Boolean {
    // Errors resolve to false, so a failed lookup is treated as no entitlement instead of being
    // thrown.
    return suspendCancellableCoroutine { continuation ->
        Purchases.sharedInstance.getPurchaserInfo(object : ReceivePurchaserInfoListener {
            override fun onError(error: PurchasesError) {
                continuation.resume(false)
            }

            override fun onReceived(purchaserInfo: PurchaserInfo) {
                // The lookup is by key alone, so an active entitlement stored under any other id
                // never grants the ad-free state.
                val entitlementInfo: EntitlementInfo? = purchaserInfo.entitlements[ENTITLEMENT]
                // A missing entitlement and an inactive one both count as not entitled.
                continuation.resume(entitlementInfo != null && entitlementInfo.isActive)
            }
        })
    }
}

/**
 * @return true if a user has restored their subscription. False if an error occurs.
 */
suspend fun restorePurchases(): Boolean {
    // True only means the store answered. Whether ads should go still has to be decided
    // afterwards, for example by calling hasAdFreeEntitlement.
    return suspendCancellableCoroutine { continuation ->
        Purchases.sharedInstance.restorePurchases(object : ReceivePurchaserInfoListener {
            override fun onError(error: PurchasesError) {
                continuation.resume(false)
            }

            override fun onReceived(purchaserInfo: PurchaserInfo) {
                // Any successful restore resolves true, whether or not the restored info holds an
                // active entitlement.
                continuation.resume(true)
            }
        })
    }
}


/**
 * @return the SKU details of the given plan, or null if they can't be loaded.
 */
suspend fun loadSkuDetails(plan: AdFreePlan): SkuDetails? {
    // If the calling coroutine is cancelled before the store answers, the cancellable continuation
    // ignores the later resume, so neither callback needs a guard.
    return suspendCancellableCoroutine { continuation ->
        Purchases.sharedInstance.getEntitlements(object : ReceiveEntitlementsListener {
            override fun onError(error: PurchasesError) {
                continuation.resume(null)
            }

            override fun onReceived(entitlementMap: Map<String, Entitlement>) {
                // Null when the entitlement or the plan's offering is absent, the same result the
                // caller gets on error.
                val skuDetails = entitlementMap[ENTITLEMENT]?.offerings?.get(plan.planId)?.skuDetails
                continuation.resume(skuDetails)
            }
        })
    }
}


/**
 * Resolves to Cancelled when the user backs out and Error on any other failure. A completed
 * purchase whose entitlement is not active also counts as Error.
 */
suspend fun purchase(activity: Activity, skuDetails: SkuDetails): PurchaseResult {
    return suspendCancellableCoroutine { continuation ->
        fun handleError(error: PurchasesError, userCancelled: Boolean) {
            // Only the library's userCancelled flag picks between Cancelled and Error; the error's
            // contents are not inspected.
            val result = if (userCancelled) {
                PurchaseResult.Cancelled
            } else {
                PurchaseResult.Error
            }

            continuation.resume(result)
        }

        // The activity is handed to the library so it can show the store's purchase screen over
        // it.
        Purchases.sharedInstance.makePurchase(activity, skuDetails, object : MakePurchaseListener {
            override fun onCompleted(purchase: Purchase, purchaserInfo: PurchaserInfo) {
                // A completed purchase counts as Success only once the entitlement reports active.
                val result = if (purchaserInfo.entitlements[ENTITLEMENT]?.isActive == true) {
                    PurchaseResult.Success
                } else {
                    PurchaseResult.Error
                }

                continuation.resume(result)
            }

            // Every failure goes through handleError, so the cancelled-or-error mapping lives in
            // one place.
            override fun onError(error: PurchasesError, userCancelled: Boolean) = handleError(error, userCancelled)
        })
    }
}
