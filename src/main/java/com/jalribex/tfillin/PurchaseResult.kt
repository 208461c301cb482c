/*
 * Returned by purchase() in Billing, so callers branch on exactly these three outcomes.
 */
package com.jalribex.tfillin

/**
 * How a purchase ended: Success once the entitlement is active, Cancelled when the user backed
 * out, Error otherwise.
 */
enum class PurchaseResult {
    Success,
    Error,
    Cancelled
}
