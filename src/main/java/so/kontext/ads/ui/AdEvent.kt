/*
 * Defines the public ad event with a name and free-form data, and an internal layout snapshot.
 */
package so.kontext.ads.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

data class AdEvent(val name: String, val data: Map<String, Any?>)

internal data class LayoutSnapshot(val windowSize: IntSize, val containerSize: IntSize, val containerPos: Offset)
