/*
 * Turns a page callback event into a public AdEvent by copying each top-level JSON key and its
 * value into a map.
 */
package so.kontext.ads.internal.data.mapper

import so.kontext.ads.internal.ui.model.IFrameEvent
import so.kontext.ads.ui.AdEvent

internal fun IFrameEvent.CallbackEvent.toPublicAdEvent(): AdEvent =
    AdEvent(name, data.keys().asSequence().associateWith { data.get(it) })
