/*
 * Wraps the notebook queries. The observe methods return flows that re-query whenever the table
 * changes, and the writes run on Dispatchers.Default and stamp the current time. Reparenting
 * guards against cycles by calling isDescendant, which reloads every notebook and walks down from
 * the moved one.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.valriza.db.Notebook
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

/** Hierarchical notebooks (nested via parent id). Deletion is soft. */
class NotebookRepository(internal val db: TeddDatabase) {

    fun observeAll(): Flow<List<Notebook>> =
        db.notebookQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    fun observeById(id: String): Flow<Notebook?> =
        db.notebookQueries.selectById(id).asFlow().mapToOneOrNull(Dispatchers.Default)

    /** [id] may be supplied by the caller; otherwise a new "nb" id is generated. */
    suspend fun create(
        name: String,
        icon: String,
        color: String,
        parentId: String? = null,
        orderIndex: Long = 0,
        id: String = newId("nb"),
    ): String = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // The same timestamp fills both time arguments on insert.
        db.notebookQueries.insert(id, name, icon, color, parentId, orderIndex, now, now)
        id
    }

    suspend fun update(
        id: String, name: String, icon: String, color: String, parentId: String?, orderIndex: Long,
    ): Unit = withContext(Dispatchers.Default) {
        db.notebookQueries.update(name, icon, color, parentId, orderIndex, nowMillis(), id)
    }

    suspend fun rename(id: String, name: String): Unit = withContext(Dispatchers.Default) {
        db.notebookQueries.rename(name, nowMillis(), id)
    }

    /** false if the move would create a cycle (dropping a notebook into its own subtree). */
    suspend fun reparent(id: String, parentId: String?): Boolean = withContext(Dispatchers.Default) {
        if (parentId == id) return@withContext false
        // A null parent moves the notebook to the top level, where no cycle is possible, so the
        // subtree check is skipped.
        if (parentId != null && isDescendant(parentId, id)) return@withContext false
        db.notebookQueries.setParent(parentId, nowMillis(), id)
        true
    }

    /**
     * Depth-first search downward from ancestor. It returns true when candidate is ancestor itself
     * or anywhere in its subtree. With A over B over C, isDescendant(C, A) is true and
     * isDescendant(A, C) is false.
     */
    internal fun isDescendant(candidate: String, ancestor: String): Boolean {
        val all = db.notebookQueries.selectAll().executeAsList()
        // Builds the parent-to-children index once, so each step of the walk is a single map
        // lookup.
        val childrenOf = all.groupBy { it.parent_id }
        val stack = ArrayDeque<String>().apply { addLast(ancestor) }
        while (stack.isNotEmpty()) {
            val cur = stack.removeLast()
            if (cur == candidate) return true
            childrenOf[cur]?.forEach { stack.addLast(it.id) }
        }
        return false
    }

    suspend fun softDelete(id: String): Unit = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // Passes the same timestamp twice, so both time arguments of the delete query match.
        db.notebookQueries.softDelete(now, now, id)
    }
}
