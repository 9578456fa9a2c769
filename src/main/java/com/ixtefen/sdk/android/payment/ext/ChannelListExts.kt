/*
 * Narrows payment channel lists by stripping rebate-card items, keeping only chosen channel ids,
 * and picking one channel by id with the outcome wrapped in Result.
 */
package com.ixtefen.sdk.android.payment.ext

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.model.PaymentChannel

/**
 * Each channel is copied keeping only items whose rebateCardId is 0L; a channel left with no items
 * stays in the list.
 */
internal fun List<PaymentChannel>.filterOutRebateItems(): List<PaymentChannel> = asSequence()
    .map { channel ->
        channel.copy(items = channel.items.filter { it.rebateCardId == 0L })
    }
    .toList()

internal fun List<PaymentChannel>.filterByChannelIds(channelIds: Set<String>): List<PaymentChannel> {
    if (channelIds.isEmpty()) {
        return this // no selection specified, show everything
    } else {
        return filter { channelIds.contains(it.channelId) }
    }
}

internal fun List<PaymentChannel>.pickPaymentChannelByPlatformId(channelID: String): Result<PaymentChannel> {
    // When ids repeat, the first matching channel wins.
    this.firstOrNull { it.channelId == channelID }?.let { channel ->
        return Result.Success(channel)
    }

    return Result.Failure(PaymentError.Platform.PAYMENT_CHANNEL_NOT_FOUND)
}
