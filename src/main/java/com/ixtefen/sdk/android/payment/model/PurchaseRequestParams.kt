/*
 * Carries the parameters of a purchase request between Android components by writing them into a
 * Parcel and rebuilding them from it. Instances come only from Builder.build or Creator, because
 * the constructor is private. The Builder collects values, can be seeded from an existing request,
 * and normalizes the region when it builds. Creator must read each field in exactly the order
 * writeToParcel writes it.
 */
package com.ixtefen.sdk.android.payment.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.RestrictTo
import com.ixtefen.sdk.android.model.LocaleRegion
import com.ixtefen.sdk.android.utils.LocaleUtils
import java.util.Locale

class PurchaseRequestParams private constructor(
    override val serverId: Long,
    override val roleId: Long,
    val locale: Locale,
    val isOfferPersonalized: Boolean,
    override val itemId: String,
    override val eventId: String,
    override val region: String,
    override val topupLimit: Int?,
    val gameData: String?,
    val ipCountry: String?) : LaunchPurchaseRequestParams(itemId, serverId, roleId, region, eventId, topupLimit), Parcelable {
    /**
     * Parcel values have no keys and are read back in sequence, so any change to this order must
     * be mirrored in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(serverId)
        dest.writeLong(roleId)
        // Locale is written as a Serializable and cast back to Locale when read.
        dest.writeSerializable(locale)
        // The reader treats any nonzero value as true.
        dest.writeInt(if (isOfferPersonalized) 1 else 0)
        dest.writeString(itemId)
        dest.writeString(eventId)
        dest.writeString(region)
        // presence flag, followed by the value when set
        if (topupLimit == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(topupLimit)
        }
        // gameData and ipCountry may be null here and are read back as null.
        dest.writeString(gameData)
        dest.writeString(ipCountry)
    }

    class Creator : Parcelable.Creator<PurchaseRequestParams> {
        override fun createFromParcel(parcel: Parcel): PurchaseRequestParams {
            // itemId, eventId and region are non-null properties, so a null string read from the
            // parcel becomes "".
            return PurchaseRequestParams(
                serverId = parcel.readLong(),
                roleId = parcel.readLong(),
                locale = parcel.readSerializable() as Locale,
                isOfferPersonalized = parcel.readInt() != 0,
                itemId = parcel.readString() ?: "",
                eventId = parcel.readString() ?: "",
                region = parcel.readString() ?: "",
                topupLimit = if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readInt()
                },
                gameData = parcel.readString(),
                ipCountry = parcel.readString()
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<PurchaseRequestParams>(size)
    }

    /**
     * Properties have private setters, so they change only through the set methods, each of which
     * returns this for chaining.
     */
    class Builder : LaunchPurchaseRequestParams.Builder<Builder> {
        /**
         * The default locale comes from LocaleUtils when the builder is created, not when build is
         * called.
         */
        var locale: Locale = LocaleUtils.getLocale()
            private set
        var isOfferPersonalized: Boolean = false
            private set
        var gameData: String? = null
            private set
        var ipCountry: String? = null
            private set

        @JvmOverloads
        constructor(itemId: String, eventId: String = "") : super(itemId) {
            setEventId(eventId)
        }

        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        constructor(params: PurchaseRequestParams) : super(params) {
            locale = params.locale
            isOfferPersonalized = params.isOfferPersonalized
            gameData = params.gameData
            ipCountry = params.ipCountry
        }

        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        constructor(params: PurchaseRequestParams, infoParams: PaymentInfoRequestParams) : super(params.itemId, infoParams) {
            locale = params.locale
            isOfferPersonalized = params.isOfferPersonalized
            gameData = params.gameData
            ipCountry = params.ipCountry
        }

        fun setLocale(locale: Locale): Builder = apply {
            this.locale = locale
        }

        fun setIsOfferPersonalized(isOfferPersonalized: Boolean): Builder = apply {
            this.isOfferPersonalized = isOfferPersonalized
        }

        /**
         * The parameter is non-null, so gameData stays null only through the default or a copied
         * value.
         */
        fun setGameData(gameData: String): Builder = apply {
            this.gameData = gameData
        }

        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        fun setIpCountry(ipCountry: String?): Builder = apply {
            this.ipCountry = ipCountry
        }

        /**
         * Region is uppercased with Locale.ROOT so the result does not depend on the device
         * locale; for example, if normalizedRegion returns "vn", the request holds "VN".
         */
        override fun build() = PurchaseRequestParams(
            serverId = serverId,
            roleId = roleId,
            locale = locale,
            isOfferPersonalized = isOfferPersonalized,
            itemId = itemId,
            eventId = eventId,
            region = LocaleRegion.normalizedRegion(region).uppercase(Locale.ROOT),
            topupLimit = topupLimit,
            gameData = gameData,
            ipCountry = ipCountry
        )
    }

    companion object {
        const val CHANNEL_ID = "201069"

        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks for a
         * Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PurchaseRequestParams> = Creator()
    }
}
