/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: no network and no ads. AdView
 * is a plain view that shows where the banner would be.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.widget.TextView

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, applicationId: String) {
        Log.i("MobileAds", "initialized for $applicationId")
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.DKGRAY)
        setBackgroundColor(Color.LTGRAY)
    }

    fun loadAd(request: AdRequest) {
        // Only logs; the real AdView requests and shows a banner here.
        Log.i("AdView", "banner requested")
    }
}
