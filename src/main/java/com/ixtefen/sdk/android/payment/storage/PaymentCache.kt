/*
 * Stores payment data as strings in the preferences returned by getCryptoSharedPreferences.
 * Billing info and game data records are kept as JSON, one entry per account and product or per
 * item, alongside product types and a snapshot of the event config. Reads fall back to empty
 * defaults when a key is missing or its JSON cannot be parsed. A game data record is written by
 * saveGameData, receives an order id through updateGameData, and is removed by clearGameData.
 */
package com.ixtefen.sdk.android.payment.storage

import androidx.annotation.RestrictTo
import androidx.core.content.edit
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getCryptoSharedPreferences
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import com.ixtefen.sdk.android.exts.toJsonOrEmpty
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.payment.api.response.LessIsMoreEventsResponse
import com.ixtefen.sdk.android.payment.storage.vo.TransactionVO
import com.ixtefen.sdk.android.runCatchingErrorBlocking
import com.google.gson.annotations.SerializedName

internal object PaymentCache {

    private const val KEY_CURRENCY = "KEY_CURRENCY_AND_REGION_"
    private const val KEY_EVENT_CONFIG = "KEY_EVENT_CONFIG"
    private const val KEY_EVENT_CONFIG_VERSION = "KEY_EVENT_CONFIG_VERSION"
    private const val KEY_GAME_DATA = "KEY_GAME_DATA"
    private const val KEY_PRODUCT_TYPE_PREFIX = "PRODUCT_TYPE_"

    /**
     * This is a getter, so the name is rebuilt on every access.
     */
    private val spName get() = MSDK.getStorageNamePrefix("com.ixtefen.android.msdk") + ".PayCachePreference"

    /**
     * The preferences are fetched on every access, so MSDK.application must be set before any
     * method here is called.
     */
    private val sharedPref get() = MSDK.application.getCryptoSharedPreferences(spName)


    /**
     * For account "42" and product "gem", the key is "KEY_CURRENCY_AND_REGION_42_gem", and a later
     * save replaces the earlier entry.
     */
    fun saveBillingInfoByTransactionKey(
            productId: String,
            accountId: String,
            currency: String,
            region: String,
            priceAmount: Long,
            ipCountry: String?,
    ) {
        val transaction = TransactionVO(accountId, currency, region, priceAmount, ipCountry)
        // When serialization yields an empty string, nothing is written and any earlier entry is
        // kept.
        GsonFactory.gson.toJsonOrEmpty(transaction).takeIf {
            it.isNotEmpty()
        }?.let {
            sharedPref.edit {
                putString("$KEY_CURRENCY${accountId}_${productId}", it)
            }
        }
    }

    /**
     * This never returns null: a missing key, a parse failure, or a model that fails
     * isValid(accountId) all yield a fresh TransactionVO.
     */
    fun getBillingInfoByTransactionKey(accountId: String, productId: String): TransactionVO {
        val result = sharedPref.getString("$KEY_CURRENCY${accountId}_${productId}", "{}")
        val model = if (result.isNullOrEmpty()) null else try {
            GsonFactory.gson.fromJson(result, TransactionVO::class.java)
        } catch (e: Exception) {
            null
        }
        return if (model?.isValid(accountId) == true) model else TransactionVO()
    }


    /**
     * getEventConfig does not read this property; it compares its argument with the version stored
     * inside the saved response.
     */
    var eventConfigVersion: String
        get() = sharedPref.getString(KEY_EVENT_CONFIG_VERSION, "")!!
        set(value) {
            sharedPref.edit {
                putString(KEY_EVENT_CONFIG_VERSION, value)
            }
        }

    /**
     * The first saved type wins, and later calls for the same product are ignored even when the
     * type differs.
     */
    fun saveProductType(productId: String, productType: String) {
        val key = "$KEY_PRODUCT_TYPE_PREFIX$productId"
        if (sharedPref.contains(key)) return
        sharedPref.edit {
            putString(key, productType)
        }
    }

    /**
     * Returns "" when no type has been saved for the product.
     */
    fun getProductType(productId: String): String {
        return sharedPref.getString("$KEY_PRODUCT_TYPE_PREFIX$productId", "")!!
    }

    /**
     * A new config replaces the previous one in full. The serialization and the write both run
     * inside runCatchingErrorBlocking.
     */
    fun saveEventConfig(response: LessIsMoreEventsResponse) {
        runCatchingErrorBlocking {
            val json = GsonFactory.gson.toJson(response)
            sharedPref.edit {
                putString(KEY_EVENT_CONFIG, json)
            }
        }
    }

    /**
     * Events are returned only when the stored response's version equals the argument; a version
     * mismatch or unreadable JSON gives an empty list.
     */
    fun getEventConfig(version: String): List<LessIsMoreEventsResponse.Event> {
        val json = sharedPref.getString(KEY_EVENT_CONFIG, "{}")
        val value = if (json.isNullOrEmpty()) null else try {
            GsonFactory.gson.fromJson(json, LessIsMoreEventsResponse::class.java)
        } catch (e: Exception) {
            null
        }
        if (value == null) return emptyList()
        if (value.version != version) return emptyList()
        return value.events
    }

    fun saveGameData(itemId: String, gameData: String?, transactionKey: String) {
        // A null or empty gameData writes nothing and leaves any earlier record for this item in
        // place. Only one record is kept per itemId.
        if (gameData.isNullOrEmpty()) return
        val record = GameDataRecord(transactionKey = transactionKey, gameData = gameData)
        val json = record.toJson()
        sharedPref.edit {
            putString("$KEY_GAME_DATA$itemId", json)
        }
    }

    fun updateGameData(itemId: String, orderId: String) {
        // Nothing happens when no readable record exists. Otherwise transactionKey and gameData
        // are kept and only orderId is set.
        val gameDataRecord = getGameDataRecord(itemId) ?: return
        gameDataRecord.orderId = orderId
        val json = gameDataRecord.toJson()
        sharedPref.edit {
            putString("$KEY_GAME_DATA$itemId", json)
        }
    }

    /**
     * Returns null when the key is absent or its JSON fails to parse.
     */
    fun getGameDataRecord(itemId: String): GameDataRecord? {
        val gameDataRecord = sharedPref.getString("$KEY_GAME_DATA$itemId", null)
                ?: return null
        return runCatching {
            GsonFactory.gson.fromJson(gameDataRecord, GameDataRecord::class.java)
        }.getOrNull()
    }

    fun clearGameData(itemId: String) {
        sharedPref.edit {
            remove("$KEY_GAME_DATA$itemId")
        }
    }

    /**
     * Stored JSON uses the names "account", "data" and "order_id", so renaming a property is
     * harmless, but changing a SerializedName stops records that are already saved from being
     * read.
     */
    internal data class GameDataRecord(
            @SerializedName("account")
            var transactionKey: String = "",
            @SerializedName("data")
            var gameData: String = "",
            @SerializedName("order_id")
            var orderId: String? = null,
    ) {

        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        fun toJson(): String {
            return GsonFactory.gson.toJson(this)
        }
    }
}
