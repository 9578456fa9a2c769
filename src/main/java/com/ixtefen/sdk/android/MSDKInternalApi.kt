package com.ixtefen.sdk.android

/**
 * Marks SDK helpers meant for the SDK's own modules.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS, AnnotationTarget.PROPERTY)
annotation class MSDKInternalApi
