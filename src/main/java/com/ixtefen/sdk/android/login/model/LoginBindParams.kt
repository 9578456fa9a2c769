/*
 * Pairs a LoginParams with a LoginScenario and makes the pair Parcelable, so a bind request can
 * travel in an Intent or Bundle. The secondary constructor builds the inner LoginParams from a
 * platform type alone. writeToParcel and CREATOR must stay in step, writing and reading the params
 * first and the scenario second.
 */
package com.ixtefen.sdk.android.login.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.login.api.LoginScenario

data class LoginBindParams(
    override val loginParams: LoginParams,
    override val loginScenario: LoginScenario,
) : WrappedLoginParams(loginParams), LoginScenarioCarrier {
    constructor(@LoginPlatform platformType: Int, loginScenario: LoginScenario) : this(
        loginParams = LoginParams(platformType),
        loginScenario = loginScenario,
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(loginParams, flags)
        loginScenario.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LoginBindParams> = object : Parcelable.Creator<LoginBindParams> {
            // Reads with this class's loader so the nested params' class resolves; the !! throws
            // if the parcel held a null params entry.
            override fun createFromParcel(parcel: Parcel) = LoginBindParams(
                loginParams = parcel.readParcelable(LoginBindParams::class.java.classLoader)!!,
                loginScenario = LoginScenario.CREATOR.createFromParcel(parcel),
            )

            override fun newArray(size: Int): Array<LoginBindParams?> = arrayOfNulls(size)
        }
    }
}
