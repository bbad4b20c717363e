/*
 * Shows the modal ad page full screen and reacts to its bridge events. A ready message cancels the
 * close timer, close finishes the activity, clicks open a custom tab, and callback events go to
 * the shared modal event flow. If no ready message arrives within the given seconds, the timer
 * finishes the activity.
 */
package so.kontext.ads.internal.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import so.kontext.ads.internal.data.mapper.toPublicAdEvent
import so.kontext.ads.internal.di.KontextDependencies
import so.kontext.ads.internal.ui.model.IFrameEvent
import so.kontext.ads.internal.utils.extension.launchCustomTab

internal class ModalAdActivity : Activity() {
    private lateinit var webView: WebView
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Finishing on timeout covers a page that never reports ready.
     */
    private val timeout = Runnable { finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this).apply { settings.javaScriptEnabled = true }
        // The bridge is registered before the page loads, so page script can call AndroidBridge
        // from the start.
        webView.addJavascriptInterface(
            IFrameBridge(KontextDependencies.iFrameEventParser) { ev ->
                when (ev) {
                    is IFrameEvent.InitComponent -> handler.removeCallbacks(timeout)
                    is IFrameEvent.CloseComponent -> finish()
                    is IFrameEvent.Click -> launchCustomTab(intent.getStringExtra("adServerUrl") + ev.url)
                    is IFrameEvent.CallbackEvent -> KontextDependencies.modalAdEvents.tryEmit(ev.toPublicAdEvent())
                    else -> Unit
                }
            },
            "AndroidBridge",
        )
        setContentView(webView)
        // The url extra is required; the !! throws if it is missing.
        webView.loadUrl(intent.getStringExtra("url")!!)
        // The timeout is in seconds: 5 gives 5000 ms. A missing extra gives 0, which finishes the
        // activity on the next main-loop pass unless ready arrives first.
        handler.postDelayed(timeout, intent.getIntExtra("timeout", 0) * 1000L)
    }

    override fun onDestroy() {
        // Removing the pending timeout stops it from calling finish after destruction.
        handler.removeCallbacks(timeout)
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Packs the timeout seconds, server URL and page URL as extras under the keys that
         * onCreate reads.
         */
        fun createIntent(context: Context, timeout: Int, adServerUrl: String, url: String): Intent =
            Intent(context, ModalAdActivity::class.java).putExtra("timeout", timeout).putExtra("adServerUrl", adServerUrl).putExtra("url", url)
    }
}
