package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Pomodoro_check
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

/**
 * Checklist entries of a pomodoro item, which the user ticks off one by one.
 */
class PomodoroCheckRepository(private val db: TeddDatabase) {

    /**
     * Re-emits the item's whole list whenever the queried table changes.
     */
    fun observeByItem(itemId: String): Flow<List<Pomodoro_check>> =
        db.pomodoroCheckQueries.selectByItem(itemId)
            .asFlow().mapToList(Dispatchers.Default)

    /**
     * Returns the generated id; entries created without an orderIndex all share position 0.
     */
    suspend fun create(
        itemId: String,
        label: String,
        note: String? = null,
        orderIndex: Long = 0,
    ): String = withContext(Dispatchers.Default) {
        val ts = nowMillis()
        val id = newId("pc")
        // New entries always start unchecked; created_at and updated_at share one timestamp.
        db.pomodoroCheckQueries.insert(
            id = id, item_id = itemId, label = label, note = note,
            checked = 0, order_index = orderIndex, created_at = ts, updated_at = ts,
        )
        id
    }

    suspend fun setChecked(id: String, checked: Boolean) {
        withContext(Dispatchers.Default) {
            // Stored as an integer, 1 or 0; each change also refreshes the modification time.
            db.pomodoroCheckQueries.updateChecked(if (checked) 1 else 0, nowMillis(), id)
        }
    }

    suspend fun updateLabel(id: String, label: String, note: String?) {
        withContext(Dispatchers.Default) {
            db.pomodoroCheckQueries.updateLabel(label, note, nowMillis(), id)
        }
    }

    // Marks the row deleted instead of removing it; the timestamp is both the deletion and modification time.
    suspend fun softDelete(id: String) {
        withContext(Dispatchers.Default) {
            val ts = nowMillis()
            db.pomodoroCheckQueries.softDelete(ts, ts, id)
        }
    }
}
