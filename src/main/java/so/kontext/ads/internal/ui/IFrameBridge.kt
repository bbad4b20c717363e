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

/** The page's `AndroidBridge`: it calls postMessage on a background thread; events reach [onEvent] on the main one. */
internal class IFrameBridge(
    private val parser: IFrameEventParser,
    private val onEvent: (IFrameEvent) -> Unit,
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(message: String) {
        val event = parser.parse(message) ?: return
        mainHandler.post { onEvent(event) }
    }
}

/** Posts the SDK's messages into the page of [webView]. */
internal class IFrameCommunicator(private val webView: WebView) {
    fun sendUpdate(config: AdConfig) =
        post(
            "update-iframe",
            JSONObject()
                .put("messageId", config.messageId)
                .put("bidId", config.bid.bidId)
                .put("code", config.bid.code)
                .put("otherParams", JSONObject(config.otherParams)),
        )

    fun sendDimensions(dimensions: AdDimensions) =
        with(dimensions) {
            post(
                "update-dimensions-iframe",
                JSONObject()
                    .put("windowWidth", windowWidth)
                    .put("windowHeight", windowHeight)
                    .put("containerWidth", containerWidth)
                    .put("containerHeight", containerHeight)
                    .put("containerX", containerX)
                    .put("containerY", containerY)
                    .put("keyboardHeight", keyboardHeight),
            )
        }

    private fun post(type: String, data: JSONObject) {
        val message = JSONObject().put("type", type).put("data", data)
        webView.evaluateJavascript("window.postMessage($message, '*')", null)
    }
}
