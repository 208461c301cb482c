/*
 * Requests the camera permission as soon as it is created. It moves to the camera screen only when
 * the answer carries its own request code and grants the permission; a denial leaves it in place
 * with no new request. The static check lets other screens skip this one when the permission is
 * already held.
 */
package com.jalribex.tfillin

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Ties the answer in onRequestPermissionsResult back to the request made in onCreate.
 */
private const val PERMISSIONS_REQUEST_CODE = 10

/**
 * Asks for the camera permission and, once it is granted, replaces itself with the camera screen.
 */
class PermissionsFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSIONS_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is read because only CAMERA is requested; an empty array, as given
        // for an interrupted request, yields null and counts as not granted.
        if (requestCode == PERMISSIONS_REQUEST_CODE && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            requireFragmentManager().beginTransaction()
                .replace(R.id.container, CameraFragment())
                .commit()
        }
    }

    companion object {
        fun hasCameraPermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }
}
