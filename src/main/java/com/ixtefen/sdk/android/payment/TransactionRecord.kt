/*
 * Tracks payment transactions that are still in progress. Each Record holds the activity, item,
 * server and role IDs and a result callback, and is stored by key in a lock-guarded
 * TransactionsManager that also keeps insertion order. Purchase records are keyed by an MD5 of the
 * active login's openId plus the package name, and the key is then handed to the store on the main
 * thread. Top-up records are keyed by an unused random UUID and are finished when their activity
 * is destroyed. The last reported server and role IDs are kept separately behind a coroutine
 * Mutex.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.obtainActiveToken
import com.ixtefen.sdk.android.payment.model.PaymentEligibility
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import com.ixtefen.sdk.android.utils.SecurityUtils
import java.util.HashMap
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class TransactionRecord private constructor(
    private val paymentMediator: PaymentMediator
) {

    data class LastUserInfo(
        val serverId: String,
        val roleId: String
    )

    /**
     * Clearing the activity and callback on destroy means notifyCallback after that point does
     * nothing.
     */
    class Record(
        activity: Activity,
        val key: String,
        val itemId: String,
        val serverId: Long,
        val roleId: Long,
        private var callback: ((Result<TransactionInfo>, PaymentExtraInfo) -> Unit)?
    ) {
        var activity: Activity? = activity
        var paymentEligibility: PaymentEligibility? = null
        @PaymentApi.Step
        private var paymentStep: Int = 0

        init {
            // Drop references to the activity and callback once the activity is gone
            activity.whenDestroy {
                this.activity = null
                this.callback = null
            }
        }

        fun setPaymentEligibilityResponse(eligibility: PaymentEligibility) {
            paymentEligibility = eligibility
        }

        /**
         * Writes to paymentStep always run on the main dispatcher, even when called from IO.
         */
        suspend fun updatePaymentStep(newVal: Int) = withContext(Dispatchers.Main) {
            paymentStep = newVal
        }

        /**
         * The extra info takes whatever eligibility and step were last set, so step updates must
         * happen before this call to be reported.
         */
        fun notifyCallback(result: Result<TransactionInfo>) {
            callback?.invoke(result, PaymentExtraInfo(paymentEligibility, paymentStep))
        }
    }

    private val mutex = Mutex()

    /**
     * Stays at "0"/"0" until updateLastUserInfo is first called.
     */
    private var lastUser: LastUserInfo = LastUserInfo("0", "0")

    private val transactionsManager: TransactionsManager by lazy {
        TransactionsManager()
    }

    /**
     * Returns the record whose key was most recently inserted and is still present.
     */
    fun latestTransaction(): Record? = transactionsManager.latestTransactionRecord()

    suspend fun beginPurchaseTransaction(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        productId: String,
        callback: ((Result<TransactionInfo>, PaymentExtraInfo) -> Unit)?
    ): Result<String> = withContext(MSDKDispatchers.IO) {
        // If no active token is found, the failure is passed through and no record is stored.
        generateObfuscatedAccountId().onSuccess { obfuscatedAccountId ->
            val record = Record(activity, obfuscatedAccountId, productId, serverId, roleId, callback)
            // The key depends only on the user and the app, so a second purchase by the same user
            // replaces the first record under that key.
            transactionsManager[obfuscatedAccountId] = record

            // The store call is made on the main thread, while the token and hash work stays on
            // IO.
            withContext(Dispatchers.Main) {
                getStore(activity)
                    .beginPurchaseTransaction(this@TransactionRecord, obfuscatedAccountId, activity)
            }
        }
    }

    /**
     * Begins a new top-up transaction
     *
     * @param activity The activity that started the top-up flow
     * @param serverId The server ID of the purchasing player
     * @param roleId The role ID of the purchasing player
     * @param productId The product/item the purchasing player wants to buy
     * @param callback Event listener for transaction updates
     *
     * @return The key of the new top-up transaction
     */
    fun beginTopUpUITransaction(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        productId: String,
        callback: (Result<TransactionInfo>, PaymentExtraInfo) -> Unit
    ): String {
        val key = generateTransactionKey()
        val record = Record(activity, key, productId, serverId, roleId, callback)
        transactionsManager[key] = record

        // Ties the record's lifetime to the activity, so a destroyed activity removes its top-up
        // entry.
        initActivityListener(key, activity)
        return key
    }

    fun getSize() = transactionsManager.size()

    /**
     * onTransactionFinish runs even when the key was absent and null is returned.
     */
    fun finishTransaction(key: String): Record? {
        val record = transactionsManager.remove(key)
        paymentMediator.onTransactionFinish()
        return record
    }

    fun getPurchaseTransactionRecord(key: String): Record? {
        return transactionsManager[key]
    }

    suspend fun generateObfuscatedAccountId(): Result<String> {
        return when (val result = obtainActiveToken()) {
            is Result.Success -> {
                // For example, openId "abc" in package "x.y" hashes "abcx.y", which gives the same
                // key every time.
                val data = "${result.data.openId!!}${MSDK.application.packageName}"
                SecurityUtils.md5(data)
            }

            is Result.Failure -> result
        }
    }

    /**
     * Retries until the UUID differs from every current key, since an existing key would overwrite
     * a record.
     */
    private fun generateTransactionKey(): String {
        var key: String = UUID.randomUUID().toString()

        // Loop till we find a UUID that isn't used by any of the current payment transactions
        while (transactionsManager.containsKey(key)) {
            key = UUID.randomUUID().toString()
        }

        return key
    }

    suspend fun updateLastUserInfo(serverId: Long, roleId: Long) {
        mutex.withLock {
            val newInfo = LastUserInfo(serverId.toString(), roleId.toString())

            // Only a real change is logged and stored, so repeated calls with the same IDs stay
            // quiet.
            if (lastUser != newInfo) {
                Logger.i("Updating last user info : $newInfo")
                lastUser = newInfo
            }
        }
    }

    suspend fun updatePaymentStep(key: String?, @PaymentApi.Step newVal: Int) {
        // A null or empty key is ignored, and so is an unknown key, through the safe call below.
        if (key.isNullOrEmpty()) return

        getPurchaseTransactionRecord(key)?.updatePaymentStep(newVal)
    }

    suspend fun getLastUserInfo(): LastUserInfo {
        mutex.withLock {
            return lastUser
        }
    }

    private fun initActivityListener(key: String, activity: Activity) {
        activity.whenDestroy {
            finishTransaction(key)
        }
    }

    companion object {
        fun create(mediator: PaymentMediator) = TransactionRecord(mediator)
    }

    /**
     * One ReentrantLock guards both collections, so the map and the order list change together.
     */
    class TransactionsManager {

        private val lock = ReentrantLock()
        private val transactionKeysInOrder = LinkedList<String>()
        private val transactions = HashMap<String, Record>()

        fun size(): Int {
            lock.withLock {
                return transactions.size
            }
        }

        operator fun get(key: String): Record? {
            lock.withLock {
                return transactions[key]
            }
        }

        operator fun set(key: String, record: Record): Record {
            lock.withLock {
                transactions[key] = record

                // Setting an existing key again replaces its map entry and moves the key to the
                // end of the list, so each key is listed once.
                transactionKeysInOrder.remove(key)
                transactionKeysInOrder.add(key)
            }

            return record
        }

        fun remove(key: String): Record? {
            lock.withLock {
                // LinkedList.remove drops only the first occurrence of the key.
                transactionKeysInOrder.remove(key)

                return transactions.remove(key)
            }
        }

        fun latestTransactionRecord(): Record? {
            lock.withLock {
                // Reads the newest key in the list and looks it up in the map, giving null when
                // the list is empty.
                return transactionKeysInOrder.lastOrNull()?.let { transactions[it] }
            }
        }

        fun containsKey(key: String): Boolean {
            lock.withLock { return transactions.containsKey(key) }
        }
    }
}
