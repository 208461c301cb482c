/* Stand-in for the RevenueCat billing SDK's listeners (see Purchases.kt). */
package com.revenuecat.purchases.interfaces

import com.android.billingclient.api.Purchase
import com.revenuecat.purchases.Entitlement
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.PurchasesError

interface ReceivePurchaserInfoListener {
    fun onReceived(purchaserInfo: PurchaserInfo)
    fun onError(error: PurchasesError)
}

interface ReceiveEntitlementsListener {
    fun onReceived(entitlementMap: Map<String, Entitlement>)
    fun onError(error: PurchasesError)
}

interface MakePurchaseListener {
    fun onCompleted(purchase: Purchase, purchaserInfo: PurchaserInfo)
    fun onError(error: PurchasesError, userCancelled: Boolean)
}
