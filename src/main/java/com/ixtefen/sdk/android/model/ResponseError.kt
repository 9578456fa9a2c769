package com.ixtefen.sdk.android.model

/**
 * Marks a String holding a server error key, such as "error_server" or "error_param".
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class ResponseError
