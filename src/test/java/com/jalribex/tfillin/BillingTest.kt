/*
 * Drives the ad-free billing flow end to end on Robolectric. Tests preset the Purchases object's
 * owned entitlements, catalogue, storeAnswer or reachable flag in launchApp's hook, then click
 * through the billing dialog. They check view visibility, toasts and analytics events. Helpers
 * open the dialog, pick a row by its text and run a whole purchase. Waiting for a logged event is
 * how a test knows the background billing call has come back.
 */
package com.jalribex.tfillin

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.getRecyclerView
import com.android.billingclient.api.SkuDetails
import com.revenuecat.purchases.Entitlement
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.Purchases
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private fun TfillinActivity.adView() = findViewById<View>(R.id.adView)
    private fun TfillinActivity.billingView() = findViewById<View>(R.id.billing)

    /** Clicks the billing view and waits for the dialog; returns its texts. */
    private fun TfillinActivity.openBillingDialog(): List<String> {
        // The dialog does not appear synchronously, so waitFor pumps the looper until the latest
        // dialog is the MaterialDialog.
        billingView().performClick()
        waitFor { ShadowDialog.getLatestDialog() is MaterialDialog }
        // Reads the whole window, so the title and message come back together with the list rows.
        return texts(ShadowDialog.getLatestDialog().window!!.decorView)
    }

    private fun choose(item: String) {
        val rows = (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView()
        // Only rows the recycler has laid out are searched; first throws NoSuchElementException
        // when no row shows the item, which fails the test.
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }.first { texts(it).contains(item) }
        row.performClick()
    }

    @Test
    fun appStartConfiguresBilling() {
        // runCatching covers a read before the app has configured Purchases; null then stands for
        // no earlier instance.
        val before = runCatching { Purchases.sharedInstance }.getOrNull()
        // The hook runs after the init provider, so the instance it receives must differ from the
        // one read before launch.
        launchApp { purchases -> assertNotSame(before, purchases) }
    }

    @Test
    fun mainScreenShowsAdAndBillingViewAndStartScreen() {
        val activity = launchApp().get()
        // The entitlement check runs off the main thread.
        settle()
        assertEquals(View.VISIBLE, activity.adView().visibility)
        assertEquals(View.VISIBLE, activity.billingView().visibility)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is PermissionsFragment)
    }

    @Test
    fun viewsFollowTheEntitlement() {
        // Set before the activity starts, so the first entitlement check at launch already finds
        // it active.
        val controller = launchApp { it.owned["disable_ads"] = EntitlementInfo(isActive = true) }
        val activity = controller.get()
        waitFor { activity.adView().visibility == View.GONE && activity.billingView().visibility == View.GONE }
        assertTrue(logged("open_with_ads_disabled"))

        Purchases.sharedInstance.owned["disable_ads"] = EntitlementInfo(isActive = false)
        // Pausing and resuming runs the check again, so revoking the entitlement in between must
        // bring both views back.
        controller.pause().resume()
        waitFor { activity.adView().visibility == View.VISIBLE && activity.billingView().visibility == View.VISIBLE }
    }

    @Test
    fun longClickShowsInfo() {
        val activity = launchApp().get()
        // performLongClick returns true only when a long-click listener consumed the event.
        assertTrue(activity.billingView().performLongClick())
        assertEquals(activity.getString(R.string.billing_icon_info), ShadowToast.getTextOfLatestToast())
        assertTrue(logged("billing_view_long_click"))
    }

    @Test
    fun clickShowsPlansAndRestore() {
        val texts = launchApp().get().openBillingDialog()
        // The prices in the row texts come from the catalogue's SKU details for each plan.
        assertTrue(texts.containsAll(listOf("Remove ads", "Choose a plan, or restore one you have bought.",
            "No ads, monthly (\$0.99)", "No ads, yearly (\$7.99)", "Restore purchases")))
        assertTrue(logged("billing_view_opened"))
    }

    @Test
    fun missingPlanIsLeftOut() {
        val activity = launchApp {
            val monthly = it.catalogue.getValue("disable_ads").offerings.getValue("monthly")
            // Rebuilds the entitlement with only the monthly offering, so looking up the yearly
            // plan's SKU details gives null and its row is dropped.
            it.catalogue["disable_ads"] = Entitlement(mapOf("monthly" to monthly))
        }.get()
        val texts = activity.openBillingDialog()
        assertTrue(texts.contains("No ads, monthly (\$0.99)") && texts.contains("Restore purchases"))
        assertTrue(texts.none { it.startsWith("No ads, yearly") })
        assertTrue(logged("yearly_description_disabled"))
    }

    /** Buys the plan shown as [item] from the dialog, the store answering [answer]; waits for [event]. */
    private fun buy(answer: Purchases.StoreAnswer, item: String, event: String): TfillinActivity {
        val activity = launchApp { it.storeAnswer = answer }.get()
        activity.openBillingDialog()
        choose(item)
        // The event is logged once purchase() has resolved, so it marks the end of the whole flow.
        waitFor { logged(event) }
        return activity
    }

    @Test
    fun unpaidPurchaseShowsError() {
        // An UNPAID answer ends as Error, so the error toast shows and the ad stays visible.
        val activity = buy(Purchases.StoreAnswer.UNPAID, "No ads, monthly (\$0.99)", "purchase_error")
        assertEquals(activity.getString(R.string.billing_error), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.adView().visibility)
    }

    @Test
    fun paidPurchaseHidesViews() {
        val activity = buy(Purchases.StoreAnswer.PAID, "No ads, yearly (\$7.99)", "purchase_success")
        assertEquals(View.GONE, activity.adView().visibility)
        assertEquals(View.GONE, activity.billingView().visibility)
    }

    @Test
    fun cancelledPurchaseShowsCancel() {
        val activity = buy(Purchases.StoreAnswer.CANCELLED, "No ads, monthly (\$0.99)", "purchase_cancelled")
        assertEquals(activity.getString(android.R.string.cancel), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun completedPurchaseWithoutActiveEntitlementIsError() = runBlocking {
        val activity = launchApp { it.storeAnswer = Purchases.StoreAnswer.PAID }.get()
        // Calls purchase() directly with a product outside the catalogue: the store answers PAID,
        // but no disable_ads entitlement turns active, so the completed purchase maps to Error.
        assertEquals(PurchaseResult.Error, purchase(activity, SkuDetails("other.product", "Other", "\$1.00")))
    }

    @Test
    fun restoreWithoutPurchaseKeepsViews() {
        val activity = launchApp().get()
        activity.openBillingDialog()
        choose("Restore purchases")
        // With nothing owned the restore succeeds, but the check that follows finds no
        // entitlement, so the ads stay.
        waitFor { logged("restore_purchases_ads_enabled") }
        assertEquals(View.VISIBLE, activity.adView().visibility)
    }

    @Test
    fun restoreOfBoughtPlanHidesViews() {
        val activity = launchApp().get()
        activity.openBillingDialog()
        // Granted after the dialog opened but before Restore is chosen, so only the restore can
        // pick it up.
        Purchases.sharedInstance.owned["disable_ads"] = EntitlementInfo(isActive = true)
        choose("Restore purchases")
        waitFor { logged("restore_purchases_ads_disabled") }
        assertEquals(View.GONE, activity.billingView().visibility)
    }

    @Test
    fun unreachableStoreLeavesRestoreOnlyAndRestoreFails() {
        // With the store unreachable, every lookup fails: both plan rows are left out and the
        // restore resolves false.
        val activity = launchApp { it.reachable = false }.get()
        // Subtracting the title and message leaves exactly the rows, and Restore purchases must be
        // the only one.
        assertEquals(listOf("Restore purchases"), (activity.openBillingDialog() - listOf("Remove ads",
            "Choose a plan, or restore one you have bought.")))
        assertTrue(logged("monthly_description_disabled") && logged("yearly_description_disabled"))
        choose("Restore purchases")
        waitFor { logged("restore_purchases_error") }
        assertEquals(activity.getString(R.string.billing_error), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.adView().visibility)
    }
}
