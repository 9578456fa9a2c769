/*
 * Base for share handlers that find their ShareContentOwner in one of two places: the last
 * matching fragment of a ProxyActivity, or else the activity itself. content, ownerFragment and
 * callback all come from that one owner.
 */
package com.ixtefen.sdk.android.share.handler

import android.app.Activity
import androidx.fragment.app.Fragment
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.activity.ProxyActivity
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.ui.ShareProxyFragment

abstract class ShareContentHandler<T : ShareContent>(activity: Activity) {

    private val owner = (activity as? ProxyActivity)
        ?.supportFragmentManager
        ?.fragments
        ?.filterIsInstance<ShareContentOwner>()
        ?.lastOrNull()
        ?: (activity as? ShareContentOwner)

    /**
     * Re-read from the owner on each access.
     */
    protected val content get() = owner?.content

    protected val ownerFragment: Fragment? = owner as? ShareProxyFragment

    var callback: Callback<String?>? = owner as Callback<String?>?

    abstract fun share(content: T)
}
