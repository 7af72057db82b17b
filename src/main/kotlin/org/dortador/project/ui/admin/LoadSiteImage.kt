package org.dortador.project.ui.admin

import androidx.compose.ui.graphics.ImageBitmap
import org.jetbrains.compose.resources.decodeToImageBitmap

// Yields null when loading or decoding fails.
internal suspend fun loadSiteImage(
    loader: suspend (String) -> ByteArray?, id: String,
): ImageBitmap? = try {
    // A null from the loader skips decoding and also yields null.
    loader(id)?.decodeToImageBitmap()
} catch (e: Throwable) {
    null
}
