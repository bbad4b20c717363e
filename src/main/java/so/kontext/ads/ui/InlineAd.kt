/*
 * Embeds an ad iframe in a Compose layout using a WebView from InlineAdWebViewPool, keyed by
 * message id, and wires a JavaScript bridge so the iframe can resize its container, open links in
 * a custom tab and launch a modal activity. InlineAd gives the pool a setup lambda that calls
 * setupIFrameBridge and then loads the iframe URL. Layout callbacks record the container's latest
 * size and position, and a separate collector records the keyboard height. A polling loop sends
 * both to the iframe every 200 ms. The height reported by the iframe is kept in saveable state and
 * in the pool.
 */
package so.kontext.ads.ui

import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import so.kontext.ads.domain.AdConfig
import so.kontext.ads.internal.AdsProperties
import so.kontext.ads.internal.data.mapper.toPublicAdEvent
import so.kontext.ads.internal.di.KontextDependencies
import so.kontext.ads.internal.ui.IFrameBridge
import so.kontext.ads.internal.ui.IFrameCommunicator
import so.kontext.ads.internal.ui.InlineAdWebViewPool
import so.kontext.ads.internal.ui.ModalAdActivity
import so.kontext.ads.internal.ui.model.AdDimensions
import so.kontext.ads.internal.ui.model.IFrameEvent
import so.kontext.ads.internal.utils.extension.launchCustomTab
import kotlin.math.roundToInt

/**
 * Shows the ad described by [config] inside your own Compose layout. The ad is rendered by a WebView
 * taken from the SDK's pool (one per [AdConfig.messageId]) and loaded with the config's iFrame URL.
 *
 * The container fills the available width; its height follows the resize events sent by the iframe.
 * The window size, the container size and position and the keyboard height are sent to the iframe
 * periodically.
 *
 * @param config Ad configuration.
 * @param modifier Modifier applied to the ad container.
 * @param onEvent Invoked for ad events coming from the inline iframe and from modal ads.
 */
