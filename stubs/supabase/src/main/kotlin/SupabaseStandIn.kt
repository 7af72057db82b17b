/*
 * Supabase stand-in (not Supabase): a small loopback server that answers the calls the program's
 * Supabase route makes through supabase-kt, and no others, so the route can run without a
 * Supabase project.
 *
 *  - PostgREST at /rest/v1/<table>: GET and HEAD with `select`, the filters eq and gt,
 *    `order=col.asc|desc[.nullsfirst|nullslast]`, `limit`, `Prefer: count=exact`
 *    (Content-Range); POST inserts and upserts (`Prefer: resolution=merge-duplicates` or
 *    `ignore-duplicates`, `on_conflict`, `return=representation|minimal`).
 *  - Realtime at /realtime/v1/websocket (Phoenix channels, vsn 1.0.0 JSON objects or 2.0.0 JSON
 *    arrays): heartbeat, phx_join with postgres_changes, phx_leave, access_token; every write to a
 *    table sends `postgres_changes` (INSERT/UPDATE) to the channels that joined on it.
 *
 * The tables come from supabase_schema.sql (`create table`): a `bigserial` column is assigned on
 * insert, and on update too when a `create trigger ... before insert or update on <table>` names
 * the table (received_seq); tedd_event's global_offset is assigned on insert. Rows hold the
 * declared columns plus whatever columns a push carries. Filtering or ordering on a column the
 * table has never held answers PostgREST's error 42703 ("column t.c does not exist"); an unknown
 * table answers 42P01. Data lives in memory, and in the file named by --data (rewritten after each
 * write) when given. With a key set (--key or SUPABASE_ANON_KEY), requests must carry it (apikey).
 *
 * Run: mvn -q -f stubs/supabase/pom.xml compile exec:java -Dexec.args="--port 54321"
 */

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.close
import kotlinx.coroutines.channels.consumeEach
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/** A table: its declared columns, the ones the database assigns, and its rows by primary key. */
class Table(val name: String, val declared: List<String>, val serial: List<String>, var bumpOnUpdate: Boolean = false) {
    val rows = LinkedHashMap<String, JsonObject>()
    val seqs = serial.associateWith { AtomicLong(0) }
    fun knows(column: String) = column in declared || rows.values.any { it.containsKey(column) }
}

class RestError(val status: HttpStatusCode, val code: String, message: String) : Exception(message)

class Store(schema: String, private val dataFile: File?) {
    val tables = LinkedHashMap<String, Table>()
    /** The shared sequence a trigger uses (nextval('received_seq_seq')). */
    private val sharedSeq = AtomicLong(0)

