package so.kontext.ads.ui

import android.app.Activity
import android.os.Looper
import android.view.*
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import so.kontext.ads.domain.*
import so.kontext.ads.internal.ui.*
import java.time.Duration

// The tests play the ad's page.
@RunWith(RobolectricTestRunner::class)
class InlineAdTest {
    private val config = AdConfig("m${System.nanoTime()}", "https://a.test/f", "https://a.test", Bid("b", "c"), mapOf("t" to "x y"))
    private val events = mutableListOf<AdEvent>()
    private val activity = buildActivity(ComponentActivity::class.java).setup().get()
    private var shown by mutableStateOf(true)

    private fun show(): WebView {
        activity.setContent { if (shown) InlineAd(config) { events += it } }
        return web(activity)
    }

    private fun web(a: Activity): WebView {
        idle()
        fun find(v: View): WebView? = v as? WebView ?: (0 until ((v as? ViewGroup)?.childCount ?: 0)).firstNotNullOfOrNull { find((v as ViewGroup).getChildAt(it)) }
        return find(a.window.decorView)!!
    }

    private fun idle(ms: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun WebView.post(type: String, data: String = "{}") {
        (shadowOf(this).getJavascriptInterface("AndroidBridge") as IFrameBridge).postMessage("""{"type":"$type","data":$data}""")
        idle()
    }

    private val WebView.js get() = shadowOf(this).lastEvaluatedJavascript
    private val WebView.boxHeight get() = (parent as View).height

    @Test
    fun showsResizesAndReusesTheWebView() {
        val web = show()
        assertEquals(config.iFrameUrl, shadowOf(web).lastLoadedUrl)
        web.post("resize-iframe", """{"height":120.6}""")
        assertEquals(121, web.boxHeight)
        web.post("resize-iframe", """{"height":-1}""")
        assertEquals(0, web.boxHeight)
        web.post("resize-iframe", """{"height":80}""")
        shown = false
        idle()
        assertTrue(shadowOf(web).wasOnPauseCalled())
        web.loadUrl("x")
        shown = true
        assertSame(web, web(activity))
        assertTrue(shadowOf(web).wasOnResumeCalled())
        assertEquals("x", shadowOf(web).lastLoadedUrl)
        assertEquals(80, web.boxHeight)
    }

    @Test
    fun postsUpdateAndDimensionsAndIgnoresOtherMessages() {
        val web = show()
        web.post("init-iframe")
        val update = web.js
        assertTrue(update.contains(""""bidId":"b","code":"c","otherParams":{"t":"x y"}"""))
        web.post("x", "[") // not JSON
        web.post("unknown")
        assertEquals(update, web.js)
        idle(200)
        assertTrue(web.js.contains(""":{"windowWidth":320,"windowHeight":0,"containerWidth":320,"containerHeight":0,"containerX":0,"containerY":56,"keyboardHeight":0}"""))
    }

    @Test
    fun opensClicksAndReportsCallbacks() {
        val web = show()
        web.post("click-iframe", """{"url":"/c"}""")
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals("android.intent.action.VIEW https://a.test/c", "${tab.action} ${tab.data}")
        web.post("callback-iframe", """{"name":"v","data":{"n":7}}""")
        assertEquals(listOf(AdEvent("v", mapOf("n" to 7))), events)
    }

    @Test
    fun opensTheModalAdWhichReportsAndCloses() {
        show().post("open-component-iframe", """{"timeout":5,"url":"/x"}""")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ModalAdActivity::class.java.name, intent.component!!.className)
        val modal = buildActivity(ModalAdActivity::class.java, intent).setup().get()
        val web = web(modal)
        assertEquals("https://a.test/modal?bidId=b&code=c&messageId=${config.messageId}&t=x%20y", shadowOf(web).lastLoadedUrl)
        web.post("callback-iframe", """{"name":"m"}""")
        assertEquals(listOf(AdEvent("m", emptyMap())), events)
        web.post("click-iframe", """{"url":"/d"}""")
        assertEquals("https://a.test/d", shadowOf(modal).nextStartedActivity.dataString)
        web.post("close-component-iframe")
        assertTrue(modal.isFinishing)
    }

    @Test
    fun closesTheModalAdWhenItsPageIsNotReadyInTime() {
        val intent = ModalAdActivity.getMainActivityIntent(activity, 2, "", "")
        web(buildActivity(ModalAdActivity::class.java, intent).create().get()).post("init-component-iframe")
        val late = buildActivity(ModalAdActivity::class.java, intent).create().get()
        idle(1999)
        assertFalse(late.isFinishing)
        idle(1)
        assertTrue(late.isFinishing)
    }
}
