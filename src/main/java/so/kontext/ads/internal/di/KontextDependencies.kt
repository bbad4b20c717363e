/*
 * Holds process-wide singletons: the shared event parser and the flow carrying modal ad events.
 */
package so.kontext.ads.internal.di

import kotlinx.coroutines.flow.MutableSharedFlow
import so.kontext.ads.internal.ui.model.IFrameEventParser
import so.kontext.ads.ui.AdEvent

internal object KontextDependencies {
    val iFrameEventParser = IFrameEventParser()

    /**
     * The extra buffer lets tryEmit succeed without suspending while up to 16 events wait for slow
     * collectors.
     */
    val modalAdEvents = MutableSharedFlow<AdEvent>(extraBufferCapacity = 16)
}
