/*
 * Lets a user pick a guest backup file through the system document picker and hands the chosen URI
 * to a caller's callback. The companion's request starts this activity as a proxy, and its result
 * lambda reads the URI (from data, or else the first clipData item), a flag saying whether a
 * persistent read grant was newly taken, and any serialized MSDKError, then maps them through
 * mapToResult. Inside the proxy, onCreate launches ACTION_OPEN_DOCUMENT only on first creation.
 * The launcher callback records the grant flag on the picker's intent before finishing. If no
 * picker app exists, the activity finishes canceled with an error extra instead.
 */
package com.ixtefen.sdk.android.login.guest.backup

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.CompatActivity
import com.ixtefen.sdk.android.exts.mapToResult
import com.ixtefen.sdk.android.exts.onBackPressed
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.PlatformError
import java.io.Serializable

internal class FindBackGuestProxyActivity : CompatActivity() {

    companion object {

        /**
         * These extra keys are written by the proxy when it finishes and read back by the lambda
         * in request, so both sides must use the same constants.
         */
        private const val RESULT_NEWLY_PERSISTED_READ_PERMISSION =
            "RESULT_NEWLY_PERSISTED_READ_PERMISSION"
        private const val RESULT_ERROR = "RESULT_ERROR"

        /**
         * newlyPersistedReadPermission is false when a persisted read grant for the URI already
         * existed before this pick.
         */
        data class DocumentResult(
            val uri: Uri,
            val newlyPersistedReadPermission: Boolean,
        )

        fun request(
            activity: Activity,
            callback: Callback<DocumentResult?>
        ) {
            val request = CompatActivity.startActivityForResult(
                activity,
                Intent(activity, FindBackGuestProxyActivity::class.java)
            ) { activityResult ->
                val intent = activityResult.data

                // document is null when the result carries no URI, as on cancel; the flag
                // defaults to false when the extra is absent.
                val document = getSelectedUri(intent)?.let { uri ->
                    DocumentResult(
                        uri = uri,
                        newlyPersistedReadPermission = intent?.getBooleanExtra(
                            RESULT_NEWLY_PERSISTED_READ_PERMISSION,
                            false,
                        ) == true,
                    )
                }

                val error = intent?.run {
                    // From Android 13 the typed getSerializableExtra is used; earlier versions use
                    // the untyped form with a safe cast, so a value of another type becomes null.
                    if (BuildEnv.Version.isAndroid13orAbove()) {
                        getSerializableExtra(RESULT_ERROR, MSDKError::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        getSerializableExtra(RESULT_ERROR) as? MSDKError
                    }
                }

                callback.onResult(activityResult.mapToResult(document, error))
            }

            /**
             * When the activity could not be started, the result lambda never runs, so this
             * failure is the only callback the caller gets.
             */
            if (request is Result.Failure) {
                callback.onResult(request)
            }
        }

        private fun getSelectedUri(intent: Intent?): Uri? {
            // An empty clipData yields null rather than an index error, thanks to the itemCount
            // check.
            return intent?.data
                ?: intent?.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
        }
    }

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity is STARTED.
     */
    private val launcher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // When the picker returns no data intent, no flag is added and the reader in request falls
        // back to false.
        it.data?.run {
            putExtra(RESULT_NEWLY_PERSISTED_READ_PERMISSION, persistReadPermission(this))
        }
        finish(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        onBackPressed {
            cancel()
        }

        // After recreation the picker is already open and its result still reaches the registered
        // launcher, so launching again would open a second picker.
        if (savedInstanceState == null) {
            try {
                launcher.launch(buildIntent())
            } catch (e: ActivityNotFoundException) {
                onResult(PlatformError.CANNOT_START_ACTIVITY)
            }
        }
    }

    private fun onResult(error: MSDKError) {
        // The cast picks the Serializable putExtra overload, matching the getSerializableExtra
        // read in request.
        val intent = Intent().putExtra(RESULT_ERROR, error as Serializable)
        finish(ActivityResult(RESULT_CANCELED, intent))
    }

    private fun buildIntent(): Intent {
        return Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Asking for both grant flags lets the returned intent carry them, which
            // persistReadPermission checks before taking a persistable grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            type = "application/octet-stream"
            // Only a hint to the picker about where to open; the user can still browse elsewhere.
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, getDocumentsDirectoryUri())
        }
    }

    /**
     * Points at relativeFilePath under primary external storage in the external storage documents
     * provider; appendPath percent-encodes the segment.
     */
    private fun getDocumentsDirectoryUri(): Uri {
        return Uri.Builder()
            .scheme("content")
            .authority("com.android.externalstorage.documents")
            .appendPath("document")
            .appendPath("primary:${GuestLocalBackupFileManager.getRelativeFilePath()}")
            .build()
    }

    // Returns true only when a persistable read grant was newly taken for the selected uri.
    private fun persistReadPermission(intent: Intent): Boolean {
        val uri = getSelectedUri(intent) ?: return false
        // A grant can only be persisted when the returned intent has both the read and the
        // persistable flag.
        if (intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION == 0 ||
            intent.flags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION == 0
        ) {
            return false
        }
        // A read grant already persisted for the same URI yields false, so the flag reports only
        // grants taken in this call.
        if (contentResolver.persistedUriPermissions.any {
                it.uri == uri && it.isReadPermission
            }
        ) {
            return false
        }
        // takePersistableUriPermission throws when the grant is not persistable; runCatching turns
        // any exception into false.
        return runCatching {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.isSuccess
    }
}
