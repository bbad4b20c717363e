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

/** A full-screen ad page; it closes itself when the page hasn't said it is ready within the timeout. */
internal class ModalAdActivity : Activity() {
    private lateinit var webView: WebView
    private val handler = Handler(Looper.getMainLooper())
    private val timeout = Runnable { finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val adServerUrl = intent.getStringExtra(EXTRA_AD_SERVER_URL).orEmpty()
        webView = WebView(this).apply { settings.javaScriptEnabled = true }
        webView.addJavascriptInterface(
            IFrameBridge(KontextDependencies.iFrameEventParser) { ev ->
                when (ev) {
                    is IFrameEvent.InitComponent -> handler.removeCallbacks(timeout)
                    is IFrameEvent.CloseComponent -> finish()
                    is IFrameEvent.Click -> launchCustomTab(adServerUrl + ev.url)
                    is IFrameEvent.CallbackEvent -> KontextDependencies.modalAdEvents.tryEmit(ev.toPublicAdEvent())
                    else -> Unit
                }
            },
            "AndroidBridge",
        )
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
        handler.postDelayed(timeout, intent.getIntExtra(EXTRA_TIMEOUT, 0) * 1000L)
    }

    override fun onDestroy() {
        handler.removeCallbacks(timeout)
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_TIMEOUT = "timeout"
        private const val EXTRA_AD_SERVER_URL = "adServerUrl"
        private const val EXTRA_URL = "url"

        fun getMainActivityIntent(context: Context, timeout: Int, adServerUrl: String, url: String): Intent =
            Intent(context, ModalAdActivity::class.java)
                .putExtra(EXTRA_TIMEOUT, timeout)
                .putExtra(EXTRA_AD_SERVER_URL, adServerUrl)
                .putExtra(EXTRA_URL, url)
    }
}
