package org.dortador.project.ui.mindmap

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection

private const val MAX_SIDE = 4096f

/**
 * Export PNG d'une carte dessinée dans un [GraphicsLayer].
 *
 * La carte est dessinée via le pinceau partagé ([MindMapPainter]) — bandes de notes incluses.
 * Le rendu est RECADRÉ sur la boîte englobante de la mise en page (+ marge), mis à l'échelle
 * pour tenir dans [MAX_SIDE], puis converti en [ImageBitmap].
 */
suspend fun exportMindMapImage(
    layer: GraphicsLayer,
    layout: MindMapLayoutResult,
    painter: MindMapPainter,
    density: Density,
    background: Color,
    noteCounts: Map<String, Int>,
): ImageBitmap {
    val margin = 48f
    val bounds = layout.bounds.toCompose()
    val worldW = bounds.width + 2f * margin
    val worldH = bounds.height + 2f * margin
    // Scale only shrinks, never enlarges: an 8192×2048 world gives k = 0.5 and a 4096×1024 image,
    // while a small map stays at 1:1.
    val k = minOf(1f, MAX_SIDE / maxOf(worldW, worldH))
    // At least one pixel per side, so empty bounds still give a valid layer size.
    val size = IntSize((worldW * k).toInt().coerceAtLeast(1), (worldH * k).toInt().coerceAtLeast(1))

    layer.record(density, LayoutDirection.Ltr, size) {
        drawRect(background)
        // Mise à l'échelle d'abord (pivot 0), puis décalage : la boîte englobante arrive cadrée dans l'image.
        withTransform({ scale(k, k, pivot = Offset.Zero) }) {
            // Shifts world coordinates so the top-left corner of the bounds lands at (margin,
            // margin), before the scale applies.
            translate(left = margin - bounds.left, top = margin - bounds.top) {
                with(painter) {
                    drawMindMap(
                        layout = layout,
                        visible = Rect(
                            bounds.left - margin, bounds.top - margin,
                            bounds.right + margin, bounds.bottom + margin,
                        ),
                        // Full detail whatever the image scale: the export is meant to be read.
                        scale = 1f,
                        marks = MindMapPainter.Marks(noteCounts = noteCounts),
                        rectOf = { it.rect.toCompose() },
                        alphaOf = { 1f },
                    )
                }
            }
        }
    }
    return layer.toImageBitmap()
}

/** Nom de fichier suggéré : titre normalisé, slug compact. */
fun exportFileName(title: String): String {
    // Non-alphanumeric characters become dashes, runs collapse to one, edges are trimmed and the
    // length is capped at 40: "Mon Projet !" gives "mon-projet"; an empty result falls back to
    // "carte".
    val slug = title.lowercase()
        .map { if (it.isLetterOrDigit()) it else '-' }
        .joinToString("")
        .replace(Regex("-+"), "-")
        .trim('-')
        .take(40)
        .ifEmpty { "carte" }
    return "carte-heuristique-$slug.png"
}
