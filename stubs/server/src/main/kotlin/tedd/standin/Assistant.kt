/*
 * Answers assistant questions by quoting stored passages, without calling a language model.
 * indexResource cuts a skill resource's body and textual attachments into passages of at most 700
 * characters, stores them as chunks and marks the resource ready or failed. search scores the
 * ready passages by the question words they contain, each weighted by inverse document frequency,
 * divides by the square root of the passage's word count and keeps the top three. The ask route
 * checks the question, the conversation, the model row and the 500-message limit, then allows one
 * live answer per conversation through the busy set. It writes the user message and a streaming
 * answer, sends server-sent events message, sources, delta (four words each) and done, and finally
 * saves the answer as complete or interrupted. Saving a model keeps the earlier api_key when none
 * is sent, and the test route answers without calling a model.
 */
package tedd.standin

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.utils.io.writeStringUtf8
import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/*
 * The assistant WITHOUT a language model: resources are cut into passages when indexed; an answer
 * quotes the passages of the skill's ready resources that share the most (rare) words with the
 * question, and names them as its sources.
 */

private const val MESSAGES_PER_CONVERSATION = 500
private const val PASSAGE_MAX = 700
private val STOP = setOf(
    "les", "des", "une", "est", "que", "qui", "pour", "dans", "par", "sur", "avec", "pas", "plus", "son", "ses",
    "aux", "ces", "cette", "comment", "quoi", "quel", "quelle", "quels", "quelles", "est-ce", "sont", "elle",
    "ils", "nous", "vous", "mon", "mes", "ton", "tes", "the", "and", "what", "how", "does", "for", "are", "faut",
    "peux", "peut", "fait", "faire", "entre", "donc", "mais", "ou", "car", "leur", "leurs", "tout", "tous",
)

/** Conversations with an answer being written (one live answer each). */
private val busy = ConcurrentHashMap.newKeySet<String>()

fun words(text: String): List<String> =
    Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
        .split(Regex("[^a-z0-9]+")).filter { it.length >= 3 && it !in STOP }

/** Cuts a text into passages: paragraphs, long ones split at sentence ends. */
fun passages(text: String): List<String> = text.split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }
    .flatMap { para ->
        if (para.length <= PASSAGE_MAX) listOf(para) else {
            val out = mutableListOf<String>()
            val cur = StringBuilder()
            for (sentence in para.split(Regex("(?<=[.!?])\\s+"))) {
                if (cur.isNotEmpty() && cur.length + sentence.length > PASSAGE_MAX) { out += cur.toString(); cur.setLength(0) }
                if (cur.isNotEmpty()) cur.append(' ')
                cur.append(sentence)
            }
            if (cur.isNotEmpty()) out += cur.toString()
            out
        }
    }

/** Indexes one skill resource: its text, and the text files joined to it. Marks it ready or failed. */
fun Server.indexResource(userId: String, resourceId: String): Boolean {
    val res = row(userId, "skill_resource", resourceId) ?: return false
    val f = res.fieldsObject()
    val texts = mutableListOf<String>()
    f.str("body")?.let { texts += it }
    for (a in liveRows(userId, "attachment", "owner_id", resourceId)) {
        val af = a.fieldsObject()
        val mime = af.str("mime_type").orEmpty()
        val name = af.str("file_name").orEmpty().lowercase()
        val textual = mime.startsWith("text/") || mime == "application/json" || name.endsWith(".md") || name.endsWith(".txt")
        val blob = store.blob("file-" + a.s("id"))
        if (textual && blob.exists()) texts += blob.readText()
    }
    val parts = texts.flatMap(::passages)
    store.tx {
        store.exec("DELETE FROM chunks WHERE user_id = ? AND resource_id = ?", userId, resourceId)
        parts.forEachIndexed { n, p -> store.exec("INSERT INTO chunks (user_id, resource_id, n, text) VALUES (?, ?, ?, ?)", userId, resourceId, n, p) }
        serverWrite(userId, "skill_resource", resourceId) { old ->
            JsonObject(old + mapOf(
                "index_status" to JsonPrimitive(if (parts.isEmpty()) "failed" else "ready"),
                "index_error" to if (parts.isEmpty()) JsonPrimitive("Aucun texte à indexer dans cette ressource.") else JsonNull,
                "indexed_at" to JsonPrimitive(now()),
            ))
        }
    }
    return parts.isNotEmpty()
}

private data class Hit(val resourceId: String, val title: String, val text: String, val score: Double)

