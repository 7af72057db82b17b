/*
 * Stores craving observations through the generated insert query after normalizing input: text is
 * trimmed, the zone list becomes one comma-joined string, intensity is clamped and the crossed
 * flag becomes an outcome word. validate writes the same row shape with empty fields, and
 * observeAll streams the selectAll rows as a list that is emitted again when the table changes.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Craving_observation
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

/**
 * Craving observations. Zones are stored comma-joined; the outcome is
 * "crossed" or "yielded" for a recorded craving, and "validated" for a
 * row created by [validate], which carries no sensations, zones or intensity.
 */
class CravingRepository(private val db: TeddDatabase) {

    fun observeAll(): Flow<List<Craving_observation>> =
        db.cravingObservationQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    suspend fun record(
        habit: String,
        sensations: String,
        zones: List<String>,
        intensity: Int,
        crossed: Boolean,
        date: String = TODAY_ISO,
    ): String = withContext(Dispatchers.Default) {
        // Both record and validate take ids from newId with the "crav" prefix.
        val id = newId("crav")
        val now = nowMillis()
        db.cravingObservationQueries.insert(
            id = id,
            habit = habit.trim(),
            date = date,
            sensations = sensations.trim(),
            zones = zones.joinToString(","),
            intensity = intensity.toLong().coerceIn(0, 10),
            outcome = if (crossed) "crossed" else "yielded",
            created_at = now,
            updated_at = now,
        )
        id
    }

    suspend fun validate(habit: String, date: String = TODAY_ISO): String =
        withContext(Dispatchers.Default) {
            val id = newId("crav")
            val now = nowMillis()
            db.cravingObservationQueries.insert(
                id = id,
                habit = habit.trim(),
                date = date,
                sensations = "",
                zones = "",
                intensity = 0,
                outcome = "validated",
                created_at = now,
                updated_at = now,
            )
            id
        }

    suspend fun softDelete(id: String): Unit = withContext(Dispatchers.Default) {
        val now = nowMillis()
        db.cravingObservationQueries.softDelete(now, now, id)
    }
}
