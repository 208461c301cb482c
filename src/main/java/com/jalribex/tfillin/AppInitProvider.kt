/*
 * Configures the RevenueCat Purchases SDK from a content provider's onCreate, with debug logging
 * turned off. The provider serves no data, and every data method throws.
 */
package com.jalribex.tfillin

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

import com.revenuecat.purchases.Purchases

class AppInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // Android attaches the context before onCreate, and !! fails fast if it is missing.
        val context = context!!

        // This is set before configure so that it applies from the first SDK call.
        Purchases.debugLogsEnabled = false
        Purchases.configure(context, "YOUR_REVENUECAT_API_KEY")
        // Returning true reports that the provider loaded.
        return true
    }

    /**
     * Every CRUD entry point throws, so any client query or write fails immediately.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException("not implemented")
    }
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        throw UnsupportedOperationException("not implemented")
    }
    override fun getType(uri: Uri): String? {
        throw UnsupportedOperationException("not implemented")
    }
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException("not implemented")
    }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException("not implemented")
    }
}
