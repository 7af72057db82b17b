package org.dortador.project.sync

import com.valriza.db.TeddDatabase

/**
 * Holds no state. Every call reads the tables afresh, so two calls can return different rows if
 * writes happen in between.
 */
object SyncEntityOps {

    // ────────────────────────────────────────────────────────────────────────
    // SELECT ALL FOR EXPORT
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Reads every row of the given entity kind from the database, deleted ones included,
     * and turns each into a remote row for export.
     */
    fun selectAllForExport(entity: EntityKind, db: TeddDatabase): List<RemoteRow> = when (entity) {
        // This when is the function's value and has no else branch, so every EntityKind must have
        // a branch here, and a new kind does not compile until one is added. Every inline branch
        // has the same shape. The four sync columns (id, updated_at, is_deleted, deleted_at) go
        // into RemoteRow fields and are kept out of the payload. The other columns go into the
        // payload, keyed by the names written here. A column not named in a payload map is not
        // exported. executeAsList loads the whole table into memory at once, and an empty table
        // gives an empty list. The property value_ is exported under the key "value". The key
        // string, not the property name, is what the exported row carries, so renaming the
        // property leaves the export unchanged.
        EntityKind.Asset -> db.assetQueries.selectAll().executeAsList().map {
            // Only an is_deleted value of exactly 1 marks the row deleted: 1L gives true, while
            // 0L, 2L or any other value gives false. No other flag column is converted this way.
            // archived, is_done, pinned, is_pinned and the like go out exactly as stored. mapOf
            // keeps insertion order, so payload keys appear in the order written. A null column
            // stays in the map as a key with a null value and is not dropped.
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "name" to it.name, "kind" to it.kind, "currency" to it.currency,
                    "value" to it.value_, "purchase_price" to it.purchase_price,
                    "acquired_date" to it.acquired_date, "valued_at" to it.valued_at,
                    "note" to it.note, "archived" to it.archived,
                    "order_index" to it.order_index, "created_at" to it.created_at,
                )
            )
        }

        // The property value_ is exported under the key "value", as in the Asset branch. asset_id
        // is copied as stored; this code does not check that the asset exists or is not deleted.
        EntityKind.AssetValuation -> db.assetValuationQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "asset_id" to it.asset_id, "date" to it.date,
                    "value" to it.value_, "note" to it.note,
                    "created_at" to it.created_at,
                )
            )
        }

        EntityKind.Category -> db.categoryQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "name" to it.name, "color" to it.color,
                    "icon" to it.icon, "order_index" to it.order_index,
                    "created_at" to it.created_at,
                )
            )
        }

        EntityKind.Competence -> db.competenceQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "family_id" to it.family_id, "skill_id" to it.skill_id, "name" to it.name,
                    "description" to it.description, "order_index" to it.order_index,
                    "created_at" to it.created_at,
                )
            )
        }

        EntityKind.CompetenceCriterion -> db.competenceCriterionQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "competence_id" to it.competence_id, "label" to it.label,
                    "description" to it.description, "level" to it.level,
                    "evaluated_at" to it.evaluated_at, "evaluation_note" to it.evaluation_note,
                    "order_index" to it.order_index, "created_at" to it.created_at,
                )
            )
        }

        EntityKind.CompetenceFamily -> db.competenceFamilyQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "name" to it.name, "description" to it.description,
                    "color" to it.color, "icon" to it.icon,
                    "order_index" to it.order_index, "created_at" to it.created_at,
                )
            )
        }

        EntityKind.CravingObservation -> db.cravingObservationQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "habit" to it.habit, "date" to it.date, "sensations" to it.sensations,
                    "zones" to it.zones, "intensity" to it.intensity,
                    "outcome" to it.outcome, "created_at" to it.created_at,
                )
            )
        }

        EntityKind.ExpenseList -> db.expenseListQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "name" to it.name, "description" to it.description, "status" to it.status,
                    "date" to it.date, "recurrence" to it.recurrence,
                    "next_reset_date" to it.next_reset_date, "last_reset_date" to it.last_reset_date,
                    "reset_mode" to it.reset_mode, "order_index" to it.order_index,
                    "created_at" to it.created_at,
                )
            )
        }

        // The property actual_ is exported under the key "actual". list_id and cat_id are copied
        // as stored, with no lookup of the referenced rows.
        EntityKind.ExpenseListItem -> db.expenseListItemQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "list_id" to it.list_id, "name" to it.name, "planned" to it.planned,
                    "actual" to it.actual_, "cat_id" to it.cat_id, "is_done" to it.is_done,
                    "order_index" to it.order_index, "created_at" to it.created_at,
                )
            )
        }

        EntityKind.FinanceAccount -> db.financeAccountQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "name" to it.name,
                    "type" to it.type,
                    "currency" to it.currency,
                    "balance" to it.balance,
                    "icon" to it.icon,
                    "color" to it.color,
                    "bank" to it.bank,
                    "last4" to it.last4,
                    "low_threshold" to it.low_threshold,
                    "high_threshold" to it.high_threshold,
                    "order_index" to it.order_index,
                    "created_at" to it.created_at,
                )
            )
        }

        EntityKind.FinanceCategory -> db.financeCategoryQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "name" to it.name,
                    "type" to it.type,
                    "icon" to it.icon,
                    "color" to it.color,
                    "is_default" to it.is_default,
                    "order_index" to it.order_index,
                    "created_at" to it.created_at,
                )
            )
        }

        // account_id and to_account_id are two separate keys. Nothing here relates them or checks
        // them against FinanceAccount rows, and amount is passed through with no sign or currency
        // change.
        EntityKind.FinanceTransaction -> db.financeTransactionQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "date" to it.date,
                    "account_id" to it.account_id,
                    "to_account_id" to it.to_account_id,
                    "cat_id" to it.cat_id,
                    "type" to it.type,
                    "amount" to it.amount,
                    "description" to it.description,
                    "fund_id" to it.fund_id,
                    "created_at" to it.created_at,
                )
            )
        }

        EntityKind.Flashcard -> db.flashcardQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "skill_id" to it.skill_id, "front" to it.front, "back" to it.back,
                    "note" to it.note, "box" to it.box, "due_date" to it.due_date,
                    "last_review" to it.last_review, "reviews" to it.reviews,
                    "lapses" to it.lapses, "order_index" to it.order_index,
                    "created_at" to it.created_at,
                )
            )
        }

        EntityKind.FocusSession -> db.focusSessionQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "started_at" to it.started_at, "ended_at" to it.ended_at,
                    "focus_minutes" to it.focus_minutes, "break_minutes" to it.break_minutes,
                    "pomodoros" to it.pomodoros, "task_id" to it.task_id,
                    "created_at" to it.created_at,
                )
            )
        }

        EntityKind.Milestone -> db.milestoneQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "objective_id" to it.objective_id, "title" to it.title,
                    "description" to it.description, "deadline" to it.deadline,
                    "progress" to it.progress, "order_index" to it.order_index,
                    "created_at" to it.created_at,
                )
            )
        }

        // parent_kind and parent_id go out as two separate keys. Nothing here checks that a parent
        // of that kind and id exists. tags and attachments are copied as single column values, not
        // split or parsed.
        EntityKind.Note -> db.noteQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "parent_kind" to it.parent_kind, "parent_id" to it.parent_id,
                    "title" to it.title, "body" to it.body, "color" to it.color,
                    "is_pinned" to it.is_pinned, "is_favorite" to it.is_favorite,
                    "tags" to it.tags, "attachments" to it.attachments,
                    "order_index" to it.order_index, "created_at" to it.created_at,
                )
            )
        }

        EntityKind.Notebook -> db.notebookQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "name" to it.name, "icon" to it.icon, "color" to it.color,
                    "parent_id" to it.parent_id, "order_index" to it.order_index,
                    "created_at" to it.created_at,
                )
            )
        }

        EntityKind.Objective -> db.objectiveQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "category_id" to it.category_id,
                    "title" to it.title, "description" to it.description,
                    "motivation" to it.motivation, "skill_id" to it.skill_id, "step_id" to it.step_id,
                    "deadline" to it.deadline, "year" to it.year,
                    "status" to it.status, "progress" to it.progress,
                    "created_at" to it.created_at,
                )
            )
        }

        EntityKind.ObjectiveReflection -> db.objectiveReflectionQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "objective_id" to it.objective_id,
                    "attempt" to it.attempt, "text" to it.text,
                    "missed_deadline" to it.missed_deadline, "created_at" to it.created_at,
                )
            )
        }

        EntityKind.Organization -> db.organizationQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "name" to it.name, "description" to it.description,
                    "color" to it.color, "icon" to it.icon,
                    "order_index" to it.order_index, "created_at" to it.created_at,
                )
            )
        }

        EntityKind.ParcoursStep -> db.parcoursStepQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "skill_id" to it.skill_id, "code" to it.code,
                    "kind" to it.kind, "position" to it.position,
                    "title" to it.title, "summary" to it.summary,
                    "planned_min" to it.planned_min, "level_name" to it.level_name,
                    "level_desc" to it.level_desc, "project_id" to it.project_id,
                    "created_at" to it.created_at,
                )
            )
        }

        EntityKind.PomodoroCheck -> db.pomodoroCheckQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "item_id" to it.item_id, "label" to it.label, "note" to it.note,
                    "checked" to it.checked, "order_index" to it.order_index,
                    "source_type" to it.source_type, "source_id" to it.source_id,
                    "estimated_minutes" to it.estimated_minutes, "created_at" to it.created_at,
                )
            )
        }

        EntityKind.PomodoroItem -> db.pomodoroItemQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "session_id" to it.session_id, "source_type" to it.source_type, "source_id" to it.source_id,
                    "custom_title" to it.custom_title, "priority" to it.priority, "order_index" to it.order_index,
                    "completed" to it.completed, "completed_at" to it.completed_at, "estimated_minutes" to it.estimated_minutes, "created_at" to it.created_at,
                )
            )
        }

        EntityKind.PomodoroSession -> db.pomodoroSessionQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "date_start" to it.date_start, "date_end" to it.date_end, "status" to it.status,
                    "timer_minutes" to it.timer_minutes, "started_at" to it.started_at, "ended_at" to it.ended_at,
                    "created_at" to it.created_at,
                )
            )
        }

        EntityKind.PortfolioPiece -> db.portfolioPieceQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "title" to it.title, "subtitle" to it.subtitle, "body" to it.body,
                    "links" to it.links, "images" to it.images,
                    "date_start" to it.date_start, "date_end" to it.date_end,
                    "project_id" to it.project_id, "step_id" to it.step_id,
                    "status" to it.status,
                    "pinned" to it.pinned, "order_index" to it.order_index,
                    "created_at" to it.created_at,
                )
            )
        }

        // These kinds are read by separate helpers, and their rows are returned unchanged. The
        // entity is passed on because one helper serves several related kinds. For example,
        // MindMapSyncOps answers for MindMap, MindMapNode and MindMapNodeNote.
        EntityKind.MindMap, EntityKind.MindMapNode, EntityKind.MindMapNodeNote -> MindMapSyncOps.selectAll(entity, db)
        EntityKind.Attachment -> FileSyncOps.selectAll(entity, db)
        EntityKind.Keychain, EntityKind.KeychainItem -> VaultSyncOps.selectAll(entity, db)
        EntityKind.ExpenseEntry -> ExpenseEntrySyncOps.selectAll(entity, db)
        EntityKind.Simulation, EntityKind.SimulationLine -> SimulationSyncOps.selectAll(entity, db)
        EntityKind.Loan, EntityKind.LoanPayment -> LoanSyncOps.selectAll(entity, db)
        // TimeBlockSyncOps and WallSyncOps receive only the database, since each serves a single
        // kind.
        EntityKind.TimeBlock -> TimeBlockSyncOps.selectAll(db)
        EntityKind.WallCard -> WallSyncOps.selectAll(db)
        EntityKind.RelationVault, EntityKind.RelationItem -> RelationSyncOps.selectAll(entity, db)
        EntityKind.SkillResource -> SkillResourceSyncOps.selectAll(entity, db)
        EntityKind.AssistantConversation, EntityKind.AssistantMessage -> AssistantSyncOps.selectAll(entity, db)

        // Branch order in this when does not change the result. The first matching branch wins,
        // and no kind is listed twice, so this kind is handled here even though it comes after the
        // delegated ones.
        EntityKind.PortfolioPieceCompetence -> db.portfolioPieceCompetenceQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "piece_id" to it.piece_id, "competence_id" to it.competence_id, "criterion_id" to it.criterion_id,
                    "note" to it.note, "order_index" to it.order_index, "created_at" to it.created_at,
                )
            )
        }

        EntityKind.Project -> db.projectQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "organization_id" to it.organization_id,
                    "objective_id" to it.objective_id,
                    "name" to it.name, "description" to it.description,
                    "objectives" to it.objectives,
                    "skill_id" to it.skill_id,
                    "color" to it.color, "icon" to it.icon,
                    "order_index" to it.order_index, "created_at" to it.created_at,
                )
            )
        }

        EntityKind.ProjectStatus -> db.projectStatusQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "project_id" to it.project_id, "name" to it.name, "color" to it.color,
                    "order_index" to it.order_index, "is_terminal" to it.is_terminal,
                    "created_at" to it.created_at,
                )
            )
        }

        EntityKind.Skill -> db.skillQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "name" to it.name, "color" to it.color,
                    "icon" to it.icon, "intention" to it.intention,
                    "target_hours" to it.target_hours, "tags" to it.tags,
                    "pinned" to it.pinned, "deadline" to it.deadline,
                    "archived" to it.archived, "order_index" to it.order_index,
                    "created_at" to it.created_at,
                )
            )
        }

        // status_id and status are both exported side by side. Neither is derived from the other
        // here, so the export carries whatever each column holds, even if they disagree.
        EntityKind.Task -> db.taskQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "parent_kind" to it.parent_kind, "parent_id" to it.parent_id,
                    "status_id" to it.status_id,
                    "title" to it.title, "description" to it.description,
                    "status" to it.status,
                    "priority" to it.priority, "effort" to it.effort,
                    "due_date" to it.due_date, "estimated_minutes" to it.estimated_minutes,
                    "real_minutes" to it.real_minutes, "recurrence" to it.recurrence,
                    "pomodoro_pool_date" to it.pomodoro_pool_date, "kind" to it.kind,
                    "deliverable" to it.deliverable, "acceptance" to it.acceptance,
                    "order_index" to it.order_index, "completed_at" to it.completed_at,
                    "created_at" to it.created_at,
                )
            )
        }

        // No running or elapsed time is computed here. running, started_at, paused_at and
        // paused_accum_ms go out exactly as stored, so an exported paused timer still carries its
        // paused_at and accumulated pause in milliseconds.
        EntityKind.TimerState -> db.timerStateQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "running" to it.running, "started_at" to it.started_at,
                    "planned_minutes" to it.planned_minutes, "item_id" to it.item_id,
                    "skill_id" to it.skill_id, "paused_at" to it.paused_at,
                    "paused_accum_ms" to it.paused_accum_ms, "device" to it.device,
                    "created_at" to it.created_at,
                )
            )
        }

        // Every column named in this map, email and bio included, is placed in the payload. A
        // settings column left out of the map is not exported. The pomodoro minute values are
        // copied as stored, with no range check.
        EntityKind.UserProfile -> db.userProfileQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "fullname" to it.fullname, "email" to it.email,
                    "avatar_url" to it.avatar_url, "bio" to it.bio,
                    "language" to it.language, "theme_mode" to it.theme_mode,
                    "finance_default_period" to it.finance_default_period,
                    "finance_default_currency" to it.finance_default_currency,
                    "pomodoro_focus_min" to it.pomodoro_focus_min,
                    "pomodoro_short_break_min" to it.pomodoro_short_break_min,
                    "pomodoro_long_break_min" to it.pomodoro_long_break_min,
                    "notify_habits" to it.notify_habits, "notify_deadlines" to it.notify_deadlines,
                    "notify_pomodoro_end" to it.notify_pomodoro_end,
                    "notify_budget_alerts" to it.notify_budget_alerts,
                    "created_at" to it.created_at,
                )
            )
        }
    }

}
