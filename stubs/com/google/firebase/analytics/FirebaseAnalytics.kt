/* Stand-in for Firebase Analytics, which is not served here: writes each event to the Android log. */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.WeakHashMap

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        // Only writes to the log; nothing is sent or queued, unlike Firebase.
        Log.i(TAG, if (params == null) name else "$name $params")
    }

    companion object {
        const val TAG = "FirebaseAnalytics"
        private val instances = WeakHashMap<Context, FirebaseAnalytics>()

        /** One instance per application, so the context must already have its application context. */
        @JvmStatic
        fun getInstance(context: Context) = context.applicationContext.let { app ->
            synchronized(instances) { instances.getOrPut(app) { FirebaseAnalytics() } }
        }
    }
}