/** The passages of the skill's ready resources that best match the question. */
private fun Server.search(userId: String, skillId: String, question: String): List<Hit>? {
    val resources = liveRows(userId, "skill_resource", "skill_id", skillId)
        .filter { it.fieldsObject().str("index_status") == "ready" }
    if (resources.isEmpty()) return null
    val all = resources.flatMap { r ->
        val title = r.fieldsObject().str("title").orEmpty()
        store.query("SELECT text FROM chunks WHERE user_id = ? AND resource_id = ? ORDER BY n", userId, r.s("id"))
            .map { Triple(r.s("id"), title, it.s("text")) }
    }
    val asked = words(question).toSet()
    val bags = all.map { words(it.third + " " + it.second) }
    // Rare words weigh more: inverse document frequency over the skill's passages.
    val idf = asked.associateWith { w -> Math.log((1.0 + all.size) / (1.0 + bags.count { w in it })) + 1.0 }
    return all.indices.map { i ->
        val bag = bags[i]
        Hit(all[i].first, all[i].second, all[i].third, asked.sumOf { w -> bag.count { it == w } * idf.getValue(w) } / Math.sqrt(1.0 + bag.size))
    }.filter { it.score > 0 }.sortedByDescending { it.score }.take(3)
}

/** The answer text: the best sentences of each passage, with its number among the sources. */
private fun answerOf(question: String, hits: List<Hit>): String {
    if (hits.isEmpty()) {
        return "Je ne trouve rien sur « ${question.trim().take(120)} » dans les ressources prêtes de cette compétence. " +
            "Reformule avec d'autres mots, ou ajoute une ressource qui en parle."
    }
    val asked = words(question).toSet()
    return buildString {
        append("D'après tes ressources :\n\n")
        hits.forEachIndexed { i, h ->
            val sentences = h.text.split(Regex("(?<=[.!?])\\s+"))
            val best = sentences.sortedByDescending { s -> words(s).count { it in asked } }.take(2)
                .sortedBy { sentences.indexOf(it) }
            append("- ").append(best.joinToString(" ").trim()).append(" [").append(i + 1).append("]")
            if (h.title.isNotBlank()) append(" (").append(h.title).append(")")
            append("\n")
        }
    }.trimEnd()
}

private fun message(conversationId: String, role: String, content: String, status: String, createdAt: Long, sources: JsonElement = JsonNull) =
    JsonObject(mapOf(
        "conversation_id" to JsonPrimitive(conversationId), "role" to JsonPrimitive(role),
        "content" to JsonPrimitive(content), "sources" to sources, "status" to JsonPrimitive(status),
        "error_code" to JsonNull, "created_at" to JsonPrimitive(createdAt),
    ))

