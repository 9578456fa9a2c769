/*
 * Login params that run for a scenario other than a plain login, stored apart from the active
 * session.
 */
package com.ixtefen.sdk.android.login.model

import com.ixtefen.sdk.android.login.api.LoginScenario

interface LoginScenarioCarrier {
    val loginScenario: LoginScenario
}
