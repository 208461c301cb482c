/*
 * Shows a banner ad and a billing icon that both hide once the user holds an ad-free entitlement,
 * and hosts MainFragment in a container. Each resume checks the entitlement on the IO dispatcher
 * inside a MainScope coroutine, sets both views' visibility back on the main thread, and
 * reinstalls the billing view's listeners. A click on the billing view loads the monthly and
 * yearly plan details off the main thread. It then builds a dialog listing only the plans that
 * loaded plus a restore entry, and maps the chosen text back to a purchase or restore flow. Every
 * coroutine runs in the one scope that onDestroy cancels, and each outcome updates the views and
 * logs an analytics event.
 */
package com.jalribex.tfillin

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.lifecycle.lifecycleOwner
import com.afollestad.materialdialogs.list.listItems
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Activity hosting the fragment container, the ad banner and the billing view.
 */
class TfillinActivity : AppCompatActivity() {
    // A CoroutineScope bound to this Activity's lifecycle.
    private val scope = MainScope()

    // Looked up lazily, once the content view is set.
    private val adView by lazy { findViewById<AdView>(R.id.adView) }
    /**
     * Lazy caches its first lookup, so touching either view before setContentView in onCreate
     * would keep a null result for the activity's lifetime.
     */
    private val billingView by lazy { findViewById<View>(R.id.billing) }

    // Looked up lazily, once the base context is attached.
    private val analytics by lazy { FirebaseAnalytics.getInstance(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity)

        // Initialization runs before the first loadAd request below.
        MobileAds.initialize(this, getString(R.string.ad_id))
        adView.loadAd(AdRequest.Builder().build())

        // Clear the back stack, then show the main fragment in the container.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction()
            .apply {
                add(R.id.container, MainFragment())
            }
            .commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops any pending entitlement check, plan load, purchase or
        // restore, so none of them updates views after destruction.
        scope.cancel()
    }

    override fun onResume() {
        super.onResume()

        // Check whether ads are disabled and show or hide the ad and billing views.
        scope.launch {
            // The possibly blocking check runs on IO. Because MainScope uses the main dispatcher,
            // the code after withContext resumes on the UI thread and may touch views.
            val hasAdFreeEntitlement = withContext(Dispatchers.IO) {
                hasAdFreeEntitlement()
            }
            // When entitled, both views become GONE and take no layout space. When not entitled,
            // they are set VISIBLE again, which also brings them back if an entitlement has
            // lapsed.
            val visibility = if (hasAdFreeEntitlement) View.GONE else View.VISIBLE
            adView.visibility = visibility
            billingView.visibility = visibility

            if (hasAdFreeEntitlement) {
                analytics.logEvent("open_with_ads_disabled", null)
            }
        }

        // Show an informational Toast on long click.
        billingView.setOnLongClickListener(object : View.OnLongClickListener {
            // Returning true consumes the long press, so the click listener does not also open the
            // billing dialog.
            override fun onLongClick(view: View): Boolean {
                Toast.makeText(this@TfillinActivity, R.string.billing_icon_info, Toast.LENGTH_SHORT).show()
                analytics.logEvent("billing_view_long_click", null)
                return true
            }
        })

        // Setting the listener on every resume replaces the previous one, so only one listener is
        // attached at a time.
        billingView.setOnClickListener(BillingViewClickListener(this))
    }

