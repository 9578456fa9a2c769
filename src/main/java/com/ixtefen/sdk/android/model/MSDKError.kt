package com.ixtefen.sdk.android.model

/**
 * An SDK error: a code, a message and a cause. Errors are equal when their codes are, so a copy
 * made by withCauseMessage still equals the constant it came from.
 */
open class MSDKError @JvmOverloads constructor(
    val code: Int,
    override val message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {

    override fun equals(other: Any?): Boolean = other is MSDKError && other.code == code

    override fun hashCode(): Int = code
}
