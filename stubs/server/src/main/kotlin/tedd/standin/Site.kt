package tedd.standin

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.contentType
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/** Fields of a request body that describe the publication itself, not its content. */
private val META_KEYS = setOf("id", "source_kind", "source_id", "slug", "lang", "title", "published", "translation_of", "article", "role")

private fun Row.publicationJson(withContent: Boolean): JsonObject = buildJsonObject {
    put("id", s("id")); put("source_kind", s("source_kind")); put("source_id", s("source_id"))
    put("slug", s("slug")); put("title", s("title")); put("status", s("status"))
    put("published_at_ms", l("published_at")); put("lang", s("lang")); put("translation_key", s("translation_key"))
    if (withContent) put("content", json.parseToJsonElement(s("content")))
    put("role", sn("role")); put("example", l("example") != 0L)
    put("series", sn("series")?.let { json.parseToJsonElement(it) } ?: JsonNull)
    put("featured", l("featured") != 0L); put("featured_rank", ln("featured_rank"))
}

private fun Row.published(): JsonObject = buildJsonObject { put("id", s("id")); put("slug", s("slug")); put("version", l("version")) }

/** A sync field holding JSON (sent as a value or as its text). */
private fun jsonValue(v: JsonElement?): JsonElement = when {
    v is JsonPrimitive && v.isString -> runCatching { json.parseToJsonElement(v.content) }.getOrDefault(v)
    else -> v ?: JsonNull
}

private fun Server.publication(id: String): Row = store.one("SELECT * FROM publications WHERE id = ?", id) ?: notFound("Publication inconnue.")

private fun Server.visible(me: Caller, id: String): Row =
    publication(id).also { if (!me.supra && it.s("owner_id") != me.userId) notFound("Publication inconnue.") }

/** The translation key shared with the publication [translationOf] (a slug in another language), else [own]. */
private fun Server.translationKey(kind: String, translationOf: String?, own: String): String =
    translationOf?.let { store.one("SELECT translation_key FROM publications WHERE source_kind = ? AND slug = ?", kind, it)?.s("translation_key") } ?: own

private fun Server.checkSlug(kind: String, lang: String, slug: String, except: String?) {
    if (slug.isBlank()) throw ApiError(HttpStatusCode.BadRequest, "invalid", "Le slug manque.")
    val other = store.one("SELECT id FROM publications WHERE source_kind = ? AND lang = ? AND slug = ? AND id != ?", kind, lang, slug, except ?: "")
    if (other != null) throw ApiError(HttpStatusCode.Conflict, "duplicate", "Ce slug est déjà pris dans cette langue.")
}