    init {
        val create = Regex("""create\s+table\s+(?:if\s+not\s+exists\s+)?(?:public\.)?("?[A-Za-z_][A-Za-z0-9_]*"?)\s*\((.*?)\);""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        for (m in create.findAll(schema)) {
            val name = m.groupValues[1].trim('"')
            val cols = m.groupValues[2].split(',').map { it.trim() }.filter { it.isNotEmpty() }
            val names = cols.map { it.substringBefore(' ').trim('"') }
            val serial = cols.filter { Regex("""\sbigserial\b""", RegexOption.IGNORE_CASE).containsMatchIn(" $it") }
                .map { it.substringBefore(' ').trim('"') }
            tables[name] = Table(name, names, serial)
        }
        val trigger = Regex("""create\s+trigger\s+\S+\s+before\s+insert\s+or\s+update\s+on\s+(?:public\.)?("?[A-Za-z_][A-Za-z0-9_]*"?)""",
            RegexOption.IGNORE_CASE)
        for (m in trigger.findAll(schema)) tables[m.groupValues[1].trim('"')]?.bumpOnUpdate = true
        dataFile?.takeIf { it.exists() }?.let { load(it) }
    }

    fun table(name: String): Table = tables[name]
        ?: throw RestError(HttpStatusCode.NotFound, "42P01", "relation \"public.$name\" does not exist")

    private fun nextSerial(t: Table, column: String): Long =
        if (t.bumpOnUpdate) sharedSeq.incrementAndGet() else t.seqs.getValue(column).incrementAndGet()

    /** Inserts or merges [rows]; returns the rows written, each with whether it was an insert. */
    @Synchronized
    fun write(t: Table, rows: List<JsonObject>, conflict: String, resolution: String?): List<Pair<JsonObject, Boolean>> {
        val written = mutableListOf<Pair<JsonObject, Boolean>>()
        for (row in rows) {
            val key = row[conflict]?.let { keyOf(it) }
                ?: throw RestError(HttpStatusCode.BadRequest, "23502", "null value in column \"$conflict\" of relation \"${t.name}\" violates not-null constraint")
            val old = if (conflict == "id") t.rows[key] else t.rows.values.firstOrNull { it[conflict]?.let(::keyOf) == key }
            if (old != null && resolution == null) {
                throw RestError(HttpStatusCode.Conflict, "23505", "duplicate key value violates unique constraint \"${t.name}_pkey\"")
            }
            if (old != null && resolution == "ignore") continue
            val merged = LinkedHashMap<String, JsonElement>()
            if (old != null) merged.putAll(old)
            // Serial columns sent in a push are dropped and assigned here, unlike Postgres, which
            // stores an explicit value given for a bigserial column and uses the default only when
            // the column is left out.
            for ((k, v) in row) if (k !in t.serial) merged[k] = v
            for (c in t.serial) if (old == null || t.bumpOnUpdate) merged[c] = JsonPrimitive(nextSerial(t, c))
            val obj = JsonObject(merged)
            val id = obj["id"]?.let(::keyOf) ?: key
            t.rows.remove(id)
            t.rows[id] = obj
            written += obj to (old == null)
        }
        if (written.isNotEmpty()) save()
        return written
    }

    @Synchronized
    fun snapshot(t: Table): List<JsonObject> = t.rows.values.toList()

    private fun save() {
        val f = dataFile ?: return
        val all = buildJsonObject {
            for (t in tables.values) put(t.name, buildJsonObject {
                put("rows", JsonArray(t.rows.values.toList()))
                put("seqs", buildJsonObject { for ((c, s) in t.seqs) put(c, s.get()) })
            })
            put("__shared_seq", sharedSeq.get())
        }
        f.writeText(all.toString())
    }

    private fun load(f: File) {
        val all = Json.parseToJsonElement(f.readText()).jsonObject
        sharedSeq.set(all["__shared_seq"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L)
        for ((name, v) in all) {
            val t = tables[name] ?: continue
            for (r in v.jsonObject["rows"]?.jsonArray.orEmpty()) {
                val o = r.jsonObject
                t.rows[o["id"]?.let(::keyOf) ?: continue] = o
            }
            for ((c, s) in v.jsonObject["seqs"]?.jsonObject.orEmpty()) t.seqs[c]?.set(s.jsonPrimitive.contentOrNull?.toLongOrNull() ?: 0L)
        }
    }
}

fun keyOf(e: JsonElement): String? = (e as? JsonPrimitive)?.takeIf { e !is JsonNull }?.contentOrNull

/** Postgres-like comparison: numbers as numbers, anything else as text; null sorts apart. */
fun compare(a: JsonElement?, b: String): Int? {
    val av = keyOf(a ?: JsonNull) ?: return null
    val an = av.toBigDecimalOrNull()
    val bn = b.toBigDecimalOrNull()
    return if (an != null && bn != null) an.compareTo(bn) else av.compareTo(b)
}

/** One PostgREST read: filters, order, limit and the projection, as the query string gives them. */
fun query(t: Table, store: Store, params: Map<String, List<String>>): Pair<List<JsonObject>, Int> {
    var rows = store.snapshot(t)
    val reserved = setOf("select", "order", "limit", "on_conflict", "columns")
    for ((column, values) in params) {
        if (column in reserved) continue
        if (!t.knows(column)) throw RestError(HttpStatusCode.BadRequest, "42703", "column ${t.name}.$column does not exist")
        for (v in values) {
            val op = v.substringBefore('.')
            val arg = v.substringAfter('.')
            // Only the operators eq and gt are understood, and any other operator answers
            // PGRST100, whereas PostgREST also accepts operators such as lt, gte, neq, in, like
            // and is.
            rows = rows.filter { r ->
                val c = compare(r[column], arg)
                when (op) {
                    "eq" -> c == 0
                    "gt" -> c != null && c > 0
                    else -> throw RestError(HttpStatusCode.BadRequest, "PGRST100", "failed to parse filter ($v)")
                }
            }
        }
    }
    params["order"]?.firstOrNull()?.split(',')?.reversed()?.forEach { term ->
        val parts = term.split('.')
        val column = parts[0]
        if (!t.knows(column)) throw RestError(HttpStatusCode.BadRequest, "42703", "column ${t.name}.$column does not exist")
        val desc = "desc" in parts
        val nullsFirst = if ("nullsfirst" in parts) true else if ("nullslast" in parts) false else desc
        rows = rows.sortedWith { x, y ->
            val xv = keyOf(x[column] ?: JsonNull)
            val yv = keyOf(y[column] ?: JsonNull)
            when {
                xv == null && yv == null -> 0
                xv == null -> if (nullsFirst) -1 else 1
                yv == null -> if (nullsFirst) 1 else -1
                else -> (compare(x[column], yv) ?: 0).let { if (desc) -it else it }
            }
        }
    }
    val total = rows.size
    // Only limit is honoured: an offset parameter is read as a column filter and a Range header is
    // ignored, while PostgREST pages with offset or Range.
    params["limit"]?.firstOrNull()?.toIntOrNull()?.let { rows = rows.take(it) }
    return project(rows, params["select"]?.firstOrNull()) to total
}

fun project(rows: List<JsonObject>, select: String?): List<JsonObject> {
    if (select == null || select.trim() == "*") return rows
    val cols = select.split(',').map { it.trim() }
    // The select list is split on commas only, so there is no embedding, renaming or casting, and
    // a column no row holds comes back as null instead of the error PostgREST gives for an unknown
    // column.
    return rows.map { r -> JsonObject(cols.associateWith { r[it] ?: JsonNull }) }
}

fun preferOf(call: ApplicationCall): Map<String, String> =
    call.request.headers.getAll("Prefer").orEmpty().flatMap { it.split(',') }
        .map { it.trim() }.filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }

fun contentRange(shown: Int, total: Int?): String {
    val range = if (shown == 0) "*" else "0-${shown - 1}"
    return "$range/${total ?: "*"}"
}

/** A channel joined on one websocket, with the postgres_changes ids the server gave it. */
class Subscription(val socket: RealtimeSocket, val topic: String, val joinRef: String?, val changes: List<Pair<Long, JsonObject>>)

class RealtimeSocket(val session: DefaultWebSocketServerSession, val v2: Boolean) {
    suspend fun send(joinRef: String?, ref: String?, topic: String, event: String, payload: JsonObject) {
        val text = if (v2) {
            buildJsonArray {
                add(joinRef?.let { JsonPrimitive(it) } ?: JsonNull); add(ref?.let { JsonPrimitive(it) } ?: JsonNull)
                add(JsonPrimitive(topic)); add(JsonPrimitive(event)); add(payload)
            }.toString()
        } else {
            buildJsonObject {
                put("topic", topic); put("event", event); put("payload", payload); put("ref", ref)
                if (joinRef != null) put("join_ref", joinRef)
            }.toString()
        }
        session.outgoing.send(Frame.Text(text))
    }
}

class Realtime {
    private val subscriptions = CopyOnWriteArrayList<Subscription>()
    private val ids = AtomicLong(0)

    suspend fun handle(socket: RealtimeSocket, text: String) {
        val msg = Json.parseToJsonElement(text)
        val (joinRef, ref, topic, event, payload) = if (msg is JsonArray) {
            listOf(keyOf(msg[0]), keyOf(msg[1]), keyOf(msg[2]), keyOf(msg[3]), msg[4])
        } else {
            val o = msg.jsonObject
            listOf(o["join_ref"]?.let(::keyOf), o["ref"]?.let(::keyOf), o["topic"]?.let(::keyOf), o["event"]?.let(::keyOf), o["payload"])
        }
        topic as String; event as String
        val body = (payload as? JsonObject) ?: JsonObject(emptyMap())
        when (event) {
            "heartbeat" -> socket.send(null, ref as String?, topic, "phx_reply", ok(JsonObject(emptyMap())))
            "phx_join" -> {
                val wanted = body["config"]?.jsonObject?.get("postgres_changes")?.jsonArray.orEmpty().map { it.jsonObject }
                val given = wanted.map { ids.incrementAndGet() to it }
                subscriptions.removeIf { it.socket === socket && it.topic == topic }
                subscriptions += Subscription(socket, topic, joinRef as String?, given)
                val response = buildJsonObject {
                    put("postgres_changes", JsonArray(given.map { (id, c) ->
                        buildJsonObject {
                            put("id", id)
                            put("event", c["event"] ?: JsonPrimitive("*"))
                            put("schema", c["schema"] ?: JsonPrimitive("public"))
                            put("table", c["table"] ?: JsonPrimitive("*"))
                            c["filter"]?.let { put("filter", it) }
                        }
                    }))
                }
                socket.send(joinRef, ref as String?, topic, "phx_reply", ok(response))
                if (given.isNotEmpty()) {
                    socket.send(joinRef, null, topic, "system", buildJsonObject {
                        put("channel", topic.removePrefix("realtime:")); put("extension", "postgres_changes")
                        put("message", "Subscribed to PostgreSQL"); put("status", "ok")
                    })
                }
            }
            "phx_leave" -> {
                subscriptions.removeIf { it.socket === socket && it.topic == topic }
                socket.send(joinRef as String?, ref as String?, topic, "phx_reply", ok(JsonObject(emptyMap())))
                socket.send(joinRef, null, topic, "phx_close", JsonObject(emptyMap()))
            }
            // A new token changes nothing here: the stand-in checks the key on connect only.
            "access_token" -> Unit
        }
    }

    private fun ok(response: JsonObject) = buildJsonObject { put("status", "ok"); put("response", response) }

    fun drop(socket: RealtimeSocket) { subscriptions.removeIf { it.socket === socket } }

    /** Sends one postgres_changes message per written row to every channel joined on [table]. */
    suspend fun changed(table: String, written: List<Pair<JsonObject, Boolean>>, before: Map<String, JsonObject>) {
        for (sub in subscriptions) {
            for ((row, inserted) in written) {
                val type = if (inserted) "INSERT" else "UPDATE"
                // A filter in the join config is echoed in the reply but never applied here, so
                // every write to the table reaches the channel, unlike Supabase Realtime, which
                // sends only rows that match the filter.
                val matching = sub.changes.filter { (_, c) ->
                    keyOf(c["schema"] ?: JsonNull) == "public" && keyOf(c["table"] ?: JsonNull).let { it == table || it == "*" } &&
                        keyOf(c["event"] ?: JsonNull).let { it == null || it == "*" || it == type }
                }.map { it.first }
                if (matching.isEmpty()) continue
                val data = buildJsonObject {
                    put("schema", "public"); put("table", table); put("type", type)
                    put("commit_timestamp", Instant.now().toString())
                    // Every column is reported with type text whatever its value holds, whereas
                    // Supabase Realtime reports each column's declared Postgres type.
                    put("columns", JsonArray(row.keys.map { buildJsonObject { put("name", it); put("type", "text") } }))
                    put("record", row)
                    // old_record carries the whole row as it stood before the write when the store
                    // held it. Supabase Realtime sends only the primary key here unless the
                    // table's replica identity is full.
                    if (!inserted) put("old_record", buildJsonObject { put("id", row["id"] ?: JsonNull) }.let { before[keyOf(row["id"] ?: JsonNull)] ?: it })
                    put("errors", JsonNull)
                }
                runCatching {
                    sub.socket.send(sub.joinRef, null, sub.topic, "postgres_changes", buildJsonObject {
                        put("ids", JsonArray(matching.map { JsonPrimitive(it) })); put("data", data)
                    })
                }
            }
        }
    }
}

fun main(args: Array<String>) {
    fun arg(name: String): String? = args.toList().let { a -> a.indexOf(name).takeIf { it >= 0 }?.let { a.getOrNull(it + 1) } }
    val port = (arg("--port") ?: System.getenv("SUPABASE_STANDIN_PORT") ?: "54321").toInt()
    val key = arg("--key") ?: System.getenv("SUPABASE_ANON_KEY")?.takeIf { it.isNotBlank() }
    val here = File(System.getProperty("user.dir"))
    val schemaFile = arg("--schema")?.let(::File)
        ?: listOf(File(here, "supabase_schema.sql"), File(here, "stubs/supabase/supabase_schema.sql")).first { it.exists() }
    val store = Store(schemaFile.readText(), arg("--data")?.let(::File))
    val realtime = Realtime()

    suspend fun ApplicationCall.fail(e: RestError) {
        respondText(buildJsonObject {
            put("code", e.code); put("details", JsonNull); put("hint", JsonNull); put("message", e.message)
        }.toString(), ContentType.Application.Json, e.status)
    }

    fun authorized(call: ApplicationCall): Boolean {
        if (key == null) return true
        val given = call.request.headers["apikey"] ?: call.request.queryParameters["apikey"]
            ?: call.request.headers["Authorization"]?.removePrefix("Bearer ")
        return given == key
    }

    embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            route("/rest/v1/{table}") {
                handle {
                    if (!authorized(call)) {
                        call.fail(RestError(HttpStatusCode.Unauthorized, "PGRST301", "Invalid API key")); return@handle
                    }
                    try {
                        val t = store.table(call.parameters["table"]!!)
                        val params = call.request.queryParameters.entries().associate { it.key to it.value }
                        val prefer = preferOf(call)
                        when (call.request.httpMethod) {
                            HttpMethod.Get, HttpMethod.Head -> {
                                val (rows, total) = query(t, store, params)
                                call.response.header("Content-Range", contentRange(rows.size, total.takeIf { prefer["count"] == "exact" }))
                                if (call.request.httpMethod == HttpMethod.Head) call.respond(HttpStatusCode.OK)
                                else call.respondText(JsonArray(rows).toString(), ContentType.Application.Json)
                            }
                            HttpMethod.Post -> {
                                val body = Json.parseToJsonElement(call.receiveText())
                                val rows = if (body is JsonArray) body.map { it.jsonObject } else listOf(body.jsonObject)
                                val resolution = prefer["resolution"]?.removeSuffix("-duplicates")
                                val conflict = params["on_conflict"]?.firstOrNull() ?: "id"
                                val before = store.snapshot(t).associateBy { keyOf(it["id"] ?: JsonNull) ?: "" }
                                val written = store.write(t, rows, conflict, resolution)
                                realtime.changed(t.name, written, before)
                                call.response.header("Content-Range", contentRange(written.size, null))
                                if (prefer["return"] == "representation") {
                                    call.respondText(JsonArray(project(written.map { it.first }, params["select"]?.firstOrNull())).toString(),
                                        ContentType.Application.Json, HttpStatusCode.Created)
                                } else {
                                    call.respond(HttpStatusCode.Created)
                                }
                            }
                            else -> throw RestError(HttpStatusCode.MethodNotAllowed, "PGRST117", "Unsupported HTTP method: ${call.request.httpMethod.value}")
                        }
                    } catch (e: RestError) {
                        call.fail(e)
                    } catch (e: kotlinx.serialization.SerializationException) {
                        call.fail(RestError(HttpStatusCode.BadRequest, "PGRST102", "Empty or invalid json"))
                    } catch (e: IllegalArgumentException) {
                        call.fail(RestError(HttpStatusCode.BadRequest, "PGRST102", "Empty or invalid json"))
                    }
                }
            }
            webSocket("/realtime/v1/websocket") {
                if (key != null && call.request.queryParameters["apikey"] != key) {
                    close(io.ktor.websocket.CloseReason(io.ktor.websocket.CloseReason.Codes.VIOLATED_POLICY, "Invalid API key")); return@webSocket
                }
                val socket = RealtimeSocket(this, call.request.queryParameters["vsn"] == "2.0.0")
                try {
                    incoming.consumeEach { frame ->
                        if (frame is Frame.Text) runCatching { realtime.handle(socket, frame.readText()) }
                    }
                } finally {
                    realtime.drop(socket)
                }
            }
        }
    }.also { println("Supabase stand-in on http://127.0.0.1:$port (schema ${schemaFile.path}, ${store.tables.size} tables)") }
        .start(wait = true)
}
