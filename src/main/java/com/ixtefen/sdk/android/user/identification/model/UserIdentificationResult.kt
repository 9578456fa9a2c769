/*
 * Result of an identification request served by the registration form.
 */
package com.ixtefen.sdk.android.user.identification.model

internal class UserIdentificationResult(val result: RegistrationFormResult)
