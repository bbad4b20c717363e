/*
 * Robolectric tests for the inline ad. Each test shows InlineAd, posts fake page messages through
 * the registered AndroidBridge, and advances the main looper. It then checks loaded URLs,
 * container heights, scripts sent to the page, started activities and reported events. A message
 * id built from nanoTime gives each test instance its own entry in the shared WebView pool.
 */
package so.kontext.ads.ui

import android.os.Looper
import android.view.*
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import so.kontext.ads.domain.*
import so.kontext.ads.internal.ui.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InlineAdTest {
    private val config = AdConfig("m${System.nanoTime()}", "http://a/f", "http://a", Bid("b", "c"), mapOf("t" to "x y"))
    private val events = mutableListOf<AdEvent>()
    private val activity = buildActivity(ComponentActivity::class.java).setup().get()

    private fun show(): WebView {
        activity.setContent { InlineAd(config) { events += it } }
        idle()
        return find(activity.window.decorView)!!
    }

    /**
     * Depth-first search that returns the first WebView found in the view tree.
     */
    private fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.run { (0 until childCount).firstNotNullOfOrNull { find(getChildAt(it)) } }

    /**
     * Advances the main looper, 20 ms by default, so posted bridge callbacks and delayed work run.
     */
    private fun idle(ms: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Returns the last script the WebView evaluated, which is the latest message sent to the page,
     * so tests can see what a message triggered.
     */
    private fun WebView.post(type: String, data: String = "{}"): String {
        (shadowOf(this).getJavascriptInterface("AndroidBridge") as IFrameBridge).postMessage("""{"type":"$type","data":$data}""")
        idle()
        return "${shadowOf(this).lastEvaluatedJavascript}"
    }

    /**
     * Returns the height of the WebView's parent container after the resize message.
     */
    private fun WebView.resize(height: Any) = post("resize", """{"height":$height}""").let { (parent as View).height }

    @Test
    fun showsResizesAndReusesTheWebView() {
        val web = show()
        assertEquals(config.iFrameUrl, shadowOf(web).lastLoadedUrl)
        // Expects 120.6 to round up to 121, a negative height to become 0, and 80 to stay 80.
        assertEquals(listOf(121, 0, 80), listOf(web.resize(120.6), web.resize(-1), web.resize(80)))
        activity.setContent {}
        idle()
        // Once the composable is gone, a click must not start any activity.
        web.post("click", """{"url":"/c"}""")
        assertNull(shadowOf(activity).nextStartedActivity)
        // Marks the pooled view: if showing again reloaded it, the last URL would no longer be
        // "x".
        web.loadUrl("x")
        assertSame(web, show())
        val s = shadowOf(web)
        // Expects the view to have been paused when hidden and resumed when shown again, with its
        // URL kept and its height restored to 80.
        assertEquals("true true x 80", "${s.wasOnPauseCalled()} ${s.wasOnResumeCalled()} ${s.lastLoadedUrl} ${(web.parent as View).height}")
    }

    @Test
    fun postsUpdateAndDimensionsAndIgnoresOtherMessages() {
        val web = show()
        // An init message makes the ad send its update, carrying the bid and the extra parameters.
        val update = web.post("init")
        assertTrue(update.contains(""""bidId":"b","code":"c","otherParams":{"t":"x y"}"""))
        // Malformed JSON and unknown types leave the last sent script unchanged.
        assertEquals(update, web.post("x", "[")) // not JSON
        assertEquals(update, web.post("unknown"))
        // Lets the delayed dimension report fire, so the next script read is the dimensions
        // message.
        idle(180)
        assertTrue(web.post("unknown").contains("""{"windowWidth":320,"windowHeight":0,"containerWidth":320,"containerHeight":0,"containerX":0,"containerY":56,"keyboardHeight":0}"""))
    }

    @Test
    fun opensClicksAndReportsCallbacks() {
        val web = show()
        // The relative click URL "/c" is resolved against the server URL and opened as a VIEW
        // intent.
        web.post("click", """{"url":"/c"}""")
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals("android.intent.action.VIEW http://a/c", "${tab.action} ${tab.data}")
        web.post("event", """{"name":"v","data":{"n":7}}""")
        // The numeric value 7 comes through the public event as an Int.
        assertEquals(listOf(AdEvent("v", mapOf("n" to 7))), events)
    }

    @Test
    fun opensTheModalAdWhichReportsAndCloses() {
        // An open-modal message with timeout 5 starts ModalAdActivity with that timeout as an
        // extra.
        show().post("open-modal", """{"timeout":5,"url":"/x"}""")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ModalAdActivity::class.java.name + 5, intent.component!!.className + intent.getIntExtra("timeout", 0))
        val modal = buildActivity(ModalAdActivity::class.java, intent).setup().get()
        val web = find(modal.window.decorView)!!
        // The space in the extra parameter is percent-encoded as %20.
        assertEquals("http://a/modal?bidId=b&code=c&messageId=${config.messageId}&t=x%20y", shadowOf(web).lastLoadedUrl)
        // Ready cancels this modal's timeout.
        web.post("ready")
        // An event with no data reaches the inline ad's listener with an empty map.
        web.post("event", """{"name":"m"}""")
        assertEquals(listOf(AdEvent("m", emptyMap())), events)
        web.post("click", """{"url":"/d"}""")
        assertEquals("http://a/d", shadowOf(modal).nextStartedActivity.dataString)
        // A second modal that is created but never gets ready: its timer should fire at exactly
        // 5000 ms.
        val late = buildActivity(ModalAdActivity::class.java, intent).create().get()
        // After 4999 ms neither modal has finished, and the next 1 ms closes only the one that
        // never got ready.
        idle(4999)
        assertFalse(late.isFinishing || modal.isFinishing)
        idle(1)
        assertTrue(late.isFinishing && !modal.isFinishing)
        // Close finishes the modal that got ready, whose timer was already cancelled.
        web.post("close")
        assertTrue(modal.isFinishing)
    }
}