@Suppress("LongMethod")
@Composable
fun InlineAd(
    config: AdConfig,
    modifier: Modifier = Modifier,
    onEvent: (AdEvent) -> Unit = {},
) {
    val context = LocalContext.current

    val density = LocalDensity.current
    val keyboardInsets = WindowInsets.ime
    val messageId = remember(config) { config.messageId }
    // The saveable key includes messageId, so each ad restores its own height. The initial value
    // is seeded from the pool's last recorded height for that id.
    var adViewHeightCss by rememberSaveable("inline_ad_height_$messageId") {
        mutableIntStateOf(InlineAdWebViewPool.lastHeight(messageId))
    }
    // A height of 0 or below collapses the container to 0 dp. A positive value such as 250 is used
    // directly as 250 dp, treating iframe CSS pixels as dp.
    val iFrameHeight = remember(adViewHeightCss) { if (adViewHeightCss > 0) adViewHeightCss.dp else 0.dp }
    // This stays null until the first onGloballyPositioned call, and the poll loop sends nothing
    // while it is null.
    var lastAdContainerSnapshot by remember { mutableStateOf<LayoutSnapshot?>(null) }
    var lastImePx by remember { mutableStateOf(0f) }

    // This is keyed by messageId only, so the bridge lambdas keep the config and callbacks
    // captured at the moment obtain was called.
    val webViewEntry =
        remember(messageId) {
            InlineAdWebViewPool.obtain(
                messageId,
                context.applicationContext,
            ) { entry ->
                val host = { (entry.webView.parent as? ViewGroup)?.context }
                setupIFrameBridge(
                    entry.webView,
                    entry.iFrameCommunicator,

                    config,
                    { cssPx ->
                        if (cssPx != adViewHeightCss) {
                            adViewHeightCss = cssPx
                            InlineAdWebViewPool.updateHeight(messageId, cssPx)
                        }
                    },

                    { url -> host()?.launchCustomTab(config.adServerUrl + url) },
                    { url, timeout ->
                        host()?.run {
                            startActivity(ModalAdActivity.createIntent(this, timeout, config.adServerUrl, url))
                        }
                    },
                    onEvent,
                )
                entry.webView.loadUrl(config.iFrameUrl)
            }
        }

    val webView = webViewEntry.webView
    val iFrameCommunicator = webViewEntry.iFrameCommunicator
    LaunchedEffect(keyboardInsets, density) {
        // The IME bottom inset, in pixels, is only stored here, and duplicates are dropped. It
        // reaches the iframe with the next poll.
        snapshotFlow { keyboardInsets.getBottom(density).toFloat() }
            .distinctUntilChanged()
            .collect { lastImePx = it }
    }

    // The delay comes before the first send, so dimensions go out no sooner than 200 ms after this
    // starts. The continue skips iterations until a layout snapshot exists.
    LaunchedEffect(webView) {
        while (isActive) {
            delay(INLINE_AD_DIMENSION_POLL_MS)
            val snap = lastAdContainerSnapshot ?: continue
            iFrameCommunicator.sendDimensions(
                AdDimensions(
                    windowWidth = snap.windowSize.width,
                    windowHeight = snap.windowSize.height,
                    containerWidth = snap.containerSize.width,
                    containerHeight = snap.containerSize.height,
                    containerX = snap.containerPos.x,
                    containerY = snap.containerPos.y,
                    keyboardHeight = lastImePx,
                ),
            )
        }
    }

    // Modal ad events come from a flow shared through KontextDependencies. Keying on onEvent
    // restarts collection with the newest callback.
    LaunchedEffect(onEvent) {
        KontextDependencies.modalAdEvents.collect { onEvent(it) }
    }

    // The WebView is resumed while this composable is in composition and paused when it leaves.
    // The instance itself stays with the pool.
    DisposableEffect(webView, messageId) {
        webView.onResume()
        onDispose { webView.onPause() }
    }

    val frameModifier =
        modifier
            .fillMaxWidth()
            .height(iFrameHeight)
            .onGloballyPositioned { coords ->
                val rootSize = coords.findRootCoordinates().size

                lastAdContainerSnapshot =
                    LayoutSnapshot(
                        rootSize,
                        coords.size,
                        coords.positionInWindow(),
                    )
            }

    Box(modifier = frameModifier) {
        // A View can have only one parent, so adding a view that is still attached elsewhere would
        // throw IllegalStateException.
        AndroidView(
            factory = {
                // The pooled WebView may still be attached to a previous container.
                (webView.parent as? ViewGroup)?.removeView(webView)
                webView
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * Registers an IFrameBridge under the JavaScript name "AndroidBridge". The bridge parses incoming
 * messages with iFrameEventParser and dispatches each IFrameEvent to the matching callback. Event
 * types without a branch are ignored.
 */
@Suppress("LongMethod")
private fun setupIFrameBridge(
    webView: WebView,
    iFrameCommunicator: IFrameCommunicator,
    config: AdConfig,
    onHeightPx: (Int) -> Unit,
    onLinkOpen: (String) -> Unit,
    onModalOpen: (String, timeoutSeconds: Int) -> Unit,
    onAdEvent: (AdEvent) -> Unit,
) {
    webView.addJavascriptInterface(
        IFrameBridge(KontextDependencies.iFrameEventParser) { ev: IFrameEvent ->
            when (ev) {
                is IFrameEvent.InitIframe ->
                    iFrameCommunicator.sendUpdate(config)
                is IFrameEvent.Resize -> {
                    // The iframe reports a fractional height, which is rounded to the nearest
                    // integer, so 120.6 becomes 121.
                    onHeightPx(ev.height.roundToInt())
                }
                is IFrameEvent.Click -> {
                    onLinkOpen(ev.url)
                }

                is IFrameEvent.OpenComponent -> {
                    // The modal URL is built from the server URL, bid id, bid code, message id and
                    // extra params. The event's timeout is passed through unchanged to
                    // ModalAdActivity.
                    val url =
                        AdsProperties.modalIFrameUrl(
                            config.adServerUrl,
                            config.bid.bidId,
                            config.bid.code,
                            config.messageId,
                            config.otherParams,
                        )
                    onModalOpen(url, ev.timeout)
                }

                is IFrameEvent.CallbackEvent ->
                    onAdEvent(
                        ev.toPublicAdEvent(),
                    )

                else -> Unit
            }
        },
        "AndroidBridge",
    )
}

/**
 * This interval for the dimension loop gives about five sends per second once a layout is known.
 */
private const val INLINE_AD_DIMENSION_POLL_MS = 200L
