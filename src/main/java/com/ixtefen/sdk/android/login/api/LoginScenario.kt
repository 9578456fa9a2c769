/*
 * Why a login runs: a plain login, a guest account swap, an app platform bind or an account swap.
 * value is the login_scenario the server gets.
 */
package com.ixtefen.sdk.android.login.api

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginScenarioCarrier

enum class LoginScenario(val value: String) : Parcelable {
    NORMAL("normal"),
    GUEST_SWAP("guest_swap"),
    APP_PLATFORM_BIND("app_platform_bind"),
    ACCOUNT_SWAP("account_swap");

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LoginScenario> = object : Parcelable.Creator<LoginScenario> {
            override fun createFromParcel(parcel: Parcel) = valueOf(parcel.readString()!!)

            override fun newArray(size: Int): Array<LoginScenario?> = arrayOfNulls(size)
        }

        // Params that carry no scenario are a plain login.
        fun from(loginParams: LoginParams): LoginScenario =
            (loginParams as? LoginScenarioCarrier)?.loginScenario ?: NORMAL
    }
}
