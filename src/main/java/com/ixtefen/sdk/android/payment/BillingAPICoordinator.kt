/*
 * Marks the object through which a mediator shares its store's billing API; the Google one is
 * GoogleBillingAPICoordinator.
 */
package com.ixtefen.sdk.android.payment

interface BillingAPICoordinator

class GoogleBillingAPICoordinator : BillingAPICoordinator
