/*
 * Declares an open class with no members that others may subclass.
 */
package com.ixtefen.sdk.android.payment

internal open class CNGopService
