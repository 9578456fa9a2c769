/*
 * Holds one log listener per web view id. log sends the SDK's own lines about that view; console
 * lines of the page reach a listener only when it asked for them.
 */
package com.ixtefen.sdk.android.webview.manager

import java.util.concurrent.ConcurrentHashMap

fun interface LogListener {
    fun onLog(webViewId: Int, message: String)
}

interface IWebViewLogListenerManager {
    fun setLogListener(webViewId: Int, includeWebConsoleLog: Boolean, listener: LogListener)
}

internal interface WebViewLogger {
    fun log(webViewId: Int, message: String)
}

internal class WebViewLogListenerManager : IWebViewLogListenerManager, WebViewLogger {

    private class Entry(val includeWebConsoleLog: Boolean, val listener: LogListener)

    private val listeners = ConcurrentHashMap<Int, Entry>()

    override fun setLogListener(webViewId: Int, includeWebConsoleLog: Boolean, listener: LogListener) {
        listeners[webViewId] = Entry(includeWebConsoleLog, listener)
    }

    fun removeLogListener(webViewId: Int) {
        listeners.remove(webViewId)
    }

    fun clearLogListeners() {
        listeners.clear()
    }

    override fun log(webViewId: Int, message: String) {
        listeners[webViewId]?.listener?.onLog(webViewId, message)
    }

    fun logConsole(webViewId: Int, message: String) {
        listeners[webViewId]?.takeIf { it.includeWebConsoleLog }?.listener?.onLog(webViewId, message)
    }
}
