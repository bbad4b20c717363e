/*
 * Connects a WebView page and native code in both directions. IFrameBridge gets raw JSON strings
 * from page script, parses them, and delivers recognised events to a callback. IFrameCommunicator
 * sends typed messages into the page by running window.postMessage with a JSON object of the form
 * {"type": ..., "data": {...}}.
 */
package so.kontext.ads.internal.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import so.kontext.ads.domain.AdConfig
import so.kontext.ads.internal.ui.model.AdDimensions
import so.kontext.ads.internal.ui.model.IFrameEvent
import so.kontext.ads.internal.ui.model.IFrameEventParser

// postMessage runs on a background thread, onEvent on the main one.
internal class IFrameBridge(
    private val parser: IFrameEventParser,
    private val onEvent: (IFrameEvent) -> Unit,
) {
    /**
     * Bound to the main looper so that posted callbacks run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(message: String) {
        // Malformed or unknown messages parse to null and are dropped without reaching onEvent.
        val event = parser.parse(message) ?: return
        mainHandler.post { onEvent(event) }
    }
}

internal class IFrameCommunicator(private val webView: WebView) {
    /**
     * Sends the bid and message identity along with extra parameters, which serialise as a nested
     * JSON object.
     */
    fun sendUpdate(config: AdConfig) =
        post("update", mapOf("messageId" to config.messageId, "bidId" to config.bid.bidId, "code" to config.bid.code, "otherParams" to config.otherParams))

    /**
     * Sends window and container sizes, container position and keyboard height as one flat object.
     */
    fun sendDimensions(d: AdDimensions) =
        post(
            "dimensions",
            mapOf(
                "windowWidth" to d.windowWidth, "windowHeight" to d.windowHeight, "containerWidth" to d.containerWidth,
                "containerHeight" to d.containerHeight, "containerX" to d.containerX, "containerY" to d.containerY, "keyboardHeight" to d.keyboardHeight,
            ),
        )

    /**
     * JSONObject serialises the nested maps into a script literal. The target origin '*' lets any
     * page receive it, and the null callback discards the script's result.
     */
    private fun post(type: String, data: Map<String, Any>) =
        webView.evaluateJavascript("window.postMessage(${JSONObject(mapOf("type" to type, "data" to data))}, '*')", null)
}
