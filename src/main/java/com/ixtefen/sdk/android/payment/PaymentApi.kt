/*
 * Holds the annotation of the payment step an Int carries through a purchase: 0 begun, 1 game
 * data checked, 2 product queried, 3 eligibility checked, 4 billing flow launched, 5 purchase
 * received, 6 committed to the server, 7 consumed or acknowledged.
 */
package com.ixtefen.sdk.android.payment

object PaymentApi {
    @Retention(AnnotationRetention.SOURCE)
    annotation class Step
}
