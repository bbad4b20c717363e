/*
 * Keeps one JavaScript-enabled WebView per message id, with its communicator and last known
 * height, so an ad shown again reuses its view and size.
 */
package so.kontext.ads.internal.ui

import android.content.Context
import android.webkit.WebView

internal object InlineAdWebViewPool {
    class Entry(val webView: WebView, val iFrameCommunicator: IFrameCommunicator, var height: Int = 0)

    private val entries = mutableMapOf<String, Entry>()

    fun obtain(messageId: String, context: Context, setup: (Entry) -> Unit): Entry =
        entries.getOrPut(messageId) {
            val webView = WebView(context).apply { settings.javaScriptEnabled = true }
            Entry(webView, IFrameCommunicator(webView)).also(setup)
        }

    /**
     * Gives 0 for ids that have no entry yet.
     */
    fun lastHeight(messageId: String): Int = entries[messageId]?.height ?: 0

    /**
     * Does nothing for unknown ids.
     */
    fun updateHeight(messageId: String, height: Int) = entries[messageId]?.height = height
}
