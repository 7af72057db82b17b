/*
 * Turns a server publication's loosely typed JSON content into a PreviewDoc and shows it in a
 * modal preview dialog for the admin screen. previewOf reads each field through the tolerant
 * JsonObject helpers, which give back empty strings or lists instead of throwing on missing or
 * malformed data. PreviewDialog renders only while model.preview holds a document, and closes by
 * setting it back to null. PreviewContent lays out the document and passes every cover and gallery
 * image to PreviewImage. PreviewImage chooses between remote loading, SiteImage (through
 * LocalSiteImageLoader) for `file:` ids, and a placeholder text.
 */
package org.dortador.project.ui.admin

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownColor
import com.mikepenz.markdown.m3.markdownTypography
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.compose.resources.decodeToImageBitmap
import org.dortador.project.server.ServerPublication
import org.dortador.project.server.ServerSeries
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Loads the bytes of an image referenced as `file:<id>`; when no loader is provided, such images show a
 * placeholder text in the preview.
 */
val LocalSiteImageLoader: ProvidableCompositionLocal<(suspend (String) -> ByteArray?)?> = staticCompositionLocalOf { null }
/**
 * Returns the primitive's content, or "" when the key is missing or holds JSON null. An object or
 * array makes jsonPrimitive throw, and runCatching turns that into "" too.
 */
fun JsonObject.text(name: String): String = runCatching { this[name]?.jsonPrimitive?.contentOrNull }.getOrNull().orEmpty()
/**
 * Reads a list of objects that may be a real JSON array or a string containing one. Anything else
 * gives an empty list.
 */
fun JsonObject.objects(name: String): List<JsonObject> {
    val element = this[name] ?: return emptyList()

    // A list may also arrive as a JSON string holding the array.
    val array = when (element) {
        is JsonArray -> element
        is JsonPrimitive -> element.contentOrNull?.takeIf { it.trim().startsWith("[") }?.let {
            // Malformed JSON, or JSON that parses to something other than an array, yields null
            // and so an empty list.
            runCatching { Json.parseToJsonElement(it) as? JsonArray }.getOrNull()
        }
        else -> null
    }

    // Entries that are not objects, such as bare strings or numbers, are dropped without error.
    return array?.mapNotNull { it as? JsonObject } ?: emptyList()
}

/**
 * Accepts either an array of primitives or one comma-separated string. Non-primitive array entries
 * and JSON nulls are dropped.
 */
fun JsonObject.strings(name: String): List<String> {
    val element = this[name] ?: return emptyList()

    val values = when (element) {
        is JsonArray -> element.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        is JsonPrimitive -> element.contentOrNull?.split(",") ?: emptyList()
        else -> emptyList()
    }

    // Example: " #art, music,," becomes ["art", "music"]. Each value is trimmed and loses one
    // leading '#', and empty values are removed.
    return values.map { it.trim().removePrefix("#") }.filter { it.isNotEmpty() }
}

fun previewOf(p: ServerPublication): PreviewDoc {
    // A null content is treated as an empty object, so every content-derived field falls back to
    // "" or an empty list.
    val c = p.content ?: JsonObject(emptyMap())

    // Images need a url, links need a url, and stats need both value and label; entries failing
    // these checks are filtered out. The top-level series and role from the server take precedence
    // over the copies inside content.
    return PreviewDoc(
        kind = p.source_kind, lang = p.lang, slug = p.slug, title = p.title,
        body = c.text("body"), subtitle = c.text("subtitle"), summary = c.text("summary"),
        cover = c.text("cover"),
        images = c.objects("images").map { it.text("url") to it.text("caption") }.filter { it.first.isNotBlank() },
        links = c.objects("links").map { it.text("label") to it.text("url") }.filter { it.second.isNotBlank() },
        stats = c.objects("stats").map { it.text("value") to it.text("label") }
            .filter { it.first.isNotBlank() && it.second.isNotBlank() },
        tags = c.strings("tags"),
        series = p.series ?: (c["series"] as? JsonObject)?.let { s ->
            s.text("key").ifEmpty {
                // An empty series key yields null, so no series is built from content.
                null
            }?.let {
                // An episode of "3" gives 3. An empty or non-numeric episode defaults to 1.
                ServerSeries(it, s.text("title"), s.text("episode").toIntOrNull() ?: 1)
            }
        },
        role = p.role ?: (c["role"] as? JsonPrimitive)?.contentOrNull,
        publishedAtMs = p.published_at_ms,
        online = p.online,
    )
}

/**
 * Modal preview of model.preview; dismissing it or pressing "Fermer" sets model.preview to null.
 */
