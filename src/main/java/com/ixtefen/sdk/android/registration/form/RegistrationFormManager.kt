/*
 * Gives one activity a registration form API by forwarding form opening, guardian email binding,
 * verification info queries and closing to a RegistrationFormHandler. The handler is initialized
 * with the activity as soon as the manager is built, so every forwarded call reaches a handler
 * that is already initialized. Verification results arrive from the handler as raw responses and
 * are turned into UserVerificationInfo before the caller sees them, while failures pass through
 * unchanged. The manager is a CoroutineScope that delegates to the activity's lifecycle scope.
 */
package com.ixtefen.sdk.android.registration.form

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.registration.form.handler.RegistrationFormHandler
import com.ixtefen.sdk.android.user.identification.model.BindGuardianEmailParams
import com.ixtefen.sdk.android.user.identification.model.UserIdentificationParams
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfo
import kotlinx.coroutines.CoroutineScope

internal class RegistrationFormManager(
    private val activity: Activity,
) : CoroutineScope by activity.getLifecycleScope() {

    private val handler = RegistrationFormHandler()

    init {
        handler.initialize(activity)
    }

    /**
     * 打开用户注册表单页面
     * @param params 用户信息参数
     * @param callback 提交结果回调
     */
    fun openForm(params: UserIdentificationParams, callback: RegistrationFormCallback) {
        handler.openForm(params, callback = callback)
    }

    /**
     * 绑定监护人邮箱
     * @param params 邮箱参数
     * @param callback 结果回调
     */
    fun bindGuardianEmail(params: BindGuardianEmailParams, callback: Callback<String>) {
        handler.bindGuardianEmail(params, callback)
    }

    /**
     * 获取用户验证信息
     * @param callback 获取结果回调
     */
    fun getUserVerificationInfo(callback: Callback<UserVerificationInfo>) =
        getUserVerificationInfo(region = "", callback = callback)

    /**
     * 获取用户验证信息
     * @param region 地区
     * @param callback 获取结果回调
     */
    fun getUserVerificationInfo(region: String = "", callback: Callback<UserVerificationInfo>) {
        // The handler's success data, a UserVerificationInfoResponse, is reduced to the public info
        // with buildInfo.
        handler.getUserVerificationInfo(region) { result ->
            val newResult = when (result) {
                is Result.Success -> Result.Success(
                    result.data.buildInfo()
                )
                is Result.Failure -> result
            }
            // Each handler result gives exactly one callback, carrying either the converted
            // success or the original failure.
            callback.onResult(newResult)
        }
    }

    /**
     * 关闭表单页面
     */
    fun closeForm() = handler.closeForm()
}
