package org.dortador.project.ui.watch

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Links the watch UI with the platform layer.
 */
object WatchBridge {
    /** Rotation deltas from the watch. */
    val rotations = MutableSharedFlow<Float>(extraBufferCapacity = 16)

    /** Haptic callback, invoked when a timer run completes. */
    var buzz: (() -> Unit)? = null
}
