package so.kontext.ads.domain

/**
 * What [so.kontext.ads.ui.InlineAd] shows: the ad of [bid] for the chat message [messageId], loaded
 * from [iFrameUrl]. Click and modal URLs are built on [adServerUrl]; [otherParams] go to the modal.
 */
data class AdConfig(
    val messageId: String,
    val iFrameUrl: String,
    val adServerUrl: String,
    val bid: Bid,
    val otherParams: Map<String, String> = emptyMap(),
)

data class Bid(
    val bidId: String,
    val code: String,
)
