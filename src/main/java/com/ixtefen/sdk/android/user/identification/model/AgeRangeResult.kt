/*
 * Age range reported by an age signals handler; the callers only pass it through.
 */
package com.ixtefen.sdk.android.user.identification.model

class AgeRangeResult
