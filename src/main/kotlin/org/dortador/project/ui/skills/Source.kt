package org.dortador.project.ui.skills

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Source citation inside a skill artifact's `sources` array.
 *
 * `resourceId` points at the resource the excerpt came from; `page` or `slide`
 * tells where to look.
 */
data class Source(
  val resourceId: String,
  val title: String,
  val page: Int?,
  val slide: Int?,
  val excerpt: String,
) {
  /** "p. N" / "diapositive N" location hint, or null when neither is set. */
  val where: String?
    get() =
      when {
        // Page wins when both are set, so a page-and-slide source shows only "p. N".
        page != null -> "p. $page"
        slide != null -> "diapositive $slide"
        else -> null
      }

  companion object {
    /** Parse a `sources` JSON array back into [Source]s; blank or invalid JSON gives an empty list. */
    fun parseAll(json: String?): List<Source> {
      if (json.isNullOrBlank()) return emptyList()
      // JSON that parses but is not an array also yields an empty list, because jsonArray throws
      // inside runCatching.
      val element = runCatching { Json.parseToJsonElement(json).jsonArray }.getOrNull() ?: return emptyList()
      return parseAll(element)
    }

    fun parseAll(array: JsonArray): List<Source> = array.mapNotNull { el ->
      val obj = el as? JsonObject ?: return@mapNotNull null
      // Non-object elements and entries with a missing or null resource_id are dropped rather than
      // failing the whole list.
      val resourceId = obj["resource_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
      // Missing title or excerpt become "", and a non-integer page or slide becomes null.
      Source(
        resourceId = resourceId,
        title = obj["title"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        page = obj["page"]?.jsonPrimitive?.intOrNull,
        slide = obj["slide"]?.jsonPrimitive?.intOrNull,
        excerpt = obj["excerpt"]?.jsonPrimitive?.contentOrNull.orEmpty(),
      )
    }
  }
}
