package so.kontext.ads.internal.ui.model

import org.json.JSONObject

internal sealed interface IFrameEvent {
    data object InitIframe : IFrameEvent
    data class Resize(val height: Double) : IFrameEvent
    data class Click(val url: String) : IFrameEvent
    data class OpenComponent(val timeout: Int) : IFrameEvent
    data class CallbackEvent(val name: String, val data: JSONObject) : IFrameEvent
    data object InitComponent : IFrameEvent // the modal's page is ready
    data object CloseComponent : IFrameEvent
}

// null for a message that isn't JSON or whose type isn't known
internal class IFrameEventParser {
    fun parse(message: String): IFrameEvent? =
        runCatching {
            val json = JSONObject(message)
            val data = json.optJSONObject("data") ?: JSONObject()
            when (json.getString("type")) {
                "init-iframe" -> IFrameEvent.InitIframe
                "resize-iframe" -> IFrameEvent.Resize(data.getDouble("height"))
                "click-iframe" -> IFrameEvent.Click(data.getString("url"))
                "open-component-iframe" -> IFrameEvent.OpenComponent(data.getInt("timeout"))
                "callback-iframe" -> IFrameEvent.CallbackEvent(data.getString("name"), data.optJSONObject("data") ?: JSONObject())
                "init-component-iframe" -> IFrameEvent.InitComponent
                "close-component-iframe" -> IFrameEvent.CloseComponent
                else -> null
            }
        }.getOrNull()
}

internal data class AdDimensions(
    val windowWidth: Int,
    val windowHeight: Int,
    val containerWidth: Int,
    val containerHeight: Int,
    val containerX: Float,
    val containerY: Float,
    val keyboardHeight: Float,
)
