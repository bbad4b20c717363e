/*
 * Holds what an ad needs: message id, frame and server addresses, the bid, and extra parameters,
 * which default to none.
 */
package so.kontext.ads.domain

data class AdConfig(
    val messageId: String,
    val iFrameUrl: String,
    val adServerUrl: String,
    val bid: Bid,
    val otherParams: Map<String, String> = emptyMap(),
)

data class Bid(val bidId: String, val code: String)
