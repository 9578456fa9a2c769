/*
 * PermissionsFragment.request attaches a fragment holding the request and its callback; onCreate
 * then shows the rationale dialog or asks the system directly, and both the system's answer and
 * the dialog's cancel end in deliver, which reports one result per permission before the fragment
 * detaches itself.
 */
package com.ixtefen.sdk.android.permission

import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultCallback
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.addFragment

/**
 * A fragment without a view that asks for permissions and removes itself once answered. When the
 * configs enable the rationale dialog, a request with a rationale shows it first for permissions
 * the user denied before.
 */
@Suppress("DEPRECATION")
class PermissionsFragment : Fragment() {

    /**
     * Set only by request before the fragment is added; a fragment the system re-creates has
     * neither, so onCreate finishes it at once.
     */
    private var request: PermissionRequest? = null
    private var callback: ActivityResultCallback<List<PermissionResult>>? = null

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        val request = request ?: return finish()
        // The dialog needs all three: a rationale message, the config switch, and at least one
        // permission the system says the user denied before.
        val showRationale = request.rationaleRes != 0 &&
                MSDK.getConfigs().enablePermissionRationaleDialog &&
                request.permissions.any { shouldShowRequestPermissionRationale(it) }
        if (showRationale) {
            AlertDialog.Builder(activity)
                .setMessage(request.rationaleRes)
                .setPositiveButton(android.R.string.ok) { _, _ -> requestPermissions(request.permissions, REQUEST_CODE) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> deliver(request.permissions, IntArray(request.permissions.size) { PackageManager.PERMISSION_DENIED }) }
                .setCancelable(false)
                .show()
        } else {
            requestPermissions(request.permissions, REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Answers for other request codes are ignored.
        if (requestCode == REQUEST_CODE) deliver(permissions, grantResults)
    }

    private fun deliver(permissions: Array<out String>, grantResults: IntArray) {
        // A permission with no matching grant entry counts as denied.
        val results = permissions.mapIndexed { i, permission ->
            PermissionResult(permission, grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED)
        }
        callback?.onActivityResult(results)
        finish()
    }

    private fun finish() {
        // Dropping the callback first means a later deliver reports nothing.
        callback = null
        // commitAllowingStateLoss lets the removal go through even after the activity saved its
        // state.
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }

    companion object {
        private const val REQUEST_CODE = 0x4d53

        fun request(activity: Activity, request: PermissionRequest, callback: ActivityResultCallback<List<PermissionResult>>) {
            activity.addFragment(PermissionsFragment().also {
                it.request = request
                it.callback = callback
            })
        }
    }
}
