/*
 * Looks up payment components at runtime through ComponentLoader: the first registered
 * PaymentUILauncher, and every registered mediator except TestPaymentMediator, which is handed out
 * only by createDummyPaymentMediator. isTestChannel is a shared flag read and written through
 * synchronizedProperty.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.component.ComponentLoader
import com.ixtefen.sdk.android.payment.dummy.TestPaymentMediator
import com.ixtefen.sdk.android.payment.model.Denomination
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.utils.synchronizedProperty

object PaymentModuleFactory {

    /**
     * Re-queried on every access; null when no launcher is registered.
     */
    val paymentUILauncher: PaymentUILauncher?
        get() = ComponentLoader.getComponents(PaymentUILauncher::class).firstOrNull()

    fun createDummyPaymentMediator(): PaymentMediatorAPI = TestPaymentMediator()

    /**
     * Defaults to false.
     */
    var isTestChannel: Boolean by synchronizedProperty(PaymentModuleFactory, false)

    /**
     * Drops any TestPaymentMediator, so the dummy never appears in this list even when it is
     * registered.
     */
    fun getPaymentMediators(): List<PaymentMediatorAPI> =
        ComponentLoader.getComponents(PaymentMediatorAPI::class)
            .filterNot { it is TestPaymentMediator }
            .toList()

    interface PaymentUILauncher {
        fun start(
            activity: Activity,
            title: String,
            paymentInfoRequestParams: PaymentInfoRequestParams,
            callback: (Result<Denomination>) -> Unit,
        ): Result<String>
    }
}
