package so.kontext.ads.internal.di

import kotlinx.coroutines.flow.MutableSharedFlow
import so.kontext.ads.internal.ui.model.IFrameEventParser
import so.kontext.ads.ui.AdEvent

internal object KontextDependencies {
    val iFrameEventParser = IFrameEventParser()

    /** Callback events of modal ads, for every shown InlineAd. */
    val modalAdEvents = MutableSharedFlow<AdEvent>(extraBufferCapacity = 16)
}
