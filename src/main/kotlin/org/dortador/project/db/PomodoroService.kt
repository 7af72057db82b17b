package org.dortador.project.db

import com.valriza.db.Pomodoro_item
import com.valriza.db.Pomodoro_session
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.dortador.project.db.repo.PomodoroItemRepository
import org.dortador.project.db.repo.PomodoroSessionRepository

/**
 * Orchestration du Pomodoro : file ordonnée par session du jour (rouverte si
 * elle était terminée), saisie rapide, bascule d’item avec cochage de tous les
 * sous-items + répercussion vers la source.
 */
class PomodoroService(
    internal val db: TeddDatabase,
    private val sessions: PomodoroSessionRepository,
    internal val items: PomodoroItemRepository,
    private val progress: ProgressService,
) {
    /** Retourne la session du jour ; en crée une SI aucune n'existe. */
    suspend fun openTodaySession(today: String): Pomodoro_session =
        sessions.getOrCreateToday(today)

    /** Si la session opérée était terminée (statut done), la rouvre. */
    private suspend fun ensureActive(sessionId: String) {
        val s = db.pomodoroSessionQueries.selectById(sessionId).executeAsOneOrNull()
            ?: return
        // Only a done session is reopened; any other status is left as it is.
        if (s.status == "done") sessions.reopen(sessionId)
    }

    /** Ajoute une activité existante à la session du jour (rouverte si terminée). */
    suspend fun addFromSource(
        today: String,
        sourceType: String,
        sourceId: String,
        priority: Long = 4L,
    ): String? {
        // If the day's session had been terminated, it is reopened before the item is added.
        val session = sessions.getOrCreateToday(today)
        ensureActive(session.id)
        return items.addFromSource(session.id, sourceType, sourceId, priority)
    }

    suspend fun addQuick(
        today: String,
        title: String,
        priority: Long = 4L,
        estimatedMinutes: Long? = null,
    ): String? {
        val session = sessions.getOrCreateToday(today)
        ensureActive(session.id)
        return items.addQuick(session.id, title, priority, estimatedMinutes)
    }

    /**
     * The item is read before the toggle so that propagation uses its source. The order is:
     * source, then time_blocks, then checklist. Unchecking never unchecks the sub-items.
     */
    suspend fun toggleItem(itemId: String): Boolean = withContext(Dispatchers.Default) {
        val item = items.byId(itemId) ?: return@withContext false
        val nowCompleted = items.toggleCompletedRaw(itemId)
        propagate(item, nowCompleted)
        syncBlocks(itemId, nowCompleted)
        if (nowCompleted) {
            // coche tous les sous-items + répercute vers la source
            val checks = db.pomodoroCheckQueries.selectByItem(itemId).executeAsList()
            // Only sub-items that were still unchecked are propagated, so sources already marked
            // done are not targeted again. This read must happen before checkAllByItem, because
            // afterwards every row reads as checked.
            checks.filter { it.checked == 0L }.forEach { c ->
                propagateSource(c.source_type, c.source_id, completed = true)
            }
            db.pomodoroCheckQueries.checkAllByItem(nowMillis(), itemId)
        }
        nowCompleted
    }

    /** Coche/décoche un sous-item de la checklist.
     *  Réciproque : l’item parent est aligné avec la complétion de ses
     *  sous-items (tout coché → item coché, et inversement), et la bascule
     *  parent se propage à la source + aux time_blocks (toggleItem). */
    suspend fun setSubtask(checkId: String, checked: Boolean) = withContext(Dispatchers.Default) {
        val check = db.pomodoroCheckQueries.selectByIdAnyState(checkId).executeAsOneOrNull()
            ?: return@withContext
        db.pomodoroCheckQueries.updateChecked(
            if (checked) 1L else 0L, nowMillis(), checkId,
        )
        // The comparison uses the value read before the update, so the source is only touched when
        // the state really changes.
        if ((check.checked != 0L) != checked) {
            propagateSource(check.source_type, check.source_id, checked)
        }
        // This can complete or reopen the parent. For example, checking the last open sub-item
        // completes the parent, and that completion is propagated to its source.
        alignWithSubtasks(check.item_id)
    }

    /**
     * Rattache l’item childId sous l’item parentId. Si le parent a une source
     * liée, l’enfant devient un sous-item de sa checklist. Sinon, le parent
     * reçoit le titre et la durée donnés, et l’enfant devient son premier
     * sous-item.
     * Retourne false (no-op) si la relation est impossible ou redondante.
     */
    suspend fun placeUnder(
        childId: String,
        parentId: String,
        label: String,
        minutes: Long?,
    ): Boolean = withContext(Dispatchers.Default) {
        if (childId == parentId) return@withContext false
        val a = items.byId(childId) ?: return@withContext false
        val b = items.byId(parentId) ?: return@withContext false
        if (a.session_id != b.session_id) return@withContext false
        val now = nowMillis()
        val bSourceType = b.source_type
        val bSourceId = b.source_id
        if (bSourceType != null && bSourceId != null) {
            // l’enfant → sous-item de la checklist du parent
            if (db.pomodoroCheckQueries.countBySourceInItem(
                    b.id, a.source_type, a.source_id, a.source_id,
                ).executeAsOne() > 0
            ) return@withContext false
            // Appended after the highest order_index in the parent's checklist.
            db.pomodoroCheckQueries.insertFull(
                newId("pc"), b.id, a.custom_title ?: a.source_type,
                null, 0, db.pomodoroCheckQueries.maxOrder(b.id)
                    .executeAsOne() + 1,
                a.source_type, a.source_id, a.estimated_minutes, now, now,
            )
            // The child's own checklist is soft-deleted with it, not merged into the parent's.
            db.pomodoroCheckQueries.softDeleteByItem(now, now, a.id)
            items.softDelete(a.id)
        } else {
            // le parent reçoit le titre et la durée donnés
            db.pomodoroItemQueries.updateQuick(label, minutes, now, b.id)
            val c = db.pomodoroCheckQueries.selectByItemAnyState(a.id).executeAsOneOrNull()
            if (c != null) {
                db.pomodoroCheckQueries.updateOrderIndex(0, now, c.id)
            } else {
                db.pomodoroCheckQueries.insertFull(
                    newId("pc"), b.id, a.custom_title ?: a.source_type,
                    null, 0, 0, a.source_type, a.source_id,
                    a.estimated_minutes, now, now,
                )
            }
            db.pomodoroCheckQueries.updateOrderIndex(1, now, b.id)
            items.softDelete(a.id)
            items.applyOrder(listOf(b.id))
        }
        true
    }

    /**
     * Détache une sous-tâche et la remonte au premier niveau de la session.
     * - sous-item lié dont l’item existe déjà dans la session : cet item est
     *   réutilisé (pas de doublon).
     * - sinon : un nouvel item est créé (action rapide avec le titre libre +
     *   l’estimation de la sous-tâche si elle n’est pas liée).
     */
    suspend fun detachSubtask(checkId: String): String? = withContext(Dispatchers.Default) {
        val check = db.pomodoroCheckQueries.selectByIdAnyState(checkId).executeAsOneOrNull()
            ?: return@withContext null
        val parent = items.byId(check.item_id) ?: return@withContext null
        val now = nowMillis()
        val linked = check.source_type != null && check.source_type != "quick"
                && check.source_id != null
        // A linked sub-item whose source is already an item in the same session reuses that item
        // instead of creating a duplicate.
        val already = if (linked) {
            db.pomodoroItemQueries.selectBySourceInSession(
                parent.session_id, check.source_type!!, check.source_id!!,
            ).executeAsOneOrNull()
        } else null
        val id = already?.id ?: newId("pi")
        // The insertion, soft deletion and estimate subtraction are committed together.
        db.transaction {
            if (already == null) {
                db.pomodoroItemQueries.insert(
                    id, parent.session_id,
                    if (linked) check.source_type!! else "quick",
                    if (linked) check.source_id!! else (check.source_id ?: newId("qk")),
                    if (linked) null else check.label,
                    parent.priority,
                    db.pomodoroItemQueries.maxOrderInSession(parent.session_id)
                        .executeAsOne() + 1,
                    check.checked, if (check.checked != 0L) now else null,
                    if (linked) null else check.estimated_minutes,
                    now, now,
                )
            }
            db.pomodoroCheckQueries.softDelete(now, now, checkId)
            // la durée détachée est retirée du parent s’il porte la sienne
            check.estimated_minutes?.let { gave ->
                if (parent.source_type == "quick") {
                    // For example, a parent at 45 minutes losing a 20-minute sub-item keeps 25. A
                    // 20-minute sub-item taken from 15 minutes, or from a parent with no estimate,
                    // gives a negative value, which becomes null.
                    val left = (parent.estimated_minutes ?: 0L) - gave
                    db.pomodoroItemQueries.updateEstimatedMinutes(
                        if (left > 0) left else null, now, parent.id,
                    )
                }
            }
        }
        // Removing the sub-item can leave every remaining one checked, which then completes the
        // parent.
        alignWithSubtasks(parent.id)
        id
    }

    /** Ajoute un sous-item manuel. */
    suspend fun addSubtask(itemId: String, label: String): String? =
        withContext(Dispatchers.Default) {
            // Labels are trimmed; a blank label adds nothing and returns null.
            val title = label.trim().ifBlank { return@withContext null }
            if (db.pomodoroItemQueries.selectById(itemId).executeAsOneOrNull() == null) {
                return@withContext null
            }
            val id = newId("pc")
            val now = nowMillis()
            db.pomodoroCheckQueries.insertFull(
                id, itemId, title, null, 0,
                db.pomodoroCheckQueries.maxOrder(itemId).executeAsOne() + 1,
                null, null, null, now, now,
            )
            // Adding an unchecked sub-item to a completed parent reopens that parent.
            alignWithSubtasks(itemId)
            id
        }

    /** Supprime une sous-tâche sans remonter. */
    suspend fun removeSubtask(checkId: String) = withContext(Dispatchers.Default) {
        val c = db.pomodoroCheckQueries.selectByIdAnyState(checkId).executeAsOneOrNull()
            ?: return@withContext
        val now = nowMillis()
        db.pomodoroCheckQueries.softDelete(now, now, checkId)
        // Removing the last unchecked sub-item can complete the parent.
        alignWithSubtasks(c.item_id)
    }

    /** Supprime l’item et ses sous-tâches (soft). La source reste intacte. */
    suspend fun removeItem(itemId: String) = withContext(Dispatchers.Default) {
        // No source propagation and no realignment happen here.
        val now = nowMillis()
        db.pomodoroCheckQueries.softDeleteByItem(now, now, itemId)
        items.softDelete(itemId)
    }

    /**
     * Aligne le parent avec la complétion de sa checklist :
     * - tous les sous-items cochés alors que le parent est ouvert → parent
     *   coché (qui répercute vers la source) ;
     * - au moins un sous-item décoché alors que le parent est coché →
     *   parent décoché ;
     * - sinon (état cohérent, ou aucun sous-item) : rien ne bouge.
     * toggleItem est réentrant et respecte l’invariant : les sous-items
     * déjà cochés ne sont pas reciblés.
     */
    internal suspend fun alignWithSubtasks(itemId: String) {
        val item = items.byId(itemId) ?: return
        val subs = db.pomodoroCheckQueries.selectByItem(itemId).executeAsList()
        // An empty checklist leaves the parent alone, so a manual toggle on an item without
        // sub-items is never undone.
        if (subs.isEmpty()) return
        val allDone = subs.all { it.checked != 0L }
        // A toggle happens only on a mismatch, so calling this on a consistent item is a no-op.
        // toggleItem never calls back here, so there is no loop.
        if (allDone == (item.completed != 0L)) return
        toggleItem(itemId)
    }

    /** Aligne les time_blocks liés sur l’état d’avancement de l’item. */
    private fun syncBlocks(itemId: String, completed: Boolean) {
        val now = nowMillis()
        val status = if (completed) "done" else "planned"
        db.timeBlockQueries.updateStatusByItem(status, if (completed) now else null, now, itemId, status)
    }

    /**
     * Applique le statut choisi pour un créneau. Si l’item lié n’est pas déjà
     * dans l’état voulu, toggleItem le bascule (et répercute vers la source) ;
     * puis le créneau reçoit le statut explicite. Le prédicat sur l’état actuel
     * de l’item évite toute bascule double.
     */
    suspend fun setBlockStatus(blockId: String, status: String) = withContext(Dispatchers.Default) {
        val block = db.timeBlockQueries.selectById(blockId).executeAsOneOrNull() ?: return@withContext
        val itemId = block.item_id
        if (itemId != null) {
            items.byId(itemId)?.let { item ->
                if ((item.completed == 1L) != (status == "done")) toggleItem(item.id)
            }
        }
        val now = nowMillis()
        // This runs after the toggle so the explicit status chosen for this block overrides the
        // one written by syncBlocks.
        db.timeBlockQueries.updateStatus(
            status,
            if (status == "planned") null else now,
            now, blockId,
        )
    }

    private suspend fun propagate(item: Pomodoro_item, completed: Boolean) {
        propagateSource(item.source_type, item.source_id, completed)
    }

    private suspend fun propagateSource(
        sourceType: String?, sourceId: String?, completed: Boolean,
    ) {
        // Without a sourceId there is nothing to update, whatever the type.
        if (sourceId == null) return
        when (sourceType) {
            "action" -> propagateToAction(sourceId, completed)
            "project_task" -> propagateToProjectTask(sourceId, completed)
            // autres sources : rien à répercuter
        }
    }

    private suspend fun propagateToAction(taskId: String, completed: Boolean) {
        val task = db.taskQueries.selectById(taskId).executeAsOneOrNull() ?: return
        val targetStatus = if (completed) "done" else "pending"
        // Nothing is written when the task is already at the target status.
        if (task.status != targetStatus) {
            progress.setTaskStatus(task, targetStatus)
        }
    }

    private suspend fun propagateToProjectTask(taskId: String, completed: Boolean) {
        val task = db.taskQueries.selectById(taskId).executeAsOneOrNull() ?: return
        val currentStatusId = task.status_id ?: return
        val currentStatus = db.projectStatusQueries.selectById(currentStatusId).executeAsOneOrNull()
            ?: return
        val projectId = currentStatus.project_id
        val statuses = db.projectStatusQueries.selectByProject(projectId).executeAsList()
        // This picks the first listed status with a higher order_index. With statuses ordered 0,
        // 1, 2 and the task at 1, completing moves it to 2 and uncompleting moves it to 0.
        val target = if (completed) {
            statuses.firstOrNull { it.order_index > currentStatus.order_index }
        } else {
            statuses.lastOrNull { it.order_index < currentStatus.order_index }
        }
        // A task already at the last status (or the first, when uncompleting) does not move.
        target ?: return
        // The task keeps its own order_index within the new status.
        db.taskQueries.updateProjectStatus(target.id, task.order_index, nowMillis(), task.id)
    }

    suspend fun terminateToday(today: String) {
        // A session is created if the day has none, then terminated at once.
        val s = sessions.getOrCreateToday(today)
        sessions.terminate(s.id)
    }

    suspend fun setExtension(today: String, endDate: String?) {
        val s = sessions.getOrCreateToday(today)
        sessions.setDateEnd(s.id, endDate)
    }

    /**
     * Duplique toutes les tâches actives d’une session source dans la session
     * du jour, en appliquant la règle « pas de source ⇒ pas de création » :
     *   - quick, exercise, exercise_task : toujours clonables ;
     *   - action         : clonable si la `task` liée existe encore ;
     *   - project_task   : clonable si la `task` liée existe encore ;
     *   - autres sources : non clonées.
     * Retourne le nombre d’items effectivement clonés.
     */
    suspend fun cloneSession(today: String, sourceSessionId: String): Int =
        withContext(Dispatchers.Default) {
            val target = sessions.getOrCreateToday(today)
            ensureActive(target.id)
            val srcItems = db.pomodoroItemQueries.selectActiveItemsBySession(sourceSessionId)
                .executeAsList()
            var cloned = 0
            for (src in srcItems) {
                // Only action and project_task depend on the linked task still existing.
                val sourceExists = when (src.source_type) {
                    "exercise_task" -> true
                    "action" ->
                        db.taskQueries.selectById(src.source_id).executeAsOneOrNull() != null
                    "quick" -> true
                    "project_task" ->
                        db.taskQueries.selectById(src.source_id).executeAsOneOrNull() != null
                    "exercise" -> true
                    else -> false
                }
                if (!sourceExists) continue

                val newId: String? = if (src.source_type == "quick") {
                    items.addQuick(
                        target.id,
                        src.custom_title ?: "Tâche rapide",
                        src.priority,
                        src.estimated_minutes,
                    )
                } else {
                    items.addFromSource(target.id, src.source_type, src.source_id, src.priority)
                }
                // When the repository returns no id, no checklist is copied and the item is not
                // counted.
                if (newId != null) {
                    copyChecks(src.id, newId)
                    cloned++
                }
            }
            cloned
        }

    /** Duplique la checklist d’un item, décochée (les estimations restent). */
    private fun copyChecks(fromItemId: String, toItemId: String) {
        val now = nowMillis()
        // A checklist is copied all at once or not at all. order_index and the sources are kept.
        db.transaction {
            db.pomodoroCheckQueries.selectByItem(fromItemId).executeAsList().forEach { c ->
                db.pomodoroCheckQueries.insertFull(
                    newId("pc"), toItemId, c.label, c.note, 0,
                    c.order_index, c.source_type, c.source_id, c.estimated_minutes, now, now,
                )
            }
        }
    }
}
