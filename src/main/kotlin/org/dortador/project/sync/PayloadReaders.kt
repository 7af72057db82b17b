/*
 * Typed reads from a loosely typed payload map: each returns null when the key is missing or holds
 * another type, and numeric reads widen any Number; the call-form wrappers delegate to the
 * extension forms, with @JvmName keeping their JVM names apart.
 */
package org.dortador.project.sync

fun Map<String, Any?>.str(key: String): String? = this[key] as? String

/**
 * For example, an Int 7 reads as 7L, and a Double 2.9 reads as 2L because toLong truncates.
 */
fun Map<String, Any?>.long(key: String): Long? = when (val v = this[key]) {
    is Long -> v; is Int -> v.toLong(); is Number -> v.toLong(); else -> null
}

private fun Map<String, Any?>.double(key: String): Double? = when (val v = this[key]) {
    is Double -> v; is Float -> v.toDouble(); is Number -> v.toDouble(); else -> null
}

/** The same reads in call form, as the per-entity sync ops write them: `str(p, "title")`. */
@JvmName("strOf")
fun str(p: Map<String, Any?>, key: String): String? = p.str(key)

@JvmName("longOf")
fun long(p: Map<String, Any?>, key: String): Long? = p.long(key)

@JvmName("longOf_")
fun long_(p: Map<String, Any?>, key: String): Long? = p.long(key)

fun Map<String, Any?>.long_(key: String): Long? = long(key)
