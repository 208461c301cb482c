/*
 * Shared helpers for the Robolectric tests. launchApp boots the app in phone order and lets a test
 * adjust the store before the activity starts. waitFor and settle pump the main looper while
 * background work finishes. logged and texts read back analytics events and on-screen text for
 * assertions.
 */
package com.jalribex.tfillin

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import com.google.firebase.analytics.FirebaseAnalytics
import com.revenuecat.purchases.Purchases
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** Starts the app as a phone does: the init provider, then the launcher activity. */
fun launchApp(setUpStore: (Purchases) -> Unit = {}): ActivityController<TfillinActivity> {
    // Setting up the provider first replaces Purchases.sharedInstance (appStartConfiguresBilling
    // checks this), so setUpStore edits the instance the app will actually use.
    Robolectric.setupContentProvider(AppInitProvider::class.java, "com.jalribex.tfillin.appinitprovider")
    setUpStore(Purchases.sharedInstance)
    return Robolectric.buildActivity(TfillinActivity::class.java).setup()
}

/** Runs the main looper until [condition] holds; work on other threads goes on meanwhile. */
fun waitFor(condition: () -> Boolean) {
    // Caps the wait at five seconds of real time; after that, check throws IllegalStateException
    // with the message below.
    val end = System.currentTimeMillis() + 5000
    while (true) {
        // Each pass advances the paused main looper by 10 ms and runs anything due, then tests the
        // condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        // The real sleep gives background threads time to post their results before the next pass.
        Thread.sleep(10)
    }
}

/** Gives work started off the main thread time to come back, with no condition to wait for. */
fun settle() = repeat(20) { Thread.sleep(10); waitFor { true } }

/**
 * An event counts as logged when the first space-separated word of any log line under the
 * FirebaseAnalytics tag equals its name exactly.
 */
fun logged(event: String) = ShadowLog.getLogsForTag(FirebaseAnalytics.TAG).any { it.msg.split(' ')[0] == event }

/**
 * Collects non-empty TextView texts depth-first in child order; any other kind of view contributes
 * nothing.
 */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