@Composable
fun PreviewDialog(model: AdminModel) {
    // With no preview set, nothing is composed.
    val doc = model.preview ?: return
    val uriHandler = LocalUriHandler.current
    // Turning off the platform default width lets the card's 820dp max width and fill-width
    // modifiers decide the dialog size.
    Dialog(
        onDismissRequest = { model.preview = null },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        TeddCard(
            modifier = Modifier.widthIn(max = 820.dp).fillMaxWidth().padding(TeddSpace.s4).heightIn(max = 900.dp),
            padding = PaddingValues(TeddSpace.s5),
            title = if (doc.draft) "Aperçu du brouillon" else "Aperçu",
            icon = "eye",
            action = {
                Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                    // The external link appears only for content that is online and not a draft.
                    if (doc.online && !doc.draft) {
                        // The URL is model.siteUrl concatenated with doc.path. runCatching
                        // swallows any failure from openUri.
                        TeddButton("Ouvrir sur le site", { runCatching { uriHandler.openUri(model.siteUrl + doc.path) } }, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm, icon = "globe")
                    }
                    TeddButton("Fermer", { model.preview = null }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
                }
            },
        ) {
            // The card is capped at 900dp high, so long content scrolls inside it.
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // The site path this content is published under.
                Text(doc.path, style = TeddType.monoSm, color = TeddTokens.inkSubtle, modifier = Modifier.padding(bottom = TeddSpace.s4))
                PreviewContent(doc)
            }
        }
    }
}

/**
 * The rendered preview: series kicker, rubric, heading, subtitle, tags, cover, stat tiles, the body, then images
 * and links.
 */
