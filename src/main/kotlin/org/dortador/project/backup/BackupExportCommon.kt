/*
 * Reads every row of every EntityKind through SyncEntityOps.selectAllForExport and writes them
 * either as one JSON document or as an SQL INSERT script. It also builds a timestamped backup file
 * name. Both exports walk EntityKind.entries in order. Each row gets the fixed columns id,
 * updated_at, is_deleted and deleted_at, followed by its payload entries. sqlLiteral and
 * anyToJsonElement map payload values of any type into each format.
 */
package org.dortador.project.backup

import com.valriza.db.TeddDatabase

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.dortador.project.db.civilFromDays
import org.dortador.project.db.nowMillis
import org.dortador.project.sync.EntityKind
import org.dortador.project.sync.RemoteRow
import org.dortador.project.sync.SyncEntityOps

/**
 * Sérialise toute la base de données en JSON.
 *
 * Produit les lignes de chaque entité dans une enveloppe
 * `{ exported_at, version, entities }`.
 */
public fun buildBackupJson(db: TeddDatabase): String {
    val payload: JsonObject = buildJsonObject {
        // Stamped with nowMillis() when the export runs; version stays at 1.
        put("exported_at", nowMillis())
        put("version", 1)
        put(
            "entities",
            buildJsonObject {
                // Each entity is keyed by tableName, and one with no rows still appears as an
                // empty array.
                for (entity in EntityKind.entries) {
                    val rows = SyncEntityOps.selectAllForExport(entity, db)
                    put(
                        entity.tableName,
                        JsonArray(
                            rows.map { row ->
                                buildJsonObject {
                                    put("id", row.id)
                                    put("updated_at", row.updatedAt)
                                    put("is_deleted", row.isDeleted)
                                    // deleted_at is always present, as JsonNull when unset, so
                                    // every row object carries the same fixed keys.
                                    if (row.deletedAt != null) put("deleted_at", row.deletedAt!!)
                                    else put("deleted_at", JsonNull)
                                    // Payload keys go in after the fixed keys, so a payload key
                                    // such as "id" replaces that value.
                                    for ((k, v) in row.payload) {
                                        put(k, anyToJsonElement(v))
                                    }
                                }
                            },
                        ),
                    )
                }
            },
        )
    }
    return payload.toString()
}

/**
 * Sérialise toute la base de données en un dump SQL.
 *
 * Produit une série d'instructions `INSERT INTO <table> (cols) VALUES (vals);`
 * pour chaque ligne, dans l'ordre des entités de [EntityKind].
 */
public fun buildBackupSql(db: TeddDatabase): String {
    val sb = StringBuilder()
    sb.append("-- TEDD backup SQL dump").append('\n')
    sb.append("-- exported_at = ").append(nowMillis()).append('\n')
    // Counts all entity kinds, including ones skipped below for having no rows.
    sb.append("-- entities = ").append(EntityKind.entries.size).append('\n')
    sb.append('\n')
    for (entity in EntityKind.entries) {
        val rows = SyncEntityOps.selectAllForExport(entity, db)
        // Unlike the JSON export, an empty entity gets no section at all.
        if (rows.isEmpty()) continue
        sb.append("-- ── ").append(entity.tableName).append(" (")
            .append(rows.size).append(" rows) ──").append('\n')
        for (row in rows) {
            val cols = mutableListOf<Pair<String, Any?>>()
            cols.add("id" to row.id)
            cols.add("updated_at" to row.updatedAt)
            cols.add("is_deleted" to (if (row.isDeleted) 1L else 0L))
            cols.add("deleted_at" to row.deletedAt)
            for ((k, v) in row.payload) cols.add(k to v)
            val colNames = cols.joinToString(", ") { "\"${it.first}\"" }
            val values = cols.joinToString(", ") { sqlLiteral(it.second) }
            sb.append("INSERT INTO \"").append(entity.tableName).append("\"(")
                .append(colNames).append(") VALUES (").append(values).append(");")
                .append('\n')
        }
        sb.append('\n')
    }
    return sb.toString()
}

/**
 * null becomes NULL, booleans 1/0, numbers stay bare, and anything else is single-quoted with
 * quotes doubled, e.g. O'Neil becomes 'O''Neil'.
 */
private fun sqlLiteral(v: Any?): String = when (v) {
    null -> "NULL"
    is Boolean -> if (v) "1" else "0"
    is Number -> v.toString()
    is String -> "'" + v.replace("'", "''") + "'"
    else -> "'" + v.toString().replace("'", "''") + "'"
}

/** Convertit une valeur de payload en JsonElement. */
private fun anyToJsonElement(v: Any?): JsonElement = when (v) {
    // Int and Long stay integral, other Numbers become doubles (1.5f gives 1.5), and unknown types
    // fall back to their toString text.
    null -> JsonNull
    is Boolean -> JsonPrimitive(v)
    is Long -> JsonPrimitive(v)
    is Int -> JsonPrimitive(v.toLong())
    is Number -> JsonPrimitive(v.toDouble())
    is String -> JsonPrimitive(v)
    else -> JsonPrimitive(v.toString())
}

/** Nom de fichier de backup suggéré (`tedd-backup-AAAAMMJJ-HHMMSS.json`) en UTC. */
public fun defaultBackupFileName(): String {
    val ts = nowMillis()
    // Example: 90061000 ms gives 90061 s, which is day 1 with 3661 s left, printed as 010101.
    val totalSeconds = ts / 1000
    val days = (totalSeconds / 86_400).toInt()
    // Kotlin's % keeps the dividend's sign, so 86400 is added back to keep rem within 0..86399.
    val rem = ((totalSeconds % 86_400).toInt()).let { if (it < 0) it + 86_400 else it }
    val hh = rem / 3_600
    val mm = (rem % 3_600) / 60
    val ss = rem % 60
    val (y, mo, d) = civilFromDays(days)
    return buildString {
        append("tedd-backup-")
        // Zero padding keeps every field a fixed width, e.g. month 2 becomes 02.
        append(y.toString().padStart(4, '0'))
        append(mo.toString().padStart(2, '0'))
        append(d.toString().padStart(2, '0'))
        append('-')
        append(hh.toString().padStart(2, '0'))
        append(mm.toString().padStart(2, '0'))
        append(ss.toString().padStart(2, '0'))
        append(".json")
    }
}
