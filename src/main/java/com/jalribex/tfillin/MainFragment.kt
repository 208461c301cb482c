/*
 * Routes the app's first screen by the camera permission, checked once in onCreate; the replace
 * transaction swaps this fragment out of the container, so it never shows anything of its own.
 */
package com.jalribex.tfillin

import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * Start fragment: replaces itself with the camera screen when the camera permission is held, else
 * with the permission screen.
 */
class MainFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val next = if (PermissionsFragment.hasCameraPermission(requireContext())) CameraFragment() else PermissionsFragment()
        requireFragmentManager().beginTransaction()
            .replace(R.id.container, next)
            .commit()
    }
}