@Composable
fun PreviewContent(doc: PreviewDoc) {
    // Pages omit the publication date from the rubric line.
    val isPage = doc.kind == "page"
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s5), modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
            doc.series?.let {
                // Example: a series titled "Voyage", episode 2, shows "SÉRIE · VOYAGE · ÉPISODE
                // 2".
                Text("SÉRIE · ${it.title.uppercase()} · ÉPISODE ${it.episode}", style = TeddType.overline, color = TeddTokens.limeStrong)
            }
            // Example: a note with a positive publishedAtMs gives "RUBRIC · DAY · N MIN DE
            // LECTURE". A publishedAtMs of zero or less drops the date part.
            val rubric = buildList {
                add(doc.rubric.uppercase())
                if (doc.publishedAtMs > 0 && !isPage) add(formatDay(doc.publishedAtMs).uppercase())
                if (doc.kind == "note") add("${doc.readingMinutes} MIN DE LECTURE")
            }.joinToString(" · ")
            Text(rubric, style = TeddType.overline, color = TeddTokens.inkSubtle)
            Text(doc.title.ifBlank { "Sans titre" }, style = TeddType.displayLg, color = TeddTokens.ink)
            if (doc.subtitle.isNotBlank()) {
                Text(doc.subtitle, style = TeddType.bodyLg.copy(fontSize = 19.sp, lineHeight = 28.sp), color = TeddTokens.inkMuted)
            }
            if (doc.tags.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                    // Only the first four tags are shown.
                    doc.tags.take(4).forEach { TeddTag(it) }
                }
            }
        }

        if (doc.cover.isNotBlank()) {
            // The cover uses the taller frame and has no caption.
            PreviewImage(url = doc.cover, caption = "", tall = true)
        }

        // Stat tiles — first lime, last ink, the rest neutral.
        if (doc.stats.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3), verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
                // At most four tiles are drawn, whatever the number of stats.
                doc.stats.take(4).forEachIndexed { i, (value, label) ->
                    val bg = when {
                        i == 0 -> TeddTokens.lime
                        // The last drawn tile is ink only when there are two or more stats.
                        // Example: with six stats, index 3 is ink; with one stat, that single tile
                        // stays lime.
                        i == minOf(doc.stats.size, 4) - 1 && doc.stats.size > 1 -> TeddTokens.ink
                        else -> TeddTokens.surface
                    }
                    // The ink background switches the text to the background color so it remains
                    // readable.
                    val fg = if (bg == TeddTokens.ink) TeddTokens.bg else TeddTokens.ink
                    Column(
                        modifier = Modifier.widthIn(min = 150.dp)
                            .background(bg, RoundedCornerShape(TeddTokens.rLg)).padding(TeddSpace.s4),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(value, style = TeddType.title1, color = fg)
                        Text(label, style = TeddType.caption, color = fg.copy(alpha = 0.72f))
                    }
                }
            }
        }

        // The Markdown headings and lists are mapped onto the Tedd type scale. A blank body shows
        // a placeholder line instead.
        if (doc.body.isNotBlank()) {
            val colors = markdownColor(text = TeddTokens.ink)
            val texts = markdownTypography(
                h1 = TeddType.title1, h2 = TeddType.title1.copy(fontSize = 24.sp, lineHeight = 30.sp),
                h3 = TeddType.title2, text = TeddType.bodyLg, paragraph = TeddType.bodyLg,
                list = TeddType.bodyLg, ordered = TeddType.bodyLg, bullet = TeddType.bodyLg,
            )
            Markdown(content = doc.body, colors = colors, typography = texts)
        } else {
            Text("Pas de texte.", style = TeddType.body, color = TeddTokens.inkSubtle)
        }

        if (doc.images.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
                // Every gallery image is shown, with no cap, in the shorter frame and with its
                // caption.
                doc.images.forEach { (url, caption) -> PreviewImage(url, caption, tall = false) }
            }
        }

        if (doc.links.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                // Each link is drawn as a rounded pill. When the label is blank, the url is shown
                // in its place.
                doc.links.forEach { (label, url) ->
                    Box(
                        modifier = Modifier.background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rFull))
                            .padding(horizontal = TeddSpace.s4, vertical = TeddSpace.s2),
                    ) {
                        // The label is kept to one line and ellipsized when it is too long.
                        Text("${label.ifBlank { url }} ↗", style = TeddType.label, color = TeddTokens.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/**
 * Shows one image in a rounded frame, picking the source from the url's form, with an optional
 * caption underneath.
 */
@Composable
fun PreviewImage(url: String, caption: String, tall: Boolean) {
    val shape = RoundedCornerShape(TeddTokens.rLg)
    // The frame ranges from 180 to 360dp high when tall and from 120 to 300dp otherwise. The
    // sunken background shows behind placeholders and the loading state.
    val frame = Modifier.fillMaxWidth()
        .heightIn(min = if (tall) 180.dp else 120.dp, max = if (tall) 360.dp else 300.dp)
        .clip(shape).background(TeddTokens.surfaceSunken, shape)

    val loader = LocalSiteImageLoader.current
    // "file:abc" gives "abc". A bare "file:" or any url without that prefix gives null.
    val stableId = url.removePrefix("file:").takeIf { url.startsWith("file:") && it.isNotBlank() }

    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
        when {
            // http and https urls are loaded remotely and cropped to fill the frame.
            url.startsWith("http://") || url.startsWith("https://") ->
                AsyncImage(model = url, contentDescription = caption.ifBlank { null }, modifier = frame, contentScale = ContentScale.Crop)

            // A file id is loaded only when a loader has been provided through
            // LocalSiteImageLoader.
            stableId != null && loader != null ->
                SiteImage(id = stableId, loader = loader, caption = caption, modifier = frame)

            else -> Box(modifier = frame, contentAlignment = Alignment.Center) {
                // A file image with no loader, or with a blank id, gets the device-image message.
                // Any other url form is echoed as plain text.
                Text(
                    if (url.startsWith("file:")) "Image de l'appareil : le site la convertira à sa construction."
                    else "Image : $url",
                    style = TeddType.caption, color = TeddTokens.inkSubtle, modifier = Modifier.padding(TeddSpace.s4),
                )
            }
        }
        // The caption appears under all three variants when it is not blank.
        if (caption.isNotBlank()) Text(caption, style = TeddType.caption, color = TeddTokens.inkSubtle)
    }
}

/**
 * Loads and decodes the image bytes for id through the supplied loader, showing a loading text,
 * then the image or a failure text.
 */
@Composable
fun SiteImage(
    id: String,
    loader: suspend (String) -> ByteArray?,
    caption: String,
    modifier: Modifier,
) {
    // Both states are keyed on id, so a new id resets the image to the loading state.
    var bitmap by remember(id) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(id) { mutableStateOf(false) }

    // The effect restarts when id changes, which cancels any load still running for the old id.
    LaunchedEffect(id) {
        // Loading and decoding run on Dispatchers.Default. A thrown exception or null bytes both
        // end as a null bitmap.
        bitmap = withContext(Dispatchers.Default) { runCatching { loader(id)?.decodeToImageBitmap() }.getOrNull() }
        // failed is set only after the attempt finishes, so until then the placeholder reads
        // "Chargement…".
        failed = bitmap == null
    }

    bitmap?.let {
        Image(bitmap = it, contentDescription = caption.ifBlank { null }, modifier = modifier, contentScale = ContentScale.Crop)
    } ?: run {
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            Text(if (failed) "Image indisponible" else "Chargement…", style = TeddType.caption, color = TeddTokens.inkSubtle)
        }
    }
}
