/*
 * Lists the ad-free plans, each pairing a plan id string with a product id string.
 */
package com.jalribex.tfillin

enum class AdFreePlan(val planId: String, productId: String) {
    Monthly("monthly", "com.jalribex.tfillin.disable.ads.monthly"),
    Yearly("yearly", "com.jalribex.tfillin.disable.ads.yearly");
}
