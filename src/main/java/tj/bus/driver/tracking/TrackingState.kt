/*
 * Keeps a single shared recording status that internal code rewrites and the UI observes.
 */
package tj.bus.driver.tracking

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Статус "живой" записи трека — для UI, через StateFlow.
 */
object TrackingState {
    private val _status = MutableStateFlow(TrackingStatus())
    val status: StateFlow<TrackingStatus> = _status.asStateFlow()

    /**
     * Atomic read-modify-write; the transform may rerun on contention, so keep it pure.
     */
    internal fun update(transform: TrackingStatus.() -> TrackingStatus) {
        _status.update(transform)
    }
}
