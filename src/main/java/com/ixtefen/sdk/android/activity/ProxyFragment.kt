/*
 * Base class for fragments hosted by ProxyActivity, which deliver their result through finish.
 */
package com.ixtefen.sdk.android.activity

import androidx.activity.result.ActivityResult
import androidx.fragment.app.Fragment

internal abstract class ProxyFragment : Fragment() {

  /**
   * Has no effect unless attached to a ProxyActivity.
   */
  protected fun finish(result: ActivityResult) {
    (activity as? ProxyActivity)?.finish(this, result)
  }

}
