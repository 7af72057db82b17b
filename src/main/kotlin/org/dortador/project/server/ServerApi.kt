package org.dortador.project.server

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.pluginOrNull
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import java.util.concurrent.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Build a [ServerPublication] from JSON text, ignoring unknown keys. */
fun parseServerPublication(text: String): ServerPublication =
    Json { ignoreUnknownKeys = true }.decodeFromString(ServerPublication.serializer(), text)

/** Low-level client for the server API.
 *  One method per endpoint; authenticated calls take the current access token as a parameter. */
class ServerApi(
    private val http: HttpClient,
    baseUrl: String,
) {
    private val base = baseUrl.trim().trimEnd('/')
    /**
     * Fields the server adds but the models lack are skipped instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Auth (no token yet for login / signup / refresh).
    suspend fun login(
        email: String,
        password: String,
        deviceId: String,
        deviceName: String,
        platform: String,
    ): ServerTokens =
        call(HttpMethod.Post, "/v1/auth/login", ServerTokens.serializer(), access = null) {
            jsonBody(buildJsonObject {
                put("email", email)
                put("password", password)
                put("device_id", deviceId)
                put("device_name", deviceName)
                put("platform", platform)
            })
        }

    suspend fun signup(
        email: String,
        password: String,
        deviceId: String,
        deviceName: String,
        platform: String,
    ): ServerTokens =
        call(HttpMethod.Post, "/v1/auth/signup", ServerTokens.serializer(), access = null) {
            jsonBody(buildJsonObject {
                put("email", email)
                put("password", password)
                put("device_id", deviceId)
                put("device_name", deviceName)
                put("platform", platform)
            })
        }

    suspend fun refresh(refreshToken: String): ServerTokens =
        call(HttpMethod.Post, "/v1/auth/refresh", ServerTokens.serializer(), access = null) {
            // No Authorization header is sent here; the refresh token travels in the body.
            jsonBody(buildJsonObject { put("refresh_token", refreshToken) })
        }

    suspend fun logout(access: String) {
        call(HttpMethod.Post, "/v1/auth/logout", access = access)
    }

    // Profile.
    suspend fun me(access: String): ServerMe =
        call(HttpMethod.Get, "/v1/me", ServerMe.serializer(), access)

    // Administration — accounts + gauges.
    suspend fun stats(access: String): ServerStats =
        call(HttpMethod.Get, "/v1/admin/stats", ServerStats.serializer(), access)

    suspend fun accounts(access: String): List<ServerAccount> =
        call(
            HttpMethod.Get,
            "/v1/admin/users",
            ListSerializer(ServerAccount.serializer()),
            access,
        )

    suspend fun createAccount(access: String, email: String, password: String) {
        call(HttpMethod.Post, "/v1/admin/users", null, access) {
            jsonBody(buildJsonObject {
                put("email", email)
                put("password", password)
            })
        }
    }

    suspend fun revokeAccount(access: String, id: String) {
        // The id goes into the path unencoded, so it must not contain "/", "?" or "#".
        call(HttpMethod.Post, "/v1/admin/users/$id/revoke", null, access)
    }

    suspend fun setQuota(access: String, id: String, bytes: Long) {
        call(HttpMethod.Put, "/v1/admin/users/$id/quota", null, access) {
            jsonBody(buildJsonObject { put("storage_limit_bytes", bytes) })
        }
    }

    suspend fun deleteAccount(access: String, id: String) {
        call(HttpMethod.Delete, "/v1/admin/users/$id", null, access)
    }

    /** The publication catalogue. */
    suspend fun publications(access: String): List<ServerPublication> =
        call(
            HttpMethod.Get,
            "/v1/publications",
            ListSerializer(ServerPublication.serializer()),
            access,
        )

    /** One publication by id. */
    suspend fun publication(access: String, id: String): ServerPublication =
        call(HttpMethod.Get, "/v1/publications/$id", ServerPublication.serializer(), access)

    suspend fun publish(
        access: String,
        kind: String,
        sourceId: String,
        slug: String,
        lang: String,
        translationOf: String?,
        article: ArticleMeta? = null,
    ) {
        call(HttpMethod.Post, "/v1/publications", null, access) {
            jsonBody(buildJsonObject {
                put("source_kind", kind)
                put("source_id", sourceId)
                put("slug", slug)
                put("lang", lang)
                // translation_of is omitted when null rather than sent as JSON null.
                if (translationOf != null) put("translation_of", translationOf)
                if (article != null) put("article", buildJsonObject {
                    put("subtitle", article.subtitle)
                    put("summary", article.summary)
                    put("cover", article.cover)
                    article.series?.let { s ->
                        put("series", buildJsonObject {
                            put("key", s.key); put("title", s.title); put("episode", s.episode)
                        })
                    }
                })
            })
        }
    }

    /**
     * Écrit une page du site dans le CMS. `id`, `role` et `translation_of` ne sont envoyés que
     * s'ils sont renseignés.
     */
    suspend fun savePage(
        access: String,
        id: String?,
        slug: String,
        lang: String,
        title: String,
        body: String,
        role: String?,
        translationOf: String?,
        published: Boolean,
        stats: List<Pair<String, String>> = emptyList(),
        home: HomeExtras? = null,
        about: AboutExtras? = null,
        presentation: Presentation? = null,
    ): ServerPublished =
        call(HttpMethod.Post, "/v1/pages", ServerPublished.serializer(), access) {
            jsonBody(buildJsonObject {
                // A null id leaves "id" out of the body.
                if (id != null) put("id", id)
                put("slug", slug)
                put("lang", lang)
                put("title", title)
                put("body", body)
                if (role != null) put("role", role)
                if (translationOf != null) put("translation_of", translationOf)
                put("published", published)
                // An empty list omits "stats" entirely. Each pair is (value, label).
                if (stats.isNotEmpty()) put("stats", JsonArray(stats.map { (v, l) ->
                    buildJsonObject { put("value", v); put("label", l) } }))
                // This Json keeps the library default of not encoding defaults, so properties left
                // at their declared default are not written.
                if (home != null) put("home", json.encodeToJsonElement(HomeExtras.serializer(), home))
                if (about != null) put("about", json.encodeToJsonElement(AboutExtras.serializer(), about))
                // Presentation fields are written flat at the top level of the body, not inside a
                // nested object.
                if (presentation != null) {
                    put("cover", presentation.cover)
                    put("cover_alt", presentation.coverAlt)
                    put("seo_title", presentation.seoTitle)
                    put("seo_description", presentation.seoDescription)
                }
            })
        }

    /** Pousse un brouillon complet au CMS ; les notes portent leurs méta dans `article`. */
    suspend fun saveDraft(access: String, draft: Draft): ServerPublished =
        call(HttpMethod.Post, "/v1/drafts", ServerPublished.serializer(), access) {
            jsonBody(buildJsonObject {
                draft.id?.let { put("id", it) }
                put("source_kind", draft.kind)
                put("slug", draft.slug)
                put("lang", draft.lang)
                put("title", draft.title)
                put("body", draft.body)
                put("published", draft.published)
                draft.translationOf?.let { put("translation_of", it) }
                // Only the exact kind "note" nests its presentation fields and series inside
                // "article" and sends tags. Every other kind sends dates, links, images and
                // presentation at the top level.
                if (draft.kind == "note") {
                    put("tags", JsonArray(draft.tags.map { JsonPrimitive(it) }))
                    put("article", buildJsonObject {
                        put("subtitle", draft.subtitle); put("summary", draft.summary)
                        put("cover", draft.presentation.cover); put("cover_alt", draft.presentation.coverAlt)
                        put("seo_title", draft.presentation.seoTitle)
                        put("seo_description", draft.presentation.seoDescription)
                        draft.series?.let { s ->
                            put("series", buildJsonObject {
                                put("key", s.key); put("title", s.title); put("episode", s.episode) })
                        }
                    })
                } else {
                    put("subtitle", draft.subtitle); put("date_start", draft.dateStart)
                    put("date_end", draft.dateEnd)
                    // Links destructure as (label, url) but images below as (url, caption), so the
                    // pair order differs between the two lists.
                    put("links", JsonArray(draft.links.map { (label, url) ->
                        buildJsonObject { put("label", label); put("url", url) } }))
                    put("images", JsonArray(draft.images.map { (url, caption) ->
                        buildJsonObject { put("url", url); put("caption", caption) } }))
                    put("cover", draft.presentation.cover)
                    put("cover_alt", draft.presentation.coverAlt)
                    put("seo_title", draft.presentation.seoTitle)
                    put("seo_description", draft.presentation.seoDescription)
                }
            })
        }

    /** Bascule la mise en avant d'une publication, avec un rang facultatif. */
    suspend fun feature(access: String, id: String, featured: Boolean, rank: Int? = null): ServerPublished =
        call(HttpMethod.Post, "/v1/publications/$id/feature", ServerPublished.serializer(), access) {
            jsonBody(buildJsonObject {
                // A null rank leaves "rank" out; featured is always sent.
                put("featured", featured); rank?.let { put("rank", it) }
            })
        }

    /** Met une publication en ligne. */
    suspend fun setOnline(access: String, id: String): ServerPublished =
        call(HttpMethod.Post, "/v1/publications/$id/publish", ServerPublished.serializer(), access)

    suspend fun deleteDraft(access: String, id: String) {
        call(HttpMethod.Delete, "/v1/drafts/$id", access = access)
    }

    /**
     * Pousse une image du site (par bytes). Retourne l'`id` de l'image ; `fileName` part dans
     * l'en-tête `X-File-Name`.
     */
    suspend fun uploadSiteImage(access: String, bytes: ByteArray, contentType: String, fileName: String): String {
        val r = call(HttpMethod.Post, "/v1/site/images", ServerImageId.serializer(), access) {
            contentType(ContentType.parse(contentType))
            header("X-File-Name", fileName)
            setBody(bytes)
        }
        // Only the id from the decoded response is returned.
        return r.id
    }

    /** Télécharge les octets d'une image du site par son `id`. Jeton Bearer dans l'en-tête. */
    suspend fun siteImage(access: String, id: String): ByteArray {
        // This bypasses send so the body stays as bytes. A non-2xx status gives "http_<status>"
        // without reading the body, and transport errors propagate unwrapped.
        val r = HttpStatement(HttpRequestBuilder().apply {
            url("$base/v1/site/images/$id")
            method = HttpMethod.Get
            header(HttpHeaders.Authorization, "Bearer $access")
        }, http).execute()
        if (!r.status.isSuccess()) throw ServerException(r.status.value, "http_${r.status.value}", "Image indisponible.")
        return r.bodyAsBytes()
    }

    /** Supprime une image du site. */
    suspend fun deleteSiteImage(access: String, id: String) {
        call(HttpMethod.Delete, "/v1/site/images/$id", access = access)
    }

    /** Fichiers du site stockés côté serveur. */
    suspend fun siteFiles(access: String): List<ServerSiteFile> =
        call(HttpMethod.Get, "/v1/site/files", ListSerializer(ServerSiteFile.serializer()), access)

    /** Caisse à exemples : pose les exemples côté serveur. */
    suspend fun fillExamples(access: String): ServerExamples =
        call(HttpMethod.Post, "/v1/site/examples", ServerExamples.serializer(), access)

    /** Caisse à exemples : retire les exemples. */
    suspend fun removeExamples(access: String): ServerExamples =
        call(HttpMethod.Delete, "/v1/site/examples", ServerExamples.serializer(), access)

    /** État du site côté serveur. */
    suspend fun site(access: String): ServerSite =
        call(HttpMethod.Get, "/v1/site", ServerSite.serializer(), access)

    /** Enregistre les liens de téléchargement du site (plateforme → URL). */
    suspend fun saveSite(access: String, downloads: Map<String, String>): ServerSite =
        call(HttpMethod.Put, "/v1/site", ServerSite.serializer(), access) {
            // Each map entry becomes one key of "downloads"; an empty map sends {"downloads":{}}.
            jsonBody(buildJsonObject { put("downloads", buildJsonObject {
                for ((k, v) in downloads) put(k, v) }) })
        }

    /** Assigne une photo (par bytes) à un slot du site. */
    suspend fun uploadSitePhoto(access: String, slot: Int, bytes: ByteArray, contentType: String) {
        // The unit overload discards the response body; only a non-2xx status raises.
        call(HttpMethod.Put, "/v1/site/photos/$slot", access = access) {
            contentType(ContentType.parse(contentType))
            setBody(bytes)
        }
    }

    // Modèle de l'assistant (réglage côté serveur) : URL, nom, type, fenêtre et clé facultative.
    /** Le modèle enregistré, ou null si la réponse est vide. */
    suspend fun assistantModel(access: String): ServerAssistantModel? {
        // send is used directly so that a blank 2xx body, including whitespace only, means no
        // model rather than a decode error.
        val text = send(HttpMethod.Get, "/v1/assistant/model", access)
        if (text.isBlank()) return null
        return try {
            json.decodeFromString(ServerAssistantModel.serializer(), text)
        } catch (_: Exception) {
            // The status is fixed at 200 although the actual success status may be any 2xx.
            throw ServerException(200, "bad_response", "Réponse du serveur illisible.")
        }
    }

    /** Enregistre le modèle. `apiKey` n'est envoyée que si elle n'est pas null. */
    suspend fun saveAssistantModel(
        access: String, url: String, name: String, kind: String, window: Int, apiKey: String?,
    ): ServerAssistantModel = call(HttpMethod.Put, "/v1/assistant/model", ServerAssistantModel.serializer(), access) {
        jsonBody(
            buildJsonObject {
                put("url", url)
                put("name", name)
                put("kind", kind)
                put("window", window)
                // A null apiKey leaves "api_key" out of the body rather than sending JSON null.
                apiKey?.let { put("api_key", it) }
            },
        )
    }

    /** Supprime le modèle. */
    suspend fun deleteAssistantModel(access: String) {
        call(HttpMethod.Delete, "/v1/assistant/model", access = access)
    }

    /** Teste le modèle enregistré côté serveur. */
    suspend fun testAssistantModel(access: String): ServerModelTest = call(HttpMethod.Post, "/v1/assistant/model/test", ServerModelTest.serializer(), access)

    // Fichiers — URL signées pour le transfert direct avec le stockage : le binaire ne transite
    // pas par l'API.
    /** Obtient une URL d'upload signée pour un fichier. */
    suspend fun fileUploadUrl(access: String, id: String): ServerSignedUrl =
        call(HttpMethod.Post, "/v1/files/$id/upload-url", ServerSignedUrl.serializer(), access)

    /** Confirme l'upload d'un fichier. */
    suspend fun fileComplete(access: String, id: String) {
        call(HttpMethod.Post, "/v1/files/$id/complete", access = access)
    }

    /** Pose une question à l'assistant serveur et relaie le flux SSE : appelle [onEvent] (event,
     *  data) pour chaque événement jusqu'à la fin du flux. Une réponse non 2xx devient une
     *  `ServerException` avec le code/texte du serveur. */
    suspend fun ask(
        access: String, skillId: String, conversationId: String, question: String,
        onEvent: suspend (event: String, data: String) -> Unit,
    ) {
        // This flag is set only after the status check passes. A later failure is therefore
        // "stream_cut", while an earlier one is "unreachable". An ordinary exception thrown by
        // onEvent is also reported as "stream_cut".
        var streaming = false
        try {
            HttpStatement(HttpRequestBuilder().apply {
                url("$base/v1/skills/$skillId/conversations/$conversationId/ask")
                method = HttpMethod.Post
                header(HttpHeaders.Authorization, "Bearer $access")
                header(HttpHeaders.Accept, "text/event-stream")
                jsonBody(buildJsonObject { put("question", question) })
                // Réponse longue : délais élargis quand le plugin de timeout est installé.
                if (http.pluginOrNull(HttpTimeout) != null) {
                    // These timeouts allow 180 000 ms (3 minutes) for the whole exchange and 60
                    // 000 ms of silence between socket reads.
                    timeout {
                        requestTimeoutMillis = 180_000
                        socketTimeoutMillis = 60_000
                    }
                }
            }, http).execute { r ->
                if (!r.status.isSuccess()) {
                    // Réponse non 2xx : le corps peut nommer le code et le message d'erreur.
                    val text = r.bodyAsText()
                    val err = runCatching {
                        json.parseToJsonElement(text).jsonObject["error"]?.jsonObject
                    }.getOrNull()
                    throw ServerException(
                        r.status.value,
                        err?.get("code")?.jsonPrimitive?.content ?: "http_${r.status.value}",
                        err?.get("message")?.jsonPrimitive?.content
                            ?: "Le serveur a répondu ${r.status.value}.",
                    )
                }
                streaming = true
                val reader = r.bodyAsChannel()
                val parser = SseLineParser()
                while (true) {
                    val line = reader.readUTF8Line()
                    if (line == null) {
                        // Fin de flux : vider le dernier événement d'un émetteur non-conforme.
                        parser.line("")?.let { (event, data) -> onEvent(event, data) }
                        break
                    }
                    parser.line(line)?.let { (event, data) -> onEvent(event, data) }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation and the ServerException built for a non-2xx status are rethrown
            // unchanged, so the generic handler below does not rewrap them.
            throw e
        } catch (e: ServerException) {
            throw e
        } catch (e: Exception) {
            // Coupure en plein flux, distincte d'un serveur injoignable.
            if (streaming) throw ServerException(0, "stream_cut", "La connexion s'est coupée pendant la réponse.", e)
            // A null message falls back to the class name, and orEmpty covers a class with no
            // simple name. The detail is cut to 120 characters.
            val detail = (e.message ?: e::class.simpleName).orEmpty().take(120)
            throw ServerException(0, "unreachable", "Serveur injoignable. Vérifie ta connexion. ($detail)", e)
        }
    }

    /** Ré-indexe une ressource. */
    suspend fun reindexResource(access: String, id: String) {
        call(HttpMethod.Post, "/v1/skill-resources/$id/reindex", access = access)
    }

    /** Jauge des ressources d'un skill. */
    suspend fun resourcesUsage(access: String, skillId: String): ServerResourcesUsage =
        call(HttpMethod.Get, "/v1/skills/$skillId/resources/usage", ServerResourcesUsage.serializer(), access)

    /** URL de téléchargement signée d'un fichier. */
    suspend fun fileDownloadUrl(access: String, id: String): ServerSignedUrl =
        call(HttpMethod.Get, "/v1/files/$id/download-url", ServerSignedUrl.serializer(), access)

    /** Dépose un binaire dans un slot signé (PUT direct). Le slot, pas l'API, porte l'autorisation. */
    suspend fun putSigned(url: String, bytes: ByteArray, contentType: String) {
        val r = HttpStatement(HttpRequestBuilder().apply {
            // No Authorization header is sent, because the signed URL carries the authorization.
            url(url); method = HttpMethod.Put
            contentType(ContentType.parse(contentType))
            setBody(bytes)
        }, http).execute()
        if (!r.status.isSuccess()) {
            throw ServerException(r.status.value, "upload_failed", "Le stockage a refusé le fichier (${r.status.value}).")
        }
    }

    /** Télécharge les octets d'une URL signée. */
    suspend fun getSigned(url: String): ByteArray {
        val r = HttpStatement(HttpRequestBuilder().apply { url(url); method = HttpMethod.Get }, http).execute()
        if (!r.status.isSuccess()) {
            throw ServerException(r.status.value, "download_failed", "Le stockage n'a pas rendu le fichier (${r.status.value}).")
        }
        return r.bodyAsBytes()
    }

    /** Libère un slot photo du site. */
    suspend fun deleteSitePhoto(access: String, slot: Int) {
        call(HttpMethod.Delete, "/v1/site/photos/$slot", access = access)
    }

    /** Dé-publie une publication. */
    suspend fun unpublish(access: String, id: String) {
        call(HttpMethod.Delete, "/v1/publications/$id", access = access)
    }

    /** Envoie un lot de mutations ; retourne l'objet JSON de la réponse. */
    suspend fun push(access: String, mutations: JsonArray): JsonObject {
        val text = send(HttpMethod.Post, "/v1/sync/push", access) {
            jsonBody(buildJsonObject { put("mutations", mutations) })
        }
        // Parse errors here, and a top-level value that is not an object, propagate as thrown.
        // They are not wrapped as "bad_response" the way call does.
        return json.parseToJsonElement(text).jsonObject
    }

    /** Tire les changements après un curseur ; retourne l'objet JSON de la réponse. */
    suspend fun pull(access: String, after: Long, limit: Int): JsonObject {
        // after and limit are numbers, so they need no URL encoding in the query string.
        val text = send(HttpMethod.Get, "/v1/sync/pull?after=$after&limit=$limit", access)
        return json.parseToJsonElement(text).jsonObject
    }

    // Log d'événements : publishEvents pousse des enveloppes JSON déjà sérialisées ;
    // fetchEvents tire les records du serveur ; coreSnapshot lit le snapshot du core.

    /** Pousse un lot d'enveloppes (JSON pré-sérialisé). Retourne les records de la réponse,
     *  re-sérialisés un par un. */
    suspend fun publishEvents(access: String, envelopes: List<String>): List<String> {
        // Chaque enveloppe est supposée être un JSON valide : concaténation pure.
        val body = envelopes.joinToString(",", prefix = "{\"events\":[", postfix = "]}")
        // The envelopes are joined as raw text, e.g. ["{\"a\":1}","{\"b\":2}"] gives
        // {"events":[{"a":1},{"b":2}]}, and an empty list gives {"events":[]}. One malformed
        // envelope makes the whole body invalid JSON.
        return parseRecords(send(HttpMethod.Post, "/v1/events", access) {
            contentType(ContentType.Application.Json)
            setBody(body)
        })
    }

    /** Tire les records après un curseur. */
    suspend fun fetchEvents(access: String, after: Long, limit: Int): List<String> =
        parseRecords(send(HttpMethod.Get, "/v1/events?after=$after&limit=$limit", access))

    /** Le snapshot courant du core, en texte brut. */
    suspend fun coreSnapshot(access: String): String =
        send(HttpMethod.Get, "/v1/core/snapshot", access)

    /**
     * Catching Throwable also turns the NullPointerException from a missing "records" key and the
     * error from a non-array value into "bad_response". Each record is returned as its compact
     * JSON text.
     */
    private fun parseRecords(text: String): List<String> = try {
        json.parseToJsonElement(text).jsonObject["records"]!!.jsonArray.map { it.toString() }
    } catch (_: Throwable) {
        throw ServerException(200, "bad_response", "Réponse du serveur illisible.")
    }

    // Helpers : corps JSON, appels et envoi.
    private fun HttpRequestBuilder.jsonBody(value: JsonObject) {
        // The body is set as a ready-made string with an explicit content type, so no
        // content-negotiation plugin is needed.
        contentType(ContentType.Application.Json)
        setBody(value.toString())
    }

    /**
     * The `ignored` parameter can only be null, so a call such as `call(method, path, null,
     * access)` resolves here rather than to the generic overload, whose serializer cannot be null.
     * The response body is still read by send and then discarded, and non-2xx statuses still
     * throw.
     */
    private suspend fun call(
        method: HttpMethod,
        path: String,
        @Suppress("UNUSED_PARAMETER") ignored: Nothing? = null,
        access: String? = null,
        configure: HttpRequestBuilder.() -> Unit = {},
    ) { send(method, path, access, configure) }

    private suspend fun <T> call(
        method: HttpMethod,
        path: String,
        serializer: KSerializer<T>,
        access: String? = null,
        configure: HttpRequestBuilder.() -> Unit = {},
    ): T {
        val text = send(method, path, access, configure)
        // send has already thrown for non-2xx, so a failure here is a decoding failure on a
        // successful response. It is reported with a fixed 200 as the status.
        return try {
            json.decodeFromString(serializer, text)
        } catch (_: Exception) {
            // Erreur d'app (contrat serveur), pas de réseau : ne pas prétendre que le serveur est injoignable.
            throw ServerException(200, "bad_response", "Réponse du serveur illisible.")
        }
    }

    /**
     * All JSON endpoints go through here. Transport failures become status 0 with code
     * "unreachable". Non-2xx responses become a ServerException that carries the server's own code
     * and message when it supplies them.
     */
    private suspend fun send(
        method: HttpMethod,
        path: String,
        access: String?,
        configure: HttpRequestBuilder.() -> Unit = {},
    ): String {
        val response =
            try {
                HttpStatement(HttpRequestBuilder().apply {
                    url(base + path); this.method = method
                    access?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    // configure runs last, so its headers or body add to, or override, the URL,
                    // method and Authorization set above. Because it runs inside the try, an
                    // exception thrown by configure (for example ContentType.parse on a malformed
                    // type) is also reported as "unreachable".
                    configure()
                }, http).execute()
            } catch (e: CancellationException) {
                // Rethrown as is, so that coroutine cancellation is not reported as an unreachable
                // server.
                throw e
            } catch (e: Exception) {
                // Inclure la cause réelle (message ou nom de l'exception, 120 caractères au plus).
                val detail = (e.message ?: e::class.simpleName).orEmpty().take(120)
                throw ServerException(0, "unreachable", "Serveur injoignable. Vérifie l'adresse et ta connexion. ($detail)", e)
            }
        // The body is read before the status check so that an error response can still be parsed
        // for its code and message.
        val text = response.bodyAsText()
        if (response.status.isSuccess()) return text
        // A body that is not JSON, or has no "error" object, yields null here. The code then falls
        // back to "http_<status>", e.g. a 404 gives "http_404".
        val err = runCatching { json.parseToJsonElement(text).jsonObject["error"]?.jsonObject }.getOrNull()
        throw ServerException(
            response.status.value,
            err?.get("code")?.jsonPrimitive?.content ?: "http_${response.status.value}",
            err?.get("message")?.jsonPrimitive?.content ?: "Le serveur a répondu ${response.status.value}.",
        )
    }
}
