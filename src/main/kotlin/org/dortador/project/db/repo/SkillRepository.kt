/*
 * Wraps the generated skill, focus-session, objective and project queries in a repository that
 * runs every write on Dispatchers.Default through withContext, so callers can use it from any
 * coroutine. Reads come from observeAll as a Flow that re-emits the whole skill list whenever its
 * query is notified of a change. Before writing, names are trimmed, blank optional text becomes
 * null and booleans become 1L or 0L. Every write stamps updated_at with nowMillis and targets a
 * row by id.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Skill
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

/**
 * Skills — CRUD, plus the skill linkage on focus sessions, objectives and
 * projects. The linkage is nullable: passing `null` as skill id clears it.
 */
class SkillRepository(private val db: TeddDatabase) {

    /**
     * Each emitted query result is mapped to a list on Dispatchers.Default, so collectors get a
     * fresh list after every notified change.
     */
    fun observeAll(): Flow<List<Skill>> =
        db.skillQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    /**
     * When no id is passed, a fresh one comes from newId, and that id is what the caller gets
     * back.
     */
    suspend fun create(
        name: String,
        color: String = "#22508A",
        icon: String = "book",
        intention: String? = null,
        targetHours: Long = 1_000L,
        tags: String? = null,
        orderIndex: Long = 0L,
        id: String = newId("sk"),
        deadline: String? = null,
    ): String = withContext(Dispatchers.Default) {
        // A single timestamp feeds both created_at and updated_at, so a new skill starts with
        // equal values.
        val now = nowMillis()
        // A blank intention, deadline or tags value such as "  " is stored as null, and new skills
        // always start unpinned and unarchived.
        db.skillQueries.insert(
            id = id,
            name = name.trim(),
            color = color,
            icon = icon,
            intention = intention?.takeIf { it.isNotBlank() },
            target_hours = targetHours,
            deadline = deadline?.takeIf { it.isNotBlank() },
            tags = tags?.takeIf { it.isNotBlank() },
            pinned = 0L,
            archived = 0L,
            order_index = orderIndex,
            created_at = now,
            updated_at = now,
        )
        id
    }

    suspend fun update(
        id: String,
        name: String,
        color: String,
        icon: String,
        intention: String?,
        targetHours: Long,
        tags: String?,
        pinned: Boolean,
        archived: Boolean,
        orderIndex: Long,
        deadline: String?,
    ) = withContext(Dispatchers.Default) {
        // Every editable column is overwritten, so callers must pass the current values of any
        // fields they do not mean to change.
        db.skillQueries.update(
            name = name.trim(),
            color = color,
            icon = icon,
            intention = intention?.takeIf { it.isNotBlank() },
            target_hours = targetHours,
            deadline = deadline?.takeIf { it.isNotBlank() },
            tags = tags?.takeIf { it.isNotBlank() },
            pinned = if (pinned) 1L else 0L,
            archived = if (archived) 1L else 0L,
            order_index = orderIndex,
            updated_at = nowMillis(),
            id = id,
        )
    }

    suspend fun setPinned(id: String, pinned: Boolean) = withContext(Dispatchers.Default) {
        db.skillQueries.setPinned(
            pinned = if (pinned) 1L else 0L,
            updated_at = nowMillis(),
            id = id,
        )
    }

    suspend fun softDelete(id: String) = withContext(Dispatchers.Default) {
        // Taking the time once keeps deleted_at and updated_at identical.
        val now = nowMillis()
        db.skillQueries.softDelete(deleted_at = now, updated_at = now, id = id)
    }

    // -------------------------------------------------------------------
    // Linkage mutators — set or clear the skill on a focus session,
    // objective or project.
    // -------------------------------------------------------------------

    suspend fun tagFocusSession(sessionId: String, skillId: String?) =
        withContext(Dispatchers.Default) {
            // A null skillId writes null and clears the session's link, and updated_at changes
            // either way.
            db.focusSessionQueries.updateSkill(
                skill_id = skillId,
                updated_at = nowMillis(),
                id = sessionId,
            )
        }

    suspend fun tagObjective(objectiveId: String, skillId: String?) =
        withContext(Dispatchers.Default) {
            // This follows the same set-or-clear rule, applied to an objective.
            db.objectiveQueries.updateSkill(
                skill_id = skillId,
                updated_at = nowMillis(),
                id = objectiveId,
            )
        }

    suspend fun tagProject(projectId: String, skillId: String?) =
        withContext(Dispatchers.Default) {
            // This follows the same set-or-clear rule, applied to a project.
            db.projectQueries.updateSkill(
                skill_id = skillId,
                updated_at = nowMillis(),
                id = projectId,
            )
        }
}
