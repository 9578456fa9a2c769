/*
 * Describes the parameters for launching a purchase as a Parcelable, with an abstract builder that
 * subclasses extend to construct them. The builder is typed by its own subclass so that each
 * setter returns that subclass and calls can be chained. It can start from an item id alone, from
 * existing params, or from payment-info params.
 */
package com.ixtefen.sdk.android.payment.model

import android.os.Parcelable
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

@Parcelize
open class LaunchPurchaseRequestParams(
    open val itemId: String,
    open val serverId: Long,
    open val roleId: Long,
    open val region: String,
    open val eventId: String,
    open val topupLimit: Int?,
) : Parcelable {

    /**
     * Excluded from parcelling, so after a round trip through a Parcel it is back to the empty
     * string.
     */
    @IgnoredOnParcel
    internal var eventTxnId: String = ""

    abstract class Builder<T : Builder<T>> {
        val itemId: String

        var serverId: Long = 0
            private set
        fun setServerId(id: Long):T {
            this.serverId = id
            // Unchecked cast, which holds only when T is the concrete subclass, as the bound T :
            // Builder<T> intends.
            return this as T
        }

        var roleId: Long = 0
            private set
        fun setRoleId(id: Long):T {
            this.roleId = id
            return this as T
        }

        var region: String = ""
            private set
        fun setRegion(region: String):T {
            this.region = region
            return this as T
        }

        var eventId: String = ""
            private set
        fun setEventId(eventId: String):T {
            this.eventId = eventId
            return this as T
        }

        /**
         * Stays null unless it is set or copied from source params.
         */
        var topupLimit: Int? = null
            private set
        fun setTopupLimit(limit: Int?): T {
            this.topupLimit = limit
            return this as T
        }

        constructor(itemId: String) {
            this.itemId = itemId
        }

        constructor(params: LaunchPurchaseRequestParams) : this(params.itemId) {
            serverId = params.serverId
            roleId = params.roleId
            region = params.region
            eventId = params.eventId
            topupLimit = params.topupLimit
        }

        /**
         * eventId is not copied here, so it stays empty until setEventId is called.
         */
        constructor(itemId: String, params: PaymentInfoRequestParams) : this(itemId) {
            serverId = params.serverId
            roleId = params.roleId
            region = params.region
            topupLimit = params.topupLimit
        }

        abstract fun build(): LaunchPurchaseRequestParams

    }
}
