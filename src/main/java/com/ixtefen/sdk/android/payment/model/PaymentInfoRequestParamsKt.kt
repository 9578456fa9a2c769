/*
 * Sentinel rebateId values that the request Builder maps to flags rather than ids.
 */
@file:JvmName("PaymentInfoRequestParamsKt")

package com.ixtefen.sdk.android.payment.model

const val ALL_ITEMS = -1L

const val NON_REBATE_ITEMS = 0L
