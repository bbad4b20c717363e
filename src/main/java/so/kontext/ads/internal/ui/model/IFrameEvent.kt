/*
 * Models the messages the ad page posts and parses them from JSON of the form {"type": ...,
 * "data": {...}}, with layout sizes kept alongside.
 */
package so.kontext.ads.internal.ui.model

import org.json.JSONObject

internal sealed interface IFrameEvent {
    data object InitIframe : IFrameEvent
    data class Resize(val height: Double) : IFrameEvent
    data class Click(val url: String) : IFrameEvent
    data class OpenComponent(val timeout: Int) : IFrameEvent
    data class CallbackEvent(val name: String, val data: JSONObject) : IFrameEvent
    data object InitComponent : IFrameEvent
    data object CloseComponent : IFrameEvent
}

internal class IFrameEventParser {
    fun parse(message: String): IFrameEvent? =
        runCatching {
            val json = JSONObject(message)
            // Every type needs a data object, even those that read nothing from it, such as init.
            val data = json.getJSONObject("data")
            when (json.getString("type")) {
                "init" -> IFrameEvent.InitIframe
                "resize" -> IFrameEvent.Resize(data.getDouble("height"))
                "click" -> IFrameEvent.Click(data.getString("url"))
                "open-modal" -> IFrameEvent.OpenComponent(data.getInt("timeout"))
                "event" -> IFrameEvent.CallbackEvent(data.getString("name"), data.optJSONObject("data") ?: JSONObject())
                "ready" -> IFrameEvent.InitComponent
                "close" -> IFrameEvent.CloseComponent
                else -> null
            }
        }.getOrNull()
}

/**
 * Sizes are whole pixels as Int, while positions and keyboard height are Float.
 */
internal data class AdDimensions(
    val windowWidth: Int, val windowHeight: Int, val containerWidth: Int, val containerHeight: Int,
    val containerX: Float, val containerY: Float, val keyboardHeight: Float,
)
