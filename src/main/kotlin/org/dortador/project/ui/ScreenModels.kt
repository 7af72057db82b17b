package org.dortador.project.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.CoroutineScope

/**
 * Holds screen model instances keyed by arbitrary keys.
 *
 * Models are created with the shared [scope] on first request and returned
 * from the map on later requests with an equal key.
 */
class ScreenModels internal constructor(
    val scope: CoroutineScope,
) {
    private val models = HashMap<Any, Any?>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getOrPut(key: Any, create: (CoroutineScope) -> T): T {
        // The cast is unchecked, so reusing a key for a different model type fails only where the
        // result is used. Entries are never removed.
        return models.getOrPut(key) { create(scope) } as T
    }

    companion object {
        const val HOT_MS: Long = 5_000
    }
}

val LocalScreenModels = staticCompositionLocalOf<ScreenModels?> { null }

/**
 * Creates a remembered [ScreenModels] backed by a remembered composition coroutine scope.
 */
@Composable
fun rememberScreenModels(): ScreenModels {
    val scope = rememberCoroutineScope()
    return remember { ScreenModels(scope) }
}

/**
 * Remembers a screen model created by [create].
 *
 * - When [LocalScreenModels] is present: the model is taken from or stored in it,
 *   keyed by `keys`, and created with its scope.
 * - When absent: falls back to a `remember` keyed by `keys`, using a local coroutine scope.
 */
@Composable
fun <T : Any> rememberScreenModel(
    vararg keys: Any,
    create: (CoroutineScope) -> T,
): T {
    val store = LocalScreenModels.current
    // This is called on both branches so the composition's call order stays the same when the
    // store appears or disappears.
    val local = rememberCoroutineScope()
    return if (store != null) {
        // The key array becomes a list so that equal keys compare by content rather than array
        // identity and reach the same stored model.
        remember(store, *keys) { store.getOrPut(keys.toList(), create) }
    } else {
        remember(keys = keys) { create(local) }
    }
}
