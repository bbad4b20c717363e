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

// The page calls postMessage on a background thread; onEvent runs on the main thread.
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

internal class IFrameCommunicator(private val webView: WebView) {
    fun sendUpdate(config: AdConfig) =
        post(
            "update-iframe",
            mapOf("messageId" to config.messageId, "bidId" to config.bid.bidId, "code" to config.bid.code, "otherParams" to config.otherParams),
        )

    fun sendDimensions(d: AdDimensions) =
        post(
            "update-dimensions-iframe",
            mapOf(
                "windowWidth" to d.windowWidth, "windowHeight" to d.windowHeight,
                "containerWidth" to d.containerWidth, "containerHeight" to d.containerHeight,
                "containerX" to d.containerX, "containerY" to d.containerY, "keyboardHeight" to d.keyboardHeight,
            ),
        )

    private fun post(type: String, data: Map<String, Any>) {
        val message = JSONObject().put("type", type).put("data", JSONObject(data))
        webView.evaluateJavascript("window.postMessage($message, '*')", null)
    }
}
