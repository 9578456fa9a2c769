/*
 * Builds anti-addiction info from a verification response the caller already has and, while play
 * is still allowed before a known close time, sets a timer that fires at that close time. When the
 * timer fires, fresh verification info is fetched from the backend on the IO dispatcher. A failed
 * fetch, or new info that no longer needs a timer, is reported as the time limit being reached;
 * otherwise a new timer is set and the cycle repeats. Only one timer exists across all handlers,
 * because it is held in the companion object. A shared logout observer cancels that timer.
 */
package com.ixtefen.sdk.android.registration.form.handler

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.app.AppTimer
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.user.identification.AntiAddictionCallback
import com.ixtefen.sdk.android.user.identification.api.UserIdentificationApi
import com.ixtefen.sdk.android.user.identification.model.AntiAddictionInfo
import com.ixtefen.sdk.android.user.identification.model.UserVerificationInfoResponse
import com.ixtefen.sdk.android.utils.EventBus
import com.ixtefen.sdk.android.utils.Events
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AntiAddictionHandler(
    activity: Activity,
) : CoroutineScope by activity.getLifecycleScope() {

    /**
     * 获取防沉迷信息
     * @param region 地区
     * @param userVerificationInfo 基础验证信息
     * @param callback 结果回调
     */
    fun getAntiAddictionInfo(
        region: String,
        userVerificationInfo: UserVerificationInfoResponse,
        callback: AntiAddictionCallback,
    ) {
        // Runs on the main dispatcher in the activity's lifecycle scope, at once if already on
        // main. The timer is set before the callback hears the result.
        launch(Dispatchers.Main.immediate) {
            // 从已有信息里构建
            buildAntiAddictionInfo(userVerificationInfo).also {
                if (it is Result.Success) {
                    setupAntiAddictionTimerIfNeeded(region, it.data, callback)
                }
                callback.onResult(it)
            }
        }
    }

    private fun buildAntiAddictionInfo(
        userVerificationInfo: UserVerificationInfoResponse,
    ): Result<AntiAddictionInfo> {
        // A null from the response means it carries no anti-addiction data, which is reported as
        // UNSUPPORTED_OPERATION.
        return userVerificationInfo.buildAntiAddictionInfo()
            ?.let { Result.Success(it) }
            ?: Result.Failure(CommonError.UNSUPPORTED_OPERATION)
    }

    /**
     * 从后端接口获取防沉迷信息
     * @param region 地区
     * @param callback 结果回调
     */
    private suspend fun fetchAntiAddictionInfo(
        region: String,
        callback: Callback<AntiAddictionInfo>,
    ) {
        //调后端接口
        val result = withContext(MSDKDispatchers.IO) {
            UserIdentificationApi.getUserVerificationInfo(region)
        }
        callback.onResult(
            when (result) {
                is Result.Success -> buildAntiAddictionInfo(result.data)
                is Result.Failure -> result
            }
        )
    }

    private fun needSetupAntiAddictionTimer(info: AntiAddictionInfo): Boolean {
        // Example: when playable with serverTime 100 and nextCloseTime 160, this gives true and
        // the timer delay is (160 - 100) * 1000 = 60000. When nextCloseTime is 0 or the info is
        // not playable, it gives false.
        return info.isPlayable && info.nextCloseTime > 0 && info.serverTime < info.nextCloseTime
    }

    private fun setupAntiAddictionTimerIfNeeded(
        region: String,
        info: AntiAddictionInfo,
        callback: AntiAddictionCallback,
    ): Boolean {
        // 每次只保留一个定时器
        antiAddictionTimer?.cancel()
        // Returning false here leaves no timer running, because the old one was cancelled first.
        // The timer callback treats false as the limit being reached.
        if (!needSetupAntiAddictionTimer(info)) return false
        // 保存定时器 后面用
        antiAddictionTimer = AppTimer().start((info.nextCloseTime - info.serverTime) * 1000) {
            // 获取最新防沉迷信息
            fetchAntiAddictionInfo(region) { newInfoResult ->
                if (newInfoResult is Result.Failure) {
                    // 获取失败，认为已达到防沉迷时间上限
                    callback.onTimeLimitReached()
                } else {
                    val newInfo = (newInfoResult as Result.Success).data
                    // 不需要继续计时,则认为已达到防沉迷时间上限
                    if (!setupAntiAddictionTimerIfNeeded(region, newInfo, callback)) {
                        callback.onTimeLimitReached()
                    }
                }
            }
        }
        // 登出时移除定时器
        registerLogoutEventObserver(antiAddictionLogoutObserver)
        return true
    }

    private fun registerLogoutEventObserver(observer: EventBus.Observer) {
        // Unregistering first keeps the shared observer registered only once, however often timers
        // are set.
        EventBus.unregister(observer)
        EventBus.register(observer)
    }

    companion object {
        /**
         * Shared by every AntiAddictionHandler, so setting a timer from any instance cancels one
         * set by another.
         */
        @Volatile
        private var antiAddictionTimer: AppTimer? = null

        // 登出时移除防沉迷定时器
        private val antiAddictionLogoutObserver by lazy {
            EventBus.Observer { event ->
                // 2 为登出事件
                if (event == Events.LOGOUT) {
                    antiAddictionTimer?.cancel()
                }
                // CONTINUE is returned for every event, the logout one included.
                EventBus.EventResult.CONTINUE
            }
        }
    }
}
