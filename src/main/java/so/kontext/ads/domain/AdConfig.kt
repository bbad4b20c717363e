package so.kontext.ads.domain

/** The ad of [bid] for the chat message [messageId]; [otherParams] go to its modal. */
data class AdConfig(
    val messageId: String,
    val iFrameUrl: String,
    val adServerUrl: String,
    val bid: Bid,
    val otherParams: Map<String, String> = emptyMap(),
)

data class Bid(val bidId: String, val code: String)
