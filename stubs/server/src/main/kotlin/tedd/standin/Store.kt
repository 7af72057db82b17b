/*
 * Opens or creates a SQLite database in the data folder and reapplies the schema at every start
 * through CREATE IF NOT EXISTS statements split on semicolons. Updates, queries and transactions
 * all lock on the store, and the transaction wrapper counts its depth so that nested calls run
 * inside the outer commit or rollback. Query rows map column labels to values. The Row accessors
 * give an empty string or 0 when a column is null or not a number. In a blob name, any character
 * other than a letter, digit, dot, underscore or dash becomes an underscore.
 */
package tedd.standin

import java.io.File
import java.sql.Connection
import java.sql.DriverManager

typealias Row = Map<String, Any?>

fun Row.s(key: String): String = this[key]?.toString() ?: ""
fun Row.sn(key: String): String? = this[key]?.toString()
fun Row.l(key: String): Long = (this[key] as? Number)?.toLong() ?: 0L
fun Row.ln(key: String): Long? = (this[key] as? Number)?.toLong()

/** The stand-in's SQLite file in its data folder, and the folder for stored bytes. One connection, one caller at a time. */
class Store(val dir: File) {
    private val conn: Connection
    private var depth = 0

    init {
        dir.mkdirs()
        File(dir, "blobs").mkdirs()
        conn = DriverManager.getConnection("jdbc:sqlite:" + File(dir, "standin.db").path)
        conn.createStatement().use { st ->
            for (sql in SCHEMA.split(";").map { it.trim() }.filter { it.isNotEmpty() }) st.execute(sql)
        }
    }

    /** Runs [block] in one transaction; nested calls join the outer one. */
    fun <T> tx(block: () -> T): T = synchronized(this) {
        if (depth > 0) return block()
        depth++
        conn.autoCommit = false
        try {
            block().also { conn.commit() }
        } catch (e: Throwable) {
            conn.rollback(); throw e
        } finally {
            conn.autoCommit = true
            depth--
        }
    }

    fun exec(sql: String, vararg args: Any?): Int = synchronized(this) {
        conn.prepareStatement(sql).use { ps ->
            args.forEachIndexed { i, a -> ps.setObject(i + 1, a) }
            ps.executeUpdate()
        }
    }

    fun query(sql: String, vararg args: Any?): List<Row> = synchronized(this) {
        conn.prepareStatement(sql).use { ps ->
            args.forEachIndexed { i, a -> ps.setObject(i + 1, a) }
            ps.executeQuery().use { rs ->
                val md = rs.metaData
                val out = mutableListOf<Row>()
                while (rs.next()) {
                    out += (1..md.columnCount).associate { md.getColumnLabel(it) to rs.getObject(it) }
                }
                out
            }
        }
    }

    fun one(sql: String, vararg args: Any?): Row? = query(sql, *args).firstOrNull()

    fun long(sql: String, vararg args: Any?): Long = one(sql, *args)?.values?.firstOrNull()?.let { (it as Number).toLong() } ?: 0L

    fun blob(name: String): File = File(File(dir, "blobs"), name.replace(Regex("[^A-Za-z0-9._-]"), "_"))

    private companion object {
        const val SCHEMA = """
CREATE TABLE IF NOT EXISTS meta (k TEXT PRIMARY KEY, v TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS users (id TEXT PRIMARY KEY, email TEXT NOT NULL UNIQUE, password TEXT NOT NULL,
  role TEXT NOT NULL, created_at INTEGER NOT NULL, storage_limit INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS sessions (id TEXT PRIMARY KEY, user_id TEXT NOT NULL, device_id TEXT NOT NULL,
  device_name TEXT NOT NULL, platform TEXT NOT NULL, refresh_hash TEXT NOT NULL, created_at INTEGER NOT NULL,
  last_seen INTEGER NOT NULL, revoked INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS rows (user_id TEXT NOT NULL, entity TEXT NOT NULL, id TEXT NOT NULL, fields TEXT NOT NULL,
  hlc INTEGER NOT NULL, deleted_at INTEGER, version INTEGER NOT NULL, seq INTEGER NOT NULL, device_id TEXT NOT NULL,
  PRIMARY KEY (user_id, entity, id));
CREATE INDEX IF NOT EXISTS rows_seq ON rows (user_id, seq);
CREATE TABLE IF NOT EXISTS files (id TEXT PRIMARY KEY, user_id TEXT NOT NULL, content_type TEXT NOT NULL,
  size INTEGER NOT NULL, status TEXT NOT NULL, created_at INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS events (global_offset INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT NOT NULL,
  event_id TEXT NOT NULL, envelope TEXT NOT NULL, UNIQUE (user_id, event_id));
CREATE TABLE IF NOT EXISTS chunks (user_id TEXT NOT NULL, resource_id TEXT NOT NULL, n INTEGER NOT NULL,
  text TEXT NOT NULL, PRIMARY KEY (user_id, resource_id, n));
CREATE TABLE IF NOT EXISTS models (user_id TEXT PRIMARY KEY, url TEXT NOT NULL, name TEXT NOT NULL, kind TEXT NOT NULL,
  window INTEGER NOT NULL, api_key TEXT, updated_at INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS publications (id TEXT PRIMARY KEY, owner_id TEXT NOT NULL, source_kind TEXT NOT NULL,
  source_id TEXT NOT NULL, slug TEXT NOT NULL, lang TEXT NOT NULL, title TEXT NOT NULL, status TEXT NOT NULL,
  published_at INTEGER NOT NULL, translation_key TEXT NOT NULL, content TEXT NOT NULL, role TEXT,
  example INTEGER NOT NULL DEFAULT 0, series TEXT, featured INTEGER NOT NULL DEFAULT 0, featured_rank INTEGER,
  version INTEGER NOT NULL DEFAULT 1);
CREATE TABLE IF NOT EXISTS site_images (id TEXT PRIMARY KEY, file_name TEXT NOT NULL, content_type TEXT NOT NULL,
  size INTEGER NOT NULL, created_at INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS site_photos (slot INTEGER PRIMARY KEY, content_type TEXT NOT NULL, size INTEGER NOT NULL,
  updated_at INTEGER NOT NULL)
"""
    }
}
