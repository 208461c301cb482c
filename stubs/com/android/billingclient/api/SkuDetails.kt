/* Stand-in for the Play billing client's product and purchase records, used by the billing stand-in. */
package com.android.billingclient.api

/**
 * Built directly from three values here; the Play billing class is built from a JSON string.
 */
class SkuDetails(val sku: String, val title: String, val price: String)

class Purchase(val sku: String)