fun Route.assistantRoutes(server: Server) = with(server) {
    endpoint(HttpMethod.Get, "/v1/assistant/model") { call ->
        val me = caller(call)
        val m = store.one("SELECT * FROM models WHERE user_id = ?", me.userId)
        if (m == null) call.respondText("", ContentType.Application.Json) else call.reply(modelJson(m))
    }

    endpoint(HttpMethod.Put, "/v1/assistant/model") { call ->
        val me = caller(call)
        val b = call.bodyObject()
        val url = b.need("url").trim()
        if (!url.startsWith("http://") && !url.startsWith("https://")) throw ApiError(HttpStatusCode.BadRequest, "invalid", "Adresse du modèle invalide.")
        val window = (b["window"] as? JsonPrimitive)?.intOrNull ?: 8192
        val key = b.str("api_key")
        store.tx {
            val old = store.one("SELECT api_key FROM models WHERE user_id = ?", me.userId)
            store.exec(
                "INSERT OR REPLACE INTO models (user_id, url, name, kind, window, api_key, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
                me.userId, url, b.need("name").trim(), b.str("kind") ?: "openai", window, key ?: old?.sn("api_key"), now(),
            )
        }
        call.reply(modelJson(store.one("SELECT * FROM models WHERE user_id = ?", me.userId)!!))
    }

    endpoint(HttpMethod.Delete, "/v1/assistant/model") { call ->
        val me = caller(call)
        store.exec("DELETE FROM models WHERE user_id = ?", me.userId)
        call.ok()
    }

    endpoint(HttpMethod.Post, "/v1/assistant/model/test") { call ->
        val me = caller(call)
        val started = System.nanoTime()
        val m = store.one("SELECT name FROM models WHERE user_id = ?", me.userId)
        call.reply(buildJsonObject {
            if (m == null) { put("ok", false); put("code", "no_model"); return@buildJsonObject }
            // No model is called: the stand-in answers itself, and says so.
            put("ok", true)
            put("answer", "Réponse du serveur de remplacement (sans modèle de langue) pour « ${m.s("name")} ».")
            put("latency_ms", (System.nanoTime() - started) / 1_000_000)
        })
    }

    endpoint(HttpMethod.Post, "/v1/skill-resources/{id}/reindex") { call ->
        val me = caller(call)
        val id = call.param("id").lowercase()
        if (row(me.userId, "skill_resource", id) == null) notFound("Ressource inconnue du serveur.")
        indexResource(me.userId, id)
        call.ok()
        ring(me.userId)
    }

    endpoint(HttpMethod.Get, "/v1/skills/{sid}/resources/usage") { call ->
        val me = caller(call)
        val sid = call.param("sid").lowercase()
        call.reply(buildJsonObject {
            put("skill_id", sid)
            put("resource_count", liveRows(me.userId, "skill_resource", "skill_id", sid).size)
            put("resource_limit", settings.resourceLimit)
        })
    }

    endpoint(HttpMethod.Post, "/v1/skills/{sid}/conversations/{cid}/ask") { call ->
        val me = caller(call)
        val sid = call.param("sid").lowercase()
        val cid = call.param("cid").lowercase()
        val question = call.bodyObject().str("question")?.trim().orEmpty()
        if (question.isEmpty() || question.length > 2000) throw ApiError(HttpStatusCode.BadRequest, "invalid", "Question de 1 à 2 000 caractères.")
        val conversation = row(me.userId, "assistant_conversation", cid)?.takeIf { it.ln("deleted_at") == null }
        if (conversation == null || conversation.fieldsObject().str("skill_id") != sid) notFound("Conversation inconnue du serveur.")
        if (store.one("SELECT user_id FROM models WHERE user_id = ?", me.userId) == null) throw ApiError(HttpStatusCode.Conflict, "no_model", "Aucun modèle réglé.")
        if (liveRows(me.userId, "assistant_message", "conversation_id", cid).size + 2 > MESSAGES_PER_CONVERSATION) {
            throw ApiError(HttpStatusCode.Conflict, "quota_exceeded", "Conversation pleine.")
        }
        val hits = search(me.userId, sid, question) ?: throw ApiError(HttpStatusCode.Conflict, "no_ready_resource", "Aucune ressource prête.")
        if (!busy.add(cid)) throw ApiError(HttpStatusCode.Conflict, "busy", "Une réponse est déjà en cours.")
        try {
            val t = now()
            val userMessage = uuid()
            val answerMessage = uuid()
            serverWrite(me.userId, "assistant_message", userMessage) { message(cid, "user", question, "complete", t) }
            serverWrite(me.userId, "assistant_message", answerMessage) { message(cid, "assistant", "", "streaming", t + 1) }
            serverWrite(me.userId, "assistant_conversation", cid) { old -> JsonObject(old + ("last_message_at" to JsonPrimitive(t))) }
            val sources = buildJsonArray {
                hits.forEach { h ->
                    add(buildJsonObject { put("resource_id", h.resourceId); put("title", h.title); put("excerpt", h.text.take(300)) })
                }
            }
            val answer = answerOf(question, hits)
            var written = ""
            try {
                call.respondBytesWriter(ContentType.Text.EventStream) {
                    suspend fun event(name: String, data: String) {
                        writeStringUtf8("event: $name\n" + data.lines().joinToString("") { "data: $it\n" } + "\n")
                        flush()
                    }
                    event("message", buildJsonObject { put("user_message_id", userMessage); put("assistant_message_id", answerMessage) }.toString())
                    event("sources", sources.toString())
                    for (piece in Regex("\\S+\\s*").findAll(answer).map { it.value }.chunked(4).map { it.joinToString("") }) {
                        event("delta", buildJsonObject { put("text", piece) }.toString())
                        written += piece
                    }
                    event("done", "{}")
                }
            } finally {
                val complete = written == answer
                serverWrite(me.userId, "assistant_message", answerMessage) {
                    message(cid, "assistant", written, if (complete) "complete" else "interrupted", t + 1, if (complete) sources else JsonNull)
                }
                ring(me.userId)
            }
        } finally {
            busy.remove(cid)
        }
    }
}

private fun modelJson(m: Row): JsonObject = buildJsonObject {
    put("url", m.s("url")); put("name", m.s("name")); put("kind", m.s("kind")); put("window", m.l("window"))
    put("has_key", !m.sn("api_key").isNullOrEmpty()); put("updated_at_ms", m.l("updated_at"))
}
