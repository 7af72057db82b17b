package org.dortador.project.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * État d'un [TeddSnackbar]. `key` s'incrémente à chaque
 * `show` : un même message affiché deux fois de suite déclenche quand même une
 * nouvelle apparition.
 */
class TeddSnackbarState {
    internal var message: String? by mutableStateOf(null)
        private set
    internal var durationMs: Long by mutableStateOf(2_000L)
        private set
    internal var key: Int by mutableStateOf(0)
        private set

    fun show(message: String, durationMs: Long = 2_000L) {
        this.message = message
        this.durationMs = durationMs
        key++
    }

    /**
     * Leaves key as it is, so the next show still produces a new value.
     */
    internal fun clear() {
        message = null
    }
}
