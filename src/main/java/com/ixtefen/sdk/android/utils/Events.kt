/*
 * Defines the integer event codes sent through EventBus. The annotation has source retention only,
 * so it marks which Int values should hold these codes and leaves nothing at runtime.
 */
package com.ixtefen.sdk.android.utils

@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.PROPERTY,
    AnnotationTarget.FIELD,
    AnnotationTarget.LOCAL_VARIABLE,
    AnnotationTarget.VALUE_PARAMETER
)
annotation class Events {
    companion object {
        const val LOGIN = 1
        const val LOGOUT = 2
        const val CONFIG_CHANGED = 3
    }
}
