package org.dortador.project.sync

import com.valriza.db.TeddDatabase

/**
 * The when in selectDirty is an expression with no else branch, so it must cover every EntityKind.
 * Adding a kind fails to compile until it gets a branch here, either inline or routed to a
 * dedicated ops object.
 */
object SyncEntityOps {

    /**
     * Snapshot des lignes "sales" d'une entité. On copie les colonnes
     * en map, une RemoteRow par ligne. Les entités sans requêtes ici sont
     * déléguées à leur *SyncOps dédié.
     */
    fun selectDirty(entity: EntityKind, db: TeddDatabase): List<RemoteRow> = when (entity) {
        // Each branch loads the entity's whole dirty set with one query and holds it in memory. No
        // dirty rows gives an empty list. id, updated_at, is_deleted and deleted_at go into
        // RemoteRow's own properties and never into fields. Every other column, created_at
        // included, goes into fields under its snake_case column name. is_deleted counts as
        // deleted only when it equals 1, so 0, 2 or any other value gives false. Null columns stay
        // in the map as null values rather than being dropped. mapOf keeps insertion order, so the
        // keys come out in the order listed.
        EntityKind.UserProfile -> db.userProfileQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("fullname" to r.fullname, "email" to r.email, "avatar_url" to r.avatar_url, "bio" to r.bio, "language" to r.language, "theme_mode" to r.theme_mode, "finance_default_period" to r.finance_default_period, "finance_default_currency" to r.finance_default_currency, "pomodoro_focus_min" to r.pomodoro_focus_min, "pomodoro_short_break_min" to r.pomodoro_short_break_min, "pomodoro_long_break_min" to r.pomodoro_long_break_min, "notify_habits" to r.notify_habits, "notify_deadlines" to r.notify_deadlines, "notify_pomodoro_end" to r.notify_pomodoro_end, "notify_budget_alerts" to r.notify_budget_alerts, "created_at" to r.created_at))
        }
        // The fields sent for an entity are exactly the keys listed in its branch. A column added
        // to a table is not pushed until its key is added here too.
        EntityKind.Organization -> db.organizationQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("name" to r.name, "description" to r.description, "color" to r.color, "icon" to r.icon, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        EntityKind.Project -> db.projectQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("organization_id" to r.organization_id, "objective_id" to r.objective_id, "name" to r.name, "description" to r.description, "objectives" to r.objectives, "skill_id" to r.skill_id, "color" to r.color, "icon" to r.icon, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        EntityKind.ProjectStatus -> db.projectStatusQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("project_id" to r.project_id, "name" to r.name, "color" to r.color, "order_index" to r.order_index, "is_terminal" to r.is_terminal, "created_at" to r.created_at))
        }
        EntityKind.Notebook -> db.notebookQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("name" to r.name, "icon" to r.icon, "color" to r.color, "parent_id" to r.parent_id, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        EntityKind.Note -> db.noteQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("parent_kind" to r.parent_kind, "parent_id" to r.parent_id, "title" to r.title, "body" to r.body, "color" to r.color, "is_pinned" to r.is_pinned, "is_favorite" to r.is_favorite, "tags" to r.tags, "attachments" to r.attachments, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        EntityKind.ParcoursStep -> db.parcoursStepQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("skill_id" to r.skill_id, "code" to r.code, "kind" to r.kind, "position" to r.position, "title" to r.title, "summary" to r.summary, "planned_min" to r.planned_min, "level_name" to r.level_name, "level_desc" to r.level_desc, "project_id" to r.project_id, "created_at" to r.created_at))
        }
        EntityKind.PortfolioPiece -> db.portfolioPieceQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("title" to r.title, "subtitle" to r.subtitle, "body" to r.body, "links" to r.links, "images" to r.images, "date_start" to r.date_start, "date_end" to r.date_end, "project_id" to r.project_id, "step_id" to r.step_id, "status" to r.status, "pinned" to r.pinned, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        EntityKind.PortfolioPieceCompetence -> db.portfolioPieceCompetenceQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("piece_id" to r.piece_id, "competence_id" to r.competence_id, "criterion_id" to r.criterion_id, "note" to r.note, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        EntityKind.Objective -> db.objectiveQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("category_id" to r.category_id, "title" to r.title, "description" to r.description, "motivation" to r.motivation, "skill_id" to r.skill_id, "step_id" to r.step_id, "deadline" to r.deadline, "year" to r.year, "status" to r.status, "progress" to r.progress, "created_at" to r.created_at))
        }
        EntityKind.ObjectiveReflection -> db.objectiveReflectionQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("objective_id" to r.objective_id, "attempt" to r.attempt, "text" to r.text, "missed_deadline" to r.missed_deadline, "created_at" to r.created_at))
        }
        EntityKind.Milestone -> db.milestoneQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("objective_id" to r.objective_id, "title" to r.title, "description" to r.description, "deadline" to r.deadline, "progress" to r.progress, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        EntityKind.Task -> db.taskQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("parent_kind" to r.parent_kind, "parent_id" to r.parent_id, "status_id" to r.status_id, "title" to r.title, "description" to r.description, "status" to r.status, "priority" to r.priority, "effort" to r.effort, "due_date" to r.due_date, "estimated_minutes" to r.estimated_minutes, "real_minutes" to r.real_minutes, "recurrence" to r.recurrence, "pomodoro_pool_date" to r.pomodoro_pool_date, "kind" to r.kind, "deliverable" to r.deliverable, "acceptance" to r.acceptance, "order_index" to r.order_index, "completed_at" to r.completed_at, "created_at" to r.created_at))
        }
        EntityKind.PomodoroSession -> db.pomodoroSessionQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("date_start" to r.date_start, "date_end" to r.date_end, "status" to r.status, "timer_minutes" to r.timer_minutes, "started_at" to r.started_at, "ended_at" to r.ended_at, "created_at" to r.created_at))
        }
        EntityKind.PomodoroItem -> db.pomodoroItemQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("session_id" to r.session_id, "source_type" to r.source_type, "source_id" to r.source_id, "custom_title" to r.custom_title, "priority" to r.priority, "order_index" to r.order_index, "completed" to r.completed, "completed_at" to r.completed_at, "estimated_minutes" to r.estimated_minutes, "created_at" to r.created_at))
        }
        EntityKind.PomodoroCheck -> db.pomodoroCheckQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("item_id" to r.item_id, "label" to r.label, "note" to r.note, "checked" to r.checked, "order_index" to r.order_index, "source_type" to r.source_type, "source_id" to r.source_id, "estimated_minutes" to r.estimated_minutes, "created_at" to r.created_at))
        }
        EntityKind.Category -> db.categoryQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("name" to r.name, "color" to r.color, "icon" to r.icon, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        EntityKind.Skill -> db.skillQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("name" to r.name, "color" to r.color, "icon" to r.icon, "intention" to r.intention, "target_hours" to r.target_hours, "tags" to r.tags, "pinned" to r.pinned, "deadline" to r.deadline, "archived" to r.archived, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        EntityKind.CompetenceFamily -> db.competenceFamilyQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("name" to r.name, "description" to r.description, "color" to r.color, "icon" to r.icon, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        EntityKind.Competence -> db.competenceQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("family_id" to r.family_id, "skill_id" to r.skill_id, "name" to r.name, "description" to r.description, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        EntityKind.CompetenceCriterion -> db.competenceCriterionQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("competence_id" to r.competence_id, "label" to r.label, "description" to r.description, "level" to r.level, "evaluated_at" to r.evaluated_at, "evaluation_note" to r.evaluation_note, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        EntityKind.FinanceAccount -> db.financeAccountQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("name" to r.name, "type" to r.type, "currency" to r.currency, "balance" to r.balance, "icon" to r.icon, "color" to r.color, "bank" to r.bank, "last4" to r.last4, "low_threshold" to r.low_threshold, "high_threshold" to r.high_threshold, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        EntityKind.FinanceCategory -> db.financeCategoryQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("name" to r.name, "type" to r.type, "icon" to r.icon, "color" to r.color, "is_default" to r.is_default, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        EntityKind.FinanceTransaction -> db.financeTransactionQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("date" to r.date, "account_id" to r.account_id, "to_account_id" to r.to_account_id, "cat_id" to r.cat_id, "type" to r.type, "amount" to r.amount, "description" to r.description, "fund_id" to r.fund_id, "created_at" to r.created_at))
        }
        EntityKind.ExpenseList -> db.expenseListQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("name" to r.name, "description" to r.description, "status" to r.status, "date" to r.date, "recurrence" to r.recurrence, "next_reset_date" to r.next_reset_date, "last_reset_date" to r.last_reset_date, "reset_mode" to r.reset_mode, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // The map key is "actual" but it is read from the property actual_. The key and the
        // property name differ here, so renaming the property must not change the key.
        EntityKind.ExpenseListItem -> db.expenseListItemQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("list_id" to r.list_id, "name" to r.name, "planned" to r.planned, "actual" to r.actual_, "cat_id" to r.cat_id, "is_done" to r.is_done, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        EntityKind.Flashcard -> db.flashcardQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("skill_id" to r.skill_id, "front" to r.front, "back" to r.back, "note" to r.note, "box" to r.box, "due_date" to r.due_date, "last_review" to r.last_review, "reviews" to r.reviews, "lapses" to r.lapses, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        EntityKind.FocusSession -> db.focusSessionQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("started_at" to r.started_at, "ended_at" to r.ended_at, "focus_minutes" to r.focus_minutes, "break_minutes" to r.break_minutes, "pomodoros" to r.pomodoros, "task_id" to r.task_id, "created_at" to r.created_at))
        }
        // As with ExpenseListItem, the key "value" is read from value_. The key stays "value"
        // whatever the property is called.
        EntityKind.Asset -> db.assetQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("name" to r.name, "kind" to r.kind, "currency" to r.currency, "value" to r.value_, "purchase_price" to r.purchase_price, "acquired_date" to r.acquired_date, "valued_at" to r.valued_at, "note" to r.note, "archived" to r.archived, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // Same split as Asset: the key is "value" and the source is value_.
        EntityKind.AssetValuation -> db.assetValuationQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("asset_id" to r.asset_id, "date" to r.date, "value" to r.value_, "note" to r.note, "created_at" to r.created_at))
        }
        EntityKind.CravingObservation -> db.cravingObservationQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("habit" to r.habit, "date" to r.date, "sensations" to r.sensations, "zones" to r.zones, "intensity" to r.intensity, "outcome" to r.outcome, "created_at" to r.created_at))
        }
        EntityKind.TimerState -> db.timerStateQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("running" to r.running, "started_at" to r.started_at, "planned_minutes" to r.planned_minutes, "item_id" to r.item_id, "skill_id" to r.skill_id, "paused_at" to r.paused_at, "paused_accum_ms" to r.paused_accum_ms, "device" to r.device, "created_at" to r.created_at))
        }
        // Attachment rows are not mapped inline. FileSyncOps builds their RemoteRow list.
        EntityKind.Attachment -> FileSyncOps.selectDirty(entity, db)
        // The three mind-map kinds share one handler. The entity is passed along because it is the
        // only thing telling the handler which table to read.
        EntityKind.MindMap, EntityKind.MindMapNode, EntityKind.MindMapNodeNote ->
            MindMapSyncOps.selectDirty(entity, db)
        // Keychain and KeychainItem reach the same call through separate branches. The entity
        // argument is what separates them.
        EntityKind.Keychain -> VaultSyncOps.selectDirty(entity, db)
        EntityKind.KeychainItem -> VaultSyncOps.selectDirty(entity, db)
        // Simulation and SimulationLine go to the same handler, told apart only by the entity
        // argument.
        EntityKind.Simulation -> SimulationSyncOps.selectDirty(entity, db)
        EntityKind.SimulationLine -> SimulationSyncOps.selectDirty(entity, db)
        // Loan and LoanPayment go to the same handler, told apart only by the entity argument.
        EntityKind.Loan -> LoanSyncOps.selectDirty(entity, db)
        EntityKind.LoanPayment -> LoanSyncOps.selectDirty(entity, db)
        EntityKind.ExpenseEntry -> ExpenseEntrySyncOps.selectDirty(entity, db)
        // WallSyncOps is called without the entity, so it serves this one kind only. Routing a
        // second kind here would return wall-card rows for it.
        EntityKind.WallCard -> WallSyncOps.selectDirty(db)
        // RelationVault and RelationItem share a handler and differ only by the entity argument.
        EntityKind.RelationVault -> RelationSyncOps.selectDirty(entity, db)
        EntityKind.RelationItem -> RelationSyncOps.selectDirty(entity, db)
        EntityKind.SkillResource -> SkillResourceSyncOps.selectDirty(entity, db)
        // AssistantConversation and AssistantMessage share a handler and differ only by the entity
        // argument.
        EntityKind.AssistantConversation -> AssistantSyncOps.selectDirty(entity, db)
        EntityKind.AssistantMessage -> AssistantSyncOps.selectDirty(entity, db)
        // Like WallCard, TimeBlockSyncOps receives no entity and serves only this kind.
        EntityKind.TimeBlock -> TimeBlockSyncOps.selectDirty(db)
    }
}
