/*
 * Receives the outcome of an update check started by checkAppUpdate.
 */
package com.ixtefen.sdk.android.component

import com.ixtefen.sdk.android.Result

public interface CheckAppUpdateCallback {
  public fun onResult(hasUpdate: Result<Boolean?>)

  public fun onUserRejectedForceUpdate()
}
