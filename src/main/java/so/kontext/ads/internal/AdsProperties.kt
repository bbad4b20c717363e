/*
 * Builds the modal URL as adServerUrl + "/modal", with bidId, code, messageId and then each extra
 * parameter as encoded query parameters; an extra parameter with the same key replaces the fixed
 * one.
 */
package so.kontext.ads.internal

import android.net.Uri

internal object AdsProperties {
    fun modalIFrameUrl(adServerUrl: String, bidId: String, code: String, messageId: String, otherParams: Map<String, String>): String =
        Uri.parse("$adServerUrl/modal").buildUpon().apply {
            (mapOf("bidId" to bidId, "code" to code, "messageId" to messageId) + otherParams).forEach { (k, v) -> appendQueryParameter(k, v) }
        }.toString()
}
