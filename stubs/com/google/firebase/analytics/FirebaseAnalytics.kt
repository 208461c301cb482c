/* Stand-in for Firebase Analytics, which is not served here: writes each event to the Android log. */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, if (params == null) name else "$name $params")
    }

    companion object {
        const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        /** Reads nothing from the context, which may not be ready yet. */
        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
