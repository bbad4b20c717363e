package so.kontext.ads.internal

import android.net.Uri

internal object AdsProperties {
    fun modalIFrameUrl(
        adServerUrl: String,
        bidId: String,
        code: String,
        messageId: String,
        otherParams: Map<String, String>,
    ): String =
        Uri.parse("$adServerUrl/modal").buildUpon()
            .appendQueryParameter("bidId", bidId)
            .appendQueryParameter("code", code)
            .appendQueryParameter("messageId", messageId)
            .apply { otherParams.forEach { (key, value) -> appendQueryParameter(key, value) } }
            .build().toString()
}