    /**
     * Displays the billing options and initiates purchases / restoration flows.
     */
    class BillingViewClickListener(private val activity: TfillinActivity) : View.OnClickListener {
        override fun onClick(view: View) {
            activity.analytics.logEvent("billing_view_opened", null)

            activity.scope.launch {
                // Load the plan details
                val monthlyDetails = withContext(Dispatchers.IO) {
                    // The two loads run one after the other. A null result removes that plan from
                    // the dialog.
                    loadSkuDetails(AdFreePlan.Monthly)
                }
                val yearlyDetails = withContext(Dispatchers.IO) {
                    loadSkuDetails(AdFreePlan.Yearly)
                }

                // Log plans whose details are missing
                if (monthlyDetails == null) {
                    activity.analytics.logEvent("monthly_description_disabled", null)
                }
                if (yearlyDetails == null) {
                    activity.analytics.logEvent("yearly_description_disabled", null)
                }

                // Button texts built from the plan details
                val monthlyPurchaseButtonText = monthlyDetails?.run { "$title ($price)" }
                // For example, a title of "Yearly" with a price of "9.99" gives "Yearly (9.99)".
                // This text is also the key matched in the list callback below.
                val yearlyPurchaseButtonText = yearlyDetails?.run { "$title ($price)" } 
                val restorePurchaseButtonText = activity.getString(R.string.billing_restore_purchases)

                fun purchase(details: SkuDetails) {
                    // The plan is found by comparing equality with the loaded details, and the
                    // name is used only as an analytics parameter.
                    val planName = when (details) {
                        monthlyDetails -> "monthly"
                        yearlyDetails -> "yearly"
                        else -> "unknown"
                    }

                    // A new coroutine is launched because the dialog's list callback cannot
                    // suspend.
                    activity.scope.launch {
                        activity.analytics.logEvent("purchase_started", Bundle().apply { putString("purchase_type", planName) })

                        val result = withContext(Dispatchers.IO) {
                            purchase(activity, details)
                        }

                        // Any other PurchaseResult value falls through to else and changes
                        // nothing.
                        when (result) {
                            PurchaseResult.Success -> {
                                activity.adView.visibility = View.GONE
                                activity.billingView.visibility = View.GONE
                                activity.analytics.logEvent("purchase_success", Bundle().apply { putString("purchase_type", planName) })
                            }
                            PurchaseResult.Error -> {
                                activity.analytics.logEvent("purchase_error", Bundle().apply { putString("purchase_type", planName) })
                                Toast.makeText(activity, R.string.billing_error, Toast.LENGTH_SHORT).show()
                            }
                            PurchaseResult.Cancelled -> {
                                activity.analytics.logEvent("purchase_cancelled", Bundle().apply { putString("purchase_type", planName) })
                                Toast.makeText(activity, android.R.string.cancel, Toast.LENGTH_SHORT).show()
                            }
                            else -> Unit
                        }
                    }
                }

                MaterialDialog(activity).show {

                    title(R.string.billing_title)

                    message(R.string.billing_message)

                    // Check which options are enabled.
                    val listItems = mutableListOf<String>()
                    // Null texts are skipped, and the restore entry is always last. For example,
                    // if monthly loaded and yearly is null, the list is the monthly text followed
                    // by the restore text.
                    monthlyPurchaseButtonText?.let { listItems += it }
                    yearlyPurchaseButtonText?.let { listItems += it }
                    listItems += restorePurchaseButtonText

                    // The selection is matched by its text. The non-null assertions rely on each
                    // plan's text existing only when its details loaded.
                    listItems(items = listItems) { _, _, text ->
                        when (text) {
                            monthlyPurchaseButtonText -> purchase(monthlyDetails!!)
                            yearlyPurchaseButtonText -> purchase(yearlyDetails!!)
                            restorePurchaseButtonText -> {
                                activity.scope.launch {
                                    activity.analytics.logEvent("restore_purchases", null)

                                    // A false result from the restore ends this coroutine before
                                    // the entitlement is checked again.
                                    if (!withContext(Dispatchers.IO) { restorePurchases() }) {
                                        activity.analytics.logEvent("restore_purchases_error", null)
                                        Toast.makeText(activity, R.string.billing_error, Toast.LENGTH_SHORT).show()
                                        return@launch
                                    }

                                    // Visibility is decided by the entitlement read fresh after
                                    // the restore, not by the restore result alone.
                                    val hasAdFreeEntitlement = withContext(Dispatchers.IO) {
                                        hasAdFreeEntitlement()
                                    }

                                    if (hasAdFreeEntitlement) {
                                        activity.adView.visibility = View.GONE
                                        activity.billingView.visibility = View.GONE
                                        activity.analytics.logEvent("restore_purchases_ads_disabled", null)
                                    } else {
                                        activity.analytics.logEvent("restore_purchases_ads_enabled", null)
                                    }
                                }
                            }
                            else -> Unit
                        }
                    }

                    // Binding the dialog to the activity's lifecycle dismisses it when the
                    // activity is destroyed.
                    lifecycleOwner(activity)
                }
            }
        }
    }
}
