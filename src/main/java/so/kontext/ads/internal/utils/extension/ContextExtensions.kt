/*
 * Opens a URL in a Custom Tab with default styling, launched from the receiving context.
 */
package so.kontext.ads.internal.utils.extension

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

internal fun Context.launchCustomTab(url: String) = CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url))
