package org.dortador.project.ui.portfolio

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.decodeToImageBitmap
import org.dortador.project.portfolio.PieceImage
import org.dortador.project.sync.TeddFiles
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** Affiche une image d'une pièce : depuis les fichiers de TeddFiles ou depuis son URL. */
@Composable
fun PieceImageView(db: TeddDatabase, image: PieceImage, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(TeddTokens.rMd)
    val frame = modifier.background(TeddTokens.surfaceSunken, shape)
    // A null id means the URL is not a TeddFiles reference, so Coil fetches it directly.
    val fileId = PieceImages.fileIdOf(image.url)

    if (fileId == null) {
        AsyncImage(
            model = image.url,
            contentDescription = image.caption.ifBlank { null },
            modifier = frame,
            contentScale = ContentScale.Crop,
        )
        return
    }

    // Both states are keyed on fileId, so showing another file starts again from loading with no
    // stale bitmap.
    var loading by remember(fileId) { mutableStateOf(true) }
    var bitmap by remember(fileId) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(fileId) {
        bitmap = withContext(Dispatchers.Default) {
            // Decoding runs off the main thread; undecodable bytes become null instead of
            // throwing.
            TeddFiles.bytes(db, fileId)?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() }
        }
        // Once the attempt ends, a null bitmap means the bytes are missing or unreadable.
        loading = false
    }
    // The local copy lets the compiler smart-cast the delegated state to non-null.
    val b = bitmap
    if (b != null) {
        Image(
            bitmap = b,
            contentDescription = image.caption.ifBlank { null },
            modifier = frame,
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(frame.border(1.dp, TeddTokens.line, shape), contentAlignment = Alignment.Center) {
            Text(
                if (loading) "Chargement…" else "Image indisponible hors ligne",
                style = TeddType.caption,
                color = TeddTokens.inkSubtle,
            )
        }
    }
}
