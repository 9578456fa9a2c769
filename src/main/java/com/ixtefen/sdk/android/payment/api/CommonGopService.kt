/*
 * Helper that joins a list of strings, or gives null instead when the list is empty.
 */
package com.ixtefen.sdk.android.payment.api

private fun List<String>.nullIfEmptyOrJoinToString(separator: String): String? {
    if (isEmpty()) return null
    return joinToString(separator)
}