/** Writes a publication (insert or update by id) and returns it. */
private fun Server.savePublication(
    id: String, owner: String, kind: String, sourceId: String, slug: String, lang: String, title: String,
    online: Boolean, translationOf: String?, content: JsonObject, role: String?, series: JsonElement?, example: Boolean = false,
): Row = store.tx {
    checkSlug(kind, lang, slug, id)
    val old = store.one("SELECT * FROM publications WHERE id = ?", id)
    val status = if (online) "published" else "draft"
    val at = if (online && old?.s("status") != "published") now() else old?.l("published_at") ?: now()
    store.exec(
        """INSERT OR REPLACE INTO publications (id, owner_id, source_kind, source_id, slug, lang, title, status, published_at,
             translation_key, content, role, example, series, featured, featured_rank, version) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
        id, old?.s("owner_id") ?: owner, kind, sourceId, slug, lang, title, status, at,
        old?.s("translation_key") ?: translationKey(kind, translationOf, id), content.toString(), role,
        if (example) 1 else 0, series?.takeIf { it is JsonObject }?.toString(),
        old?.l("featured") ?: 0L, old?.ln("featured_rank"), (old?.l("version") ?: 0L) + 1,
    )
    // An example piece or article gives way once a real one of its kind is online.
    if (online && !example && kind != "page") {
        store.exec("DELETE FROM publications WHERE example = 1 AND source_kind = ? AND lang = ? AND series IS NULL", kind, lang)
    }
    publication(id)
}

/** The content of a draft or page body: everything but the publication's own fields, article meta flattened. */
private fun contentOf(body: JsonObject): JsonObject {
    val article = body["article"] as? JsonObject ?: JsonObject(emptyMap())
    return JsonObject(body.filterKeys { it !in META_KEYS } + article.filterKeys { it != "series" })
}

fun Route.siteRoutes(server: Server) = with(server) {
    endpoint(HttpMethod.Get, "/v1/publications") { call ->
        val me = caller(call)
        val rows = if (me.supra) store.query("SELECT * FROM publications ORDER BY published_at DESC")
        else store.query("SELECT * FROM publications WHERE owner_id = ? ORDER BY published_at DESC", me.userId)
        call.reply(JsonArray(rows.map { it.publicationJson(withContent = false) }))
    }

    endpoint(HttpMethod.Get, "/v1/publications/{id}") { call ->
        call.reply(visible(caller(call), call.param("id")).publicationJson(withContent = true))
    }

    // Publishes a synced row (a portfolio piece, a note) as it stands on the server.
    endpoint(HttpMethod.Post, "/v1/publications") { call ->
        val me = caller(call)
        val b = call.bodyObject()
        val kind = b.need("source_kind")
        val sourceId = b.need("source_id").lowercase()
        val lang = b.str("lang") ?: "fr"
        val source = row(me.userId, kind, sourceId)?.takeIf { it.ln("deleted_at") == null }
            ?: notFound("Introuvable sur le serveur : synchronise d'abord cet appareil.")
        val f = source.fieldsObject()
        val article = b["article"] as? JsonObject
        val content = buildMap<String, JsonElement> {
            for (k in listOf("body", "subtitle", "date_start", "date_end")) f[k]?.let { put(k, it) }
            for (k in listOf("links", "images", "tags")) if (f[k] != null) put(k, jsonValue(f[k]))
            article?.filterKeys { it != "series" }?.let { putAll(it) }
        }
        val title = f.str("title")?.takeIf { it.isNotBlank() }
            ?: f.str("body").orEmpty().lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.removePrefix("#")?.trim()?.take(120)
            ?: "Sans titre"
        val existing = store.one("SELECT id FROM publications WHERE source_kind = ? AND source_id = ? AND lang = ?", kind, sourceId, lang)
        val p = savePublication(
            existing?.s("id") ?: uuid(), me.userId, kind, sourceId, b.need("slug"), lang, title, true,
            b.str("translation_of"), JsonObject(content), null, article?.get("series"),
        )
        call.reply(p.published())
    }

    endpoint(HttpMethod.Post, "/v1/publications/{id}/feature") { call ->
        val me = caller(call)
        val p = visible(me, call.param("id"))
        val b = call.bodyObject()
        val featured = (b["featured"] as? JsonPrimitive)?.booleanOrNull ?: throw ApiError(HttpStatusCode.BadRequest, "invalid", "« featured » manquant.")
        val rank = (b["rank"] as? JsonPrimitive)?.intOrNull
        store.exec(
            "UPDATE publications SET featured = ?, featured_rank = ?, version = version + 1 WHERE id = ?",
            if (featured) 1 else 0, if (featured) rank else null, p.s("id"),
        )
        call.reply(publication(p.s("id")).published())
    }

    endpoint(HttpMethod.Post, "/v1/publications/{id}/publish") { call ->
        val p = visible(caller(call), call.param("id"))
        store.exec(
            "UPDATE publications SET status = 'published', published_at = ?, version = version + 1 WHERE id = ?", now(), p.s("id"),
        )
        call.reply(publication(p.s("id")).published())
    }

    endpoint(HttpMethod.Delete, "/v1/publications/{id}") { call ->
        val p = visible(caller(call), call.param("id"))
        store.exec("UPDATE publications SET status = 'unpublished', featured = 0, featured_rank = NULL, version = version + 1 WHERE id = ?", p.s("id"))
        call.ok()
    }

    endpoint(HttpMethod.Post, "/v1/pages") { call ->
        val me = supra(call)
        val b = call.bodyObject()
        val id = b.str("id")?.also { publication(it) } ?: uuid()
        val role = b.str("role")
        val content = JsonObject(contentOf(b) + (role?.let { mapOf("role" to JsonPrimitive(it)) } ?: emptyMap()))
        val p = savePublication(
            id, me.userId, "page", id, b.need("slug"), b.str("lang") ?: "fr", b.str("title").orEmpty(),
            (b["published"] as? JsonPrimitive)?.booleanOrNull == true, b.str("translation_of"), content, role, null,
        )
        call.reply(p.published())
    }

    endpoint(HttpMethod.Post, "/v1/drafts") { call ->
        val me = supra(call)
        val b = call.bodyObject()
        val old = b.str("id")?.let { publication(it) }
        val id = old?.s("id") ?: uuid()
        val kind = b.need("source_kind")
        val p = savePublication(
            id, me.userId, kind, old?.s("source_id") ?: id, b.need("slug"), b.str("lang") ?: "fr", b.str("title").orEmpty(),
            (b["published"] as? JsonPrimitive)?.booleanOrNull == true, b.str("translation_of"), contentOf(b), old?.sn("role"),
            (b["article"] as? JsonObject)?.get("series"),
        )
        call.reply(p.published())
    }

    endpoint(HttpMethod.Delete, "/v1/drafts/{id}") { call ->
        supra(call)
        if (store.exec("DELETE FROM publications WHERE id = ?", call.param("id")) == 0) notFound("Brouillon inconnu.")
        call.ok()
    }

    // ── Site images, files, photos, downloads ─────────────────────────────
    endpoint(HttpMethod.Post, "/v1/site/images") { call ->
        supra(call)
        val bytes = call.receive<ByteArray>()
        if (bytes.isEmpty()) throw ApiError(HttpStatusCode.BadRequest, "invalid", "Image vide.")
        val id = uuid()
        store.blob("image-$id").writeBytes(bytes)
        store.exec(
            "INSERT INTO site_images (id, file_name, content_type, size, created_at) VALUES (?, ?, ?, ?, ?)",
            id, call.request.header("X-File-Name") ?: "image", call.request.contentType().toString(), bytes.size.toLong(), now(),
        )
        call.reply(buildJsonObject { put("id", id) })
    }

    endpoint(HttpMethod.Get, "/v1/site/images/{id}") { call ->
        caller(call)
        val img = store.one("SELECT content_type FROM site_images WHERE id = ?", call.param("id")) ?: notFound("Image inconnue.")
        val type = runCatching { ContentType.parse(img.s("content_type")) }.getOrDefault(ContentType.Application.OctetStream)
        call.respondBytes(store.blob("image-" + call.param("id")).readBytes(), type)
    }

    endpoint(HttpMethod.Delete, "/v1/site/images/{id}") { call ->
        supra(call)
        if (store.exec("DELETE FROM site_images WHERE id = ?", call.param("id")) == 0) notFound("Image inconnue.")
        store.blob("image-" + call.param("id")).delete()
        call.ok()
    }

    // The gallery: images put on the site, and the files joined to published pieces and notes.
    endpoint(HttpMethod.Get, "/v1/site/files") { call ->
        supra(call)
        val pubs = store.query("SELECT * FROM publications")
        val onlineText = pubs.filter { it.s("status") == "published" }.joinToString("\n") { it.s("content") }
        call.reply(buildJsonArray {
            for (img in store.query("SELECT * FROM site_images ORDER BY created_at DESC")) add(buildJsonObject {
                put("id", img.s("id")); put("file_name", img.s("file_name")); put("mime_type", img.s("content_type"))
                put("size_bytes", img.l("size")); put("created_at_ms", img.l("created_at"))
                put("owner_kind", "site"); put("owner_id", ""); put("online", onlineText.contains(img.s("id")))
            })
            for (p in pubs.filter { it.s("source_kind") != "page" }.distinctBy { it.s("owner_id") + it.s("source_id") }) {
                val online = pubs.any { it.s("source_id") == p.s("source_id") && it.s("status") == "published" }
                for (a in liveRows(p.s("owner_id"), "attachment", "owner_id", p.s("source_id"))) {
                    val file = store.one("SELECT * FROM files WHERE id = ? AND status = 'uploaded'", a.s("id")) ?: continue
                    val af = a.fieldsObject()
                    add(buildJsonObject {
                        put("id", a.s("id")); put("file_name", af.str("file_name") ?: "fichier")
                        put("mime_type", af.str("mime_type") ?: file.s("content_type")); put("size_bytes", file.l("size"))
                        put("created_at_ms", file.l("created_at")); put("owner_kind", p.s("source_kind"))
                        put("owner_id", p.s("source_id")); put("owner_title", p.s("title")); put("online", online)
                    })
                }
            }
        })
    }

    endpoint(HttpMethod.Get, "/v1/site") { call ->
        caller(call)
        call.reply(siteJson())
    }

    endpoint(HttpMethod.Put, "/v1/site") { call ->
        supra(call)
        val downloads = call.bodyObject()["downloads"] as? JsonObject ?: throw ApiError(HttpStatusCode.BadRequest, "invalid", "« downloads » manquant.")
        val clean = JsonObject(downloads.filterValues { it is JsonPrimitive && it.isString && it.content.isNotBlank() })
        store.exec("INSERT OR REPLACE INTO meta (k, v) VALUES ('site.downloads', ?)", clean.toString())
        call.reply(siteJson())
    }

    endpoint(HttpMethod.Put, "/v1/site/photos/{slot}") { call ->
        supra(call)
        val slot = call.param("slot").toIntOrNull()?.takeIf { it in 1..9 } ?: throw ApiError(HttpStatusCode.BadRequest, "invalid", "Emplacement invalide.")
        val bytes = call.receive<ByteArray>()
        if (bytes.isEmpty()) throw ApiError(HttpStatusCode.BadRequest, "invalid", "Photo vide.")
        store.blob("photo-$slot").writeBytes(bytes)
        store.exec(
            "INSERT OR REPLACE INTO site_photos (slot, content_type, size, updated_at) VALUES (?, ?, ?, ?)",
            slot, call.request.contentType().toString(), bytes.size.toLong(), now(),
        )
        call.reply(siteJson())
    }

    endpoint(HttpMethod.Delete, "/v1/site/photos/{slot}") { call ->
        supra(call)
        val slot = call.param("slot").toIntOrNull() ?: notFound()
        if (store.exec("DELETE FROM site_photos WHERE slot = ?", slot) == 0) notFound("Aucune photo à cet emplacement.")
        store.blob("photo-$slot").delete()
        call.ok()
    }

    endpoint(HttpMethod.Post, "/v1/site/examples") { call ->
        val me = supra(call)
        var count = 0
        var skipped = 0
        store.tx {
            for (e in EXAMPLES) {
                val taken = if (e.role != null) store.one("SELECT id FROM publications WHERE role = ? AND lang = ?", e.role, e.lang)
                else store.one("SELECT id FROM publications WHERE source_kind = ? AND lang = ? AND slug = ?", e.kind, e.lang, e.slug)
                if (taken != null) { skipped++; continue }
                val id = uuid()
                val content = buildJsonObject {
                    put("body", e.body); put("subtitle", e.subtitle); put("summary", e.subtitle)
                    if (e.role != null) put("role", e.role)
                    if (e.kind == "note") put("tags", buildJsonArray { add(JsonPrimitive(e.lang)); add(JsonPrimitive("exemple")) })
                }
                val series = e.episode?.let {
                    buildJsonObject { put("key", "exemple-serie"); put("title", if (e.lang == "fr") "Série d'exemple" else "Example series"); put("episode", it) }
                }
                val translation = EXAMPLES.firstOrNull { it.lang == "fr" && it.key == e.key }?.slug?.takeIf { e.lang != "fr" }
                savePublication(id, me.userId, e.kind, id, e.slug, e.lang, e.title, true, translation, content, e.role, series, example = true)
                count++
            }
        }
        call.reply(buildJsonObject { put("count", count); put("skipped", skipped) })
    }

    endpoint(HttpMethod.Delete, "/v1/site/examples") { call ->
        supra(call)
        val count = store.exec("DELETE FROM publications WHERE example = 1")
        call.reply(buildJsonObject { put("count", count); put("skipped", 0) })
    }
}

private fun Server.siteJson(): JsonObject = buildJsonObject {
    put("downloads", store.one("SELECT v FROM meta WHERE k = 'site.downloads'")?.let { json.parseToJsonElement(it.s("v")) } ?: JsonObject(emptyMap()))
    put("photos", buildJsonArray {
        store.query("SELECT * FROM site_photos ORDER BY slot").forEach { p ->
            add(buildJsonObject {
                put("slot", p.l("slot")); put("content_type", p.s("content_type")); put("size_bytes", p.l("size")); put("updated_at_ms", p.l("updated_at"))
            })
        }
    })
}

private class Example(val key: String, val kind: String, val lang: String, val slug: String, val title: String,
                      val subtitle: String, val body: String, val role: String? = null, val episode: Int? = null)

/** The example content of the site, in French and English (the examples card lists what it holds). */
private val EXAMPLES: List<Example> = buildList {
    fun both(key: String, kind: String, slugs: Pair<String, String>, titles: Pair<String, String>, role: String? = null, episode: Int? = null) {
        add(Example(key, kind, "fr", slugs.first, titles.first, "Exemple : remplace-le par ton contenu.",
            "# ${titles.first}\n\nCeci est un exemple. Réécris ce texte depuis l'éditeur du site.", role, episode))
        add(Example(key, kind, "en", slugs.second, titles.second, "Example: replace it with your own content.",
            "# ${titles.second}\n\nThis is an example. Rewrite this text from the site editor.", role, episode))
    }
    both("home", "page", "accueil" to "home", "Accueil" to "Home", role = "home")
    both("about", "page", "a-propos" to "about", "À propos" to "About", role = "about")
    for (n in 1..3) both("piece$n", "portfolio_piece", "exemple-piece-$n" to "example-piece-$n", "Pièce d'exemple $n" to "Example piece $n")
    both("article", "note", "exemple-article" to "example-article", "Article d'exemple" to "Example article")
    for (n in 1..3) both("episode$n", "note", "exemple-episode-$n" to "example-episode-$n", "Épisode $n" to "Episode $n", episode = n)
}
