/* Stand-in for the Crashlytics crash logger, which is not served here: writes to the Android log. */
package com.crashlytics.android.core

import android.util.Log

class CrashlyticsCore private constructor() {
    fun log(message: String) {
        Log.i(TAG, message)
    }

    /**
     * This stub only writes to the log; Crashlytics records a non-fatal report.
     */
    fun logException(throwable: Throwable) {
        Log.e(TAG, "Non-fatal exception", throwable)
    }

    companion object {
        const val TAG = "CrashlyticsCore"
        private val instance = CrashlyticsCore()

        @JvmStatic
        fun getInstance() = instance
    }
}
