package org.dortador.project.ui.admin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.dortador.project.server.AboutExtras
import org.dortador.project.server.HomeExtras
import org.dortador.project.server.ServerPublication

private val lenient = Json { ignoreUnknownKeys = true }

/** Les chiffres d'une page, un par ligne « valeur | libellé » ; les lignes incomplètes sont ignorées. */
fun parseStats(text: String): List<Pair<String, String>> = text.lines().mapNotNull { line ->
    if (!line.contains('|')) return@mapNotNull null
    val value = line.substringBefore('|').trim()
    val label = line.substringAfter('|').trim()
    if (value.isEmpty() || label.isEmpty()) null else value to label
}

/** Les chiffres d'une page du serveur, sous la forme éditée par [parseStats]. */
fun statLines(p: ServerPublication): String = (p.content ?: JsonObject(emptyMap())).objects("stats")
    .map { it.text("value") to it.text("label") }
    .filter { (v, l) -> v.isNotBlank() && l.isNotBlank() }
    .joinToString("\n") { (v, l) -> "$v | $l" }

/** Les champs d'accueil d'une page du serveur ; vides s'il n'en a pas. */
fun homeExtrasOf(p: ServerPublication): HomeExtras = (p.content?.get("home") as? JsonObject)
    ?.let { runCatching { lenient.decodeFromJsonElement(HomeExtras.serializer(), it) }.getOrNull() } ?: HomeExtras()

/** Les coordonnées de la page « à propos » du serveur ; vides s'il n'en a pas. */
fun aboutExtrasOf(p: ServerPublication): AboutExtras = (p.content?.get("about") as? JsonObject)
    ?.let { runCatching { lenient.decodeFromJsonElement(AboutExtras.serializer(), it) }.getOrNull() } ?: AboutExtras()

/** Les séries des articles publiés : titre par langue et dernier épisode attribué. */
fun List<ServerPublication>.knownSeries(): List<KnownSeries> = mapNotNull { p -> p.series?.let { p.lang to it } }
    .groupBy { it.second.key }
    .map { (key, entries) ->
        KnownSeries(
            key,
            entries.associate { (lang, s) -> lang to s.title },
            entries.groupBy { it.first }.mapValues { (_, l) -> l.maxOf { it.second.episode } },
        )
    }
