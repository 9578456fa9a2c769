/*
 * A handler invokes this callback once it has decided how the exit goes.
 */
package com.ixtefen.sdk.android.component

public interface ExitAppCallback {
  /**
   * Take an action to exit this app
   *
   * @param isExitDialogShown Whether the exit dialog is shown by the handler.
   */
  public fun exitApp(isExitDialogShown: Boolean)
}
