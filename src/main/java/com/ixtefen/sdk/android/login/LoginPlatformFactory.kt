/*
 * Builds lists of login platform ids in three ways: a full catalogue taken from the PlatformName
 * enum with a few values left out, fixed subsets keyed by a channel source code, and a list
 * fetched from the server and narrowed to what loaded login components can handle.
 * getAvailablePlatforms runs on the caller's scope on the main dispatcher and does the fetch on
 * MSDKDispatchers.IO. It then filters and validates the list and hands exactly one Result to the
 * callback. The channel helpers keep no state and rebuild their lazy sequences on each call.
 */
package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.component.ComponentLoader
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.model.ChannelSource
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformName
import com.ixtefen.sdk.android.model.PlatformType
import java.util.AbstractMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object LoginPlatformFactory {

    fun getAllPlatforms(): Sequence<Map.Entry<Int, String>> =
        PlatformName.entries.asSequence()
            .filter {
                // Non-positive values and the three listed values are dropped here. Every list
                // built from getAllPlatforms, including the oversea and Chinese channel lists,
                // inherits this exclusion.
                it.value > 0 &&
                        it.value != PlatformType.YOUTUBE &&
                        it.value != PlatformType.TIKTOK &&
                        it.value != PlatformType.WECHAT
            }
            .map {
                // The key is the enum's numeric value and the value is its name, so the channel
                // filters below compare ids through it.key.
                AbstractMap.SimpleEntry(it.value, it.name)
            }

    fun getAvailablePlatforms(coroutineScope: CoroutineScope, callback: Callback<List<Int>>) {
        coroutineScope.launch(Dispatchers.Main.immediate) {
            val fetchedResult = withContext(MSDKDispatchers.IO) {
                LoginApi.getAvailableLoginPlatforms()
            }
            // keep only the platforms that a loaded login component can handle
            val filteredResult = when (fetchedResult) {
                is Result.Success -> {
                    val platformIds = fetchedResult.data
                    Logger.i("fetched platform list $platformIds")
                    // An id survives only if at least one loaded LoginComponent matches it. With
                    // no components loaded, every id is dropped and the empty-list failure below
                    // is reported.
                    val components = ComponentLoader.getComponents(LoginComponent::class)
                    Result.Success(
                        platformIds.filter { id -> components.any { it.match(id) } }
                    )
                }
                is Result.Failure -> fetchedResult
            }
            val availablePlatformsResult = when (filteredResult) {
                is Result.Success -> {
                    Logger.i("filtered platform list ${filteredResult.data}")
                    // An empty list, whether the server sent none or filtering removed them all,
                    // becomes an INVALID_PARAMETERS failure, so the callback never receives an
                    // empty success.
                    if (filteredResult.data.isEmpty()) {
                        Result.Failure(
                            CommonError.INVALID_PARAMETERS.withCauseMessage("platform list is empty")
                        )
                    } else {
                        Result.Success(filteredResult.data)
                    }
                }
                is Result.Failure -> filteredResult
            }
            callback.onResult(availablePlatformsResult)
        }
    }

    private fun getOverseaPlatforms() = getAllPlatforms()
        .filter { it.key <= 20 }

    /**
     * USERNAME_PASSWORD passes both this filter and the oversea filter (key <= 20), so it appears
     * in both lists.
     */
    private fun getChinesePlatforms() = getAllPlatforms()
        .filter { it.key > 20 || it.key == PlatformType.USERNAME_PASSWORD }

    /**
     * The GOOGLE channel takes every oversea id except HUAWEI, and the HUAWEI channel gets HUAWEI
     * alone. CN_ANDROID, CN_TAPTAP and CN_HYKB each add MOBILE_NUMBER to their own id. Any
     * unlisted code yields an empty sequence.
     */
    fun getPlatformsByChannel(channelSource: Int): Sequence<Int> = when (channelSource) {
        ChannelSource.GOOGLE -> getOverseaPlatforms()
            .filter { it.key != PlatformType.HUAWEI }
            .map { it.key }

        ChannelSource.HUAWEI ->
            sequenceOf(PlatformType.HUAWEI)

        ChannelSource.CN_ANDROID ->
            sequenceOf(PlatformType.USERNAME_PASSWORD, PlatformType.MOBILE_NUMBER)

        ChannelSource.CN_XIAOMI ->
            sequenceOf(PlatformType.XIAO_MI)

        ChannelSource.CN_HUAWEI ->
            sequenceOf(PlatformType.HUAWEI_CN)

        ChannelSource.CN_OPPO ->
            sequenceOf(PlatformType.OPPO)

        ChannelSource.CN_VIVO ->
            sequenceOf(PlatformType.VIVO)

        ChannelSource.CN_HONOR ->
            sequenceOf(PlatformType.HONOR)

        ChannelSource.CN_TAPTAP ->
            sequenceOf(PlatformType.TAPTAP, PlatformType.MOBILE_NUMBER)

        ChannelSource.CN_BILIBILI ->
            sequenceOf(PlatformType.BILIBILI)

        ChannelSource.CN_HYKB ->
            sequenceOf(PlatformType.HAO_YOU_KUAI_BAO, PlatformType.MOBILE_NUMBER)

        else -> emptySequence()
    }
}
