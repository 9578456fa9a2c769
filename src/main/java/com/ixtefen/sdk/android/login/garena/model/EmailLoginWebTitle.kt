/*
 * Which page the email web login opens on; value is its content parameter.
 */
package com.ixtefen.sdk.android.login.garena.model

enum class EmailLoginWebTitle(val value: String) {
    LOGIN("login"),
}
