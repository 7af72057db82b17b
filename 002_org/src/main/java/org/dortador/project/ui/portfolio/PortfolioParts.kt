package org.dortador.project.ui.portfolio

import androidx.compose.runtime.Composable
import coil3.ImageLoader
import coil3.compose.setSingletonImageLoaderFactory
import org.dortador.project.ui.TeddDates

@Composable
fun rememberPortfolioImageLoader() {
    // Registers the factory for Coil's app-wide singleton loader, so default image requests share
    // this cache.
    setSingletonImageLoaderFactory { ctx ->
        ImageLoader.Builder(ctx)
            // Cache mémoire : conserve les images le temps de la session.
            .memoryCache {
                coil3.memory.MemoryCache.Builder()
                    .maxSizePercent(ctx, 0.30)
                    .build()
            }
            .build()
    }
}

fun periodLabel(start: String?, end: String?): String? {
    val s = TeddDates.formatShort(start, true)
    val e = TeddDates.formatShort(end, true)
    // A missing bound gives an open-ended period; null only when neither date formats.
    return when {
        s != null && e != null -> "$s → $e"
        s != null              -> "depuis $s"
        e != null              -> "jusqu'au $e"
        else                   -> null
    }
}
