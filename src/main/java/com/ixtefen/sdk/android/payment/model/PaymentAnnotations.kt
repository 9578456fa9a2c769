/*
 * Marker annotations of the payment models: the payment step an Int holds, the channel id a
 * payment flow is built for, and members kept for the SDK's own modules.
 */
package com.ixtefen.sdk.android.payment.model

/**
 * An Int holding a payment step (0 to 7): how far a purchase got.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class InternalPaymentStep

annotation class PaymentFlowConfig {
    /**
     * A String holding the channel id of a payment flow.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class Flow
}

@Retention(AnnotationRetention.SOURCE)
annotation class Internal
