/*
 * Builds the parameters for a payment-info request through a mutable Builder whose build() turns
 * loose settings into a fixed, parcelable value. The Builder also accepts a single Long rebateId,
 * which build() folds into rebateIds and uses to set the filterNonRebateOptions and
 * requireRebateCardsInfo flags, which callers cannot set directly.
 */
package com.ixtefen.sdk.android.payment.model

import android.os.Parcelable
import androidx.annotation.Keep
import com.ixtefen.sdk.android.model.LocaleRegion
import com.ixtefen.sdk.android.utils.LocaleUtils
import kotlinx.parcelize.Parcelize
import java.util.Locale

@Keep
@Parcelize
class PaymentInfoRequestParams private constructor(
    val serverId: Long,
    val roleId: Long,
    val locale: Locale,
    val localizeProductPrice: Boolean,
    val itemIds: List<String>,
    val appItemIds: List<String>,
    val rebateIds: List<String>,
    val region: String,
    val isOfferPersonalized: Boolean,
    val topupLimit: Int?,
    val filterNonRebateOptions: Boolean,
    val requireRebateCardsInfo: Boolean,
) : Parcelable {

    class Builder {

        var serverId: Long = 0

        var roleId: Long = 0

        /**
         * Evaluated when the Builder is created, not when build() runs, so a later locale change
         * is not picked up unless this is reassigned.
         */
        var locale: Locale = LocaleUtils.getLocale()

        var localizeProductPrice: Boolean = false

        var itemIds: List<String> = emptyList()

        var appItemIds: List<String> = emptyList()

        /**
         * Single rebate id; the sentinels ALL_ITEMS (-1) and NON_REBATE_ITEMS (0) set flags
         * instead of becoming a list entry.
         */
        var rebateId: Long = 0

        var rebateIds: List<String> = emptyList()

        var region: String = ""

        var isOfferPersonalized: Boolean = false

        var topupLimit: Int? = null

        fun build(): PaymentInfoRequestParams {
            // Computed first so filterNonRebateOptions checks the list after fallback; with no
            // rebateIds and rebateId 0 that flag becomes true.
            val rebateIds = rebateIdsWithDeprecatedRebateId()
            return PaymentInfoRequestParams(
                serverId = serverId,
                roleId = roleId,
                locale = locale,
                localizeProductPrice = localizeProductPrice,
                itemIds = itemIds,
                appItemIds = appItemIds,
                rebateIds = rebateIds,
                region = LocaleRegion.normalizedRegion(region).uppercase(),
                isOfferPersonalized = isOfferPersonalized,
                topupLimit = topupLimit,
                filterNonRebateOptions = rebateIds.isEmpty() && rebateId == NON_REBATE_ITEMS,
                requireRebateCardsInfo = rebateId == ALL_ITEMS,
            )
        }

        // Falls back to the single rebateId when no rebate ids were given
        private fun rebateIdsWithDeprecatedRebateId(): List<String> {
            // Example: rebateIds empty and rebateId 42 gives ["42"]; rebateId 0 or -1 gives the
            // empty list; any non-empty rebateIds wins over rebateId.
            return when {
                rebateIds.isEmpty() && rebateId != NON_REBATE_ITEMS && rebateId != ALL_ITEMS -> {
                    listOf(rebateId.toString())
                }
                else -> rebateIds
            }
        }
    }
}

/**
 * Sentinel rebateId values that the request Builder maps to flags rather than ids.
 */
const val ALL_ITEMS = -1L

const val NON_REBATE_ITEMS = 0L
