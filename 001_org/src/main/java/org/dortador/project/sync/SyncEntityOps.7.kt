package org.dortador.project.sync

import com.valriza.db.TeddDatabase

/**
 * Maps each synchronized kind to the queries that rewrite one local row from a RemoteRow.
 */
class SyncEntityOps {

    /**
     * Applique UNE ligne distante à la table locale de [entity] (UPDATE sur l'id).
     * Les valeurs absentes du payload prennent leur valeur par défaut.
     */
    private fun updateFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        // Every branch rewrites the whole row. A key missing from the payload is not left as it
        // was locally. It is replaced by the fallback after ?:, or by null where a nullable column
        // is passed through without one. A payload that carries only the changed fields would
        // therefore wipe all the others.
        val p = row.payload
        // The local row takes the remote row's updatedAt. It does not use the local clock or any
        // updated_at key in the payload, so both sides end up with the same timestamp for this
        // version.
        val now = row.updatedAt
        // Each kind here is applied by an UPDATE keyed on row.id. An UPDATE changes no rows when
        // that id is not present locally, so the local row must already exist. A kind with no
        // branch in this when is not applied at all.
        when (entity) {
            // Every timestamp falls back to 0 when absent, and created_at is rewritten from the
            // payload as well. task_id alone stays null.
            EntityKind.FocusSession -> db.focusSessionQueries.update(
                started_at = p.long("started_at") ?: 0L,
                ended_at = p.long("ended_at") ?: 0L,
                focus_minutes = p.long("focus_minutes") ?: 0L,
                break_minutes = p.long("break_minutes") ?: 0L,
                pomodoros = p.long("pomodoros") ?: 0L,
                task_id = p.str("task_id"),
                created_at = p.long("created_at") ?: 0L,
                updated_at = now,
                id = row.id
            )
            // color, icon and target_hours have non-empty fallbacks, with 1000 for target_hours.
            // The color and icon fallbacks are the same as CompetenceFamily's, whereas most other
            // kinds fall back to "".
            EntityKind.Skill -> db.skillQueries.update(
                name = p.str("name") ?: "",
                color = p.str("color") ?: "#22508A",
                icon = p.str("icon") ?: "book",
                intention = p.str("intention"),
                target_hours = p.long("target_hours") ?: 1000L,
                deadline = p.str("deadline"),
                tags = p.str("tags"),
                pinned = p.long("pinned") ?: 0L,
                archived = p.long("archived") ?: 0L,
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            // skill_id n'est pas porté par l'UPDATE : on le remet via setSkill.
            EntityKind.Project -> {
                db.projectQueries.update(
                    organization_id = p.str("organization_id") ?: "",
                    objective_id = p.str("objective_id"),
                    name = p.str("name") ?: "",
                    description = p.str("description"),
                    objectives = p.str("objectives"),
                    color = p.str("color") ?: "",
                    icon = p.str("icon") ?: "",
                    order_index = p.long("order_index") ?: 0L,
                    updated_at = now,
                    id = row.id
                )
                // This runs after update, on the same row.id. A payload without skill_id sets the
                // link to null rather than keeping the local one.
                db.projectQueries.setSkill(p.str("skill_id"), row.id)
            }
            // is_terminal, like the other 0/1 columns in this method, is stored as a Long. An
            // absent flag becomes 0.
            EntityKind.ProjectStatus -> db.projectStatusQueries.update(
                name = p.str("name") ?: "",
                color = p.str("color") ?: "",
                order_index = p.long("order_index") ?: 0L,
                is_terminal = p.long("is_terminal") ?: 0L,
                updated_at = now,
                id = row.id
            )
            // The parcours statement also keys on row.id. kind, deliverable and acceptance have no
            // fallback, so a payload without them sets them to null locally.
            EntityKind.Task -> {
                db.taskQueries.update(
                    parent_kind = p.str("parent_kind") ?: "",
                    parent_id = p.str("parent_id"),
                    status_id = p.str("status_id"),
                    title = p.str("title") ?: "",
                    description = p.str("description"),
                    status = p.str("status") ?: "",
                    priority = p.str("priority"),
                    effort = p.long("effort"),
                    due_date = p.str("due_date"),
                    estimated_minutes = p.long("estimated_minutes"),
                    real_minutes = p.long("real_minutes"),
                    recurrence = p.str("recurrence"),
                    pomodoro_pool_date = p.str("pomodoro_pool_date"),
                    order_index = p.long("order_index") ?: 0L,
                    completed_at = p.long("completed_at"),
                    updated_at = now,
                    id = row.id
                )
                // Les champs de parcours ne sont pas portés par l'UPDATE : on les
                // remet à part.
                db.taskQueries.setParcoursFields(
                    kind = p.str("kind"),
                    deliverable = p.str("deliverable"),
                    acceptance = p.str("acceptance"),
                    id = row.id
                )
            }
            // ended_at stays null when absent, while started_at falls back to 0.
            EntityKind.PomodoroSession -> db.pomodoroSessionQueries.update(
                date_start = p.str("date_start") ?: "",
                date_end = p.str("date_end"),
                status = p.str("status") ?: "",
                timer_minutes = p.long("timer_minutes") ?: 0L,
                started_at = p.long("started_at") ?: 0L,
                ended_at = p.long("ended_at"),
                created_at = p.long("created_at") ?: 0L,
                updated_at = now,
                id = row.id
            )
            // session_id, source_type and source_id fall back to "" rather than null, so an item
            // whose payload lacks them keeps an empty reference.
            EntityKind.PomodoroItem -> db.pomodoroItemQueries.update(
                session_id = p.str("session_id") ?: "",
                source_type = p.str("source_type") ?: "",
                source_id = p.str("source_id") ?: "",
                custom_title = p.str("custom_title"),
                priority = p.long("priority") ?: 0L,
                order_index = p.long("order_index") ?: 0L,
                completed = p.long("completed") ?: 0L,
                completed_at = p.long("completed_at"),
                estimated_minutes = p.long("estimated_minutes"),
                created_at = p.long("created_at") ?: 0L,
                updated_at = now,
                id = row.id
            )
            EntityKind.PomodoroCheck -> db.pomodoroCheckQueries.update(
                item_id = p.str("item_id") ?: "",
                label = p.str("label") ?: "",
                note = p.str("note"),
                checked = p.long("checked") ?: 0L,
                order_index = p.long("order_index") ?: 0L,
                source_type = p.str("source_type"),
                source_id = p.str("source_id"),
                estimated_minutes = p.long("estimated_minutes"),
                created_at = p.long("created_at") ?: 0L,
                updated_at = now,
                id = row.id
            )
            EntityKind.Organization -> db.organizationQueries.update(
                name = p.str("name") ?: "",
                description = p.str("description"),
                color = p.str("color") ?: "",
                icon = p.str("icon") ?: "",
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            // skill_id and step_id are passed without fallback. A missing key therefore detaches
            // the objective from its skill and its step.
            EntityKind.Objective -> {
                db.objectiveQueries.update(
                    category_id = p.str("category_id"),
                    title = p.str("title") ?: "",
                    description = p.str("description"),
                    motivation = p.str("motivation"),
                    deadline = p.str("deadline"),
                    year = p.long("year"),
                    status = p.str("status") ?: "",
                    progress = p.long("progress") ?: 0L,
                    updated_at = now,
                    id = row.id
                )
                // skill_id / step_id ne sont pas portés par l'UPDATE : on les remet
                // via setSkillAndStep.
                db.objectiveQueries.setSkillAndStep(
                    skill_id = p.str("skill_id"),
                    step_id = p.str("step_id"),
                    id = row.id
                )
            }
            // attempt falls back to 1, so a reflection without that key counts as the first
            // attempt.
            EntityKind.ObjectiveReflection -> db.objectiveReflectionQueries.update(
                objective_id = p.str("objective_id") ?: "",
                attempt = p.long("attempt") ?: 1L,
                text = p.str("text") ?: "",
                missed_deadline = p.str("missed_deadline"),
                updated_at = now,
                id = row.id
            )
            EntityKind.FinanceCategory -> db.financeCategoryQueries.update(
                name = p.str("name") ?: "",
                type = p.str("type") ?: "",
                icon = p.str("icon") ?: "",
                color = p.str("color") ?: "",
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            // This kind goes through updateFromRemote rather than update. balance is taken from
            // the payload, or 0 when absent, and replaces whatever the local account held.
            EntityKind.FinanceAccount -> db.financeAccountQueries.updateFromRemote(
                name = p.str("name") ?: "",
                type = p.str("type") ?: "",
                currency = p.str("currency") ?: "",
                balance = p.long("balance") ?: 0L,
                icon = p.str("icon") ?: "",
                color = p.str("color") ?: "",
                bank = p.str("bank"),
                last4 = p.str("last4"),
                low_threshold = p.long("low_threshold"),
                high_threshold = p.long("high_threshold"),
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            EntityKind.FinanceTransaction -> db.financeTransactionQueries.update(
                date = p.str("date") ?: "",
                account_id = p.str("account_id") ?: "",
                to_account_id = p.str("to_account_id"),
                cat_id = p.str("cat_id"),
                type = p.str("type") ?: "",
                amount = p.long("amount") ?: 0L,
                description = p.str("description"),
                fund_id = p.str("fund_id"),
                updated_at = now,
                id = row.id
            )
            EntityKind.ExpenseList -> {
                // This kind also goes through updateFromRemote. recurrence falls back to "once"
                // and reset_mode to "reset", not to the empty string used for other text columns.
                db.expenseListQueries.updateFromRemote(
                    name = p.str("name") ?: "",
                    description = p.str("description"),
                    status = p.str("status") ?: "",
                    date = p.str("date"),
                    recurrence = p.str("recurrence") ?: "once",
                    next_reset_date = p.str("next_reset_date"),
                    last_reset_date = p.str("last_reset_date"),
                    reset_mode = p.str("reset_mode") ?: "reset",
                    order_index = p.long("order_index") ?: 0L,
                    updated_at = now,
                    id = row.id
                )
            }
            EntityKind.ExpenseListItem -> db.expenseListItemQueries.update(
                name = p.str("name") ?: "",
                planned = p.long("planned") ?: 0L,
                actual = p.long("actual"),
                cat_id = p.str("cat_id"),
                is_done = p.long("is_done") ?: 0L,
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            EntityKind.Category -> db.categoryQueries.update(
                name = p.str("name") ?: "",
                color = p.str("color") ?: "",
                icon = p.str("icon") ?: "",
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            EntityKind.Milestone -> db.milestoneQueries.update(
                title = p.str("title") ?: "",
                description = p.str("description"),
                deadline = p.str("deadline"),
                progress = p.long("progress") ?: 0L,
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            // Flashcard goes through syncUpdate. box falls back to 1, not 0, while due_date falls
            // back to "", so a card without due_date gets an empty date string.
            EntityKind.Flashcard -> db.flashcardQueries.syncUpdate(
                skill_id = p.str("skill_id"),
                front = p.str("front") ?: "",
                back = p.str("back") ?: "",
                note = p.str("note"),
                box = p.long("box") ?: 1L,
                due_date = p.str("due_date") ?: "",
                last_review = p.str("last_review"),
                reviews = p.long("reviews") ?: 0L,
                lapses = p.long("lapses") ?: 0L,
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            EntityKind.Competence -> db.competenceQueries.update(
                family_id = p.str("family_id") ?: "",
                skill_id = p.str("skill_id"),
                name = p.str("name") ?: "",
                description = p.str("description"),
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            EntityKind.CompetenceCriterion -> db.competenceCriterionQueries.update(
                competence_id = p.str("competence_id") ?: "",
                label = p.str("label") ?: "",
                description = p.str("description"),
                level = p.long("level") ?: 0L,
                evaluated_at = p.long("evaluated_at"),
                evaluation_note = p.str("evaluation_note"),
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            EntityKind.CompetenceFamily -> db.competenceFamilyQueries.update(
                name = p.str("name") ?: "",
                description = p.str("description"),
                color = p.str("color") ?: "#22508A",
                icon = p.str("icon") ?: "book",
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            EntityKind.Note -> db.noteQueries.update(
                parent_kind = p.str("parent_kind") ?: "",
                parent_id = p.str("parent_id"),
                title = p.str("title"),
                body = p.str("body") ?: "",
                color = p.str("color"),
                is_pinned = p.long("is_pinned") ?: 0L,
                is_favorite = p.long("is_favorite") ?: 0L,
                tags = p.str("tags"),
                attachments = p.str("attachments"),
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            EntityKind.Notebook -> {
                db.notebookQueries.update(
                    name = p.str("name") ?: "",
                    icon = p.str("icon") ?: "",
                    color = p.str("color") ?: "",
                    parent_id = p.str("parent_id"),
                    order_index = p.long("order_index") ?: 0L,
                    updated_at = now,
                    id = row.id
                )
            }
            // intensity falls back to 5 and outcome to "crossed", rather than to 0 and "".
            EntityKind.CravingObservation -> db.cravingObservationQueries.update(
                habit = p.str("habit") ?: "",
                date = p.str("date") ?: "",
                sensations = p.str("sensations") ?: "",
                zones = p.str("zones") ?: "",
                intensity = p.long("intensity") ?: 5L,
                outcome = p.str("outcome") ?: "crossed",
                updated_at = now,
                id = row.id
            )
            // kind falls back to "other" and currency to "XOF", the same currency fallback as
            // finance_default_currency in UserProfile. value and purchase_price stay null when
            // absent.
            EntityKind.Asset -> db.assetQueries.update(
                name = p.str("name") ?: "",
                kind = p.str("kind") ?: "other",
                currency = p.str("currency") ?: "XOF",
                value = p.long("value"),
                purchase_price = p.long("purchase_price"),
                acquired_date = p.str("acquired_date"),
                valued_at = p.str("valued_at"),
                note = p.str("note"),
                archived = p.long("archived") ?: 0L,
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            EntityKind.AssetValuation -> db.assetValuationQueries.update(
                asset_id = p.str("asset_id") ?: "",
                date = p.str("date") ?: "",
                value = p.long("value") ?: 0L,
                note = p.str("note"),
                updated_at = now,
                id = row.id
            )
            EntityKind.ParcoursStep -> db.parcoursStepQueries.update(
                skill_id = p.str("skill_id") ?: "",
                code = p.str("code") ?: "",
                kind = p.str("kind") ?: "module",
                position = p.long("position") ?: 0L,
                title = p.str("title") ?: "",
                summary = p.str("summary"),
                planned_min = p.long("planned_min") ?: 0L,
                level_name = p.str("level_name"),
                level_desc = p.str("level_desc"),
                project_id = p.str("project_id"),
                updated_at = now,
                id = row.id
            )
            // Les entités à sous-table sont déléguées à leur module de synchro.
            EntityKind.MindMap, EntityKind.MindMapNode, EntityKind.MindMapNodeNote ->
                MindMapSyncOps.updateFromRemote(entity, db, row)
            EntityKind.Attachment -> FileSyncOps.updateFromRemote(entity, db, row)
            EntityKind.Keychain, EntityKind.KeychainItem ->
                VaultSyncOps.updateFromRemote(entity, db, row)
            EntityKind.ExpenseEntry -> ExpenseEntrySyncOps.updateFromRemote(entity, db, row)
            EntityKind.Simulation, EntityKind.SimulationLine ->
                SimulationSyncOps.updateFromRemote(entity, db, row)
            EntityKind.Loan, EntityKind.LoanPayment ->
                LoanSyncOps.updateFromRemote(entity, db, row)
            // TimeBlock and WallCard are each handled by a delegate that receives no entity
            // argument, since each delegate is reached by a single kind.
            EntityKind.TimeBlock -> TimeBlockSyncOps.updateFromRemote(db, row)
            EntityKind.WallCard -> WallSyncOps.updateFromRemote(db, row)
            EntityKind.RelationVault, EntityKind.RelationItem ->
                RelationSyncOps.updateFromRemote(entity, db, row)
            EntityKind.SkillResource -> SkillResourceSyncOps.updateFromRemote(entity, db, row)
            EntityKind.AssistantConversation,
            EntityKind.AssistantMessage -> AssistantSyncOps.updateFromRemote(entity, db, row)
            EntityKind.PortfolioPieceCompetence -> {
                db.portfolioPieceCompetenceQueries.update(
                    piece_id = p.str("piece_id") ?: "",
                    competence_id = p.str("competence_id") ?: "",
                    criterion_id = p.str("criterion_id"),
                    note = p.str("note"),
                    order_index = p.long("order_index") ?: 0L,
                    updated_at = now,
                    id = row.id,
                )
            }
            EntityKind.PortfolioPiece -> {
                db.portfolioPieceQueries.update(
                    title = p.str("title") ?: "",
                    subtitle = p.str("subtitle"),
                    body = p.str("body") ?: "",
                    links = p.str("links"),
                    images = p.str("images"),
                    date_start = p.str("date_start"),
                    date_end = p.str("date_end"),
                    project_id = p.str("project_id"),
                    step_id = p.str("step_id"),
                    status = p.str("status") ?: "draft",
                    pinned = p.long("pinned") ?: 0L,
                    order_index = p.long("order_index") ?: 0L,
                    updated_at = now,
                    id = row.id,
                )
            }
            // planned_minutes falls back to 25, the same value as the pomodoro_focus_min fallback
            // in UserProfile. started_at and paused_at stay null when absent, and paused_accum_ms
            // becomes 0.
            EntityKind.TimerState -> db.timerStateQueries.update(
                running = p.long("running") ?: 0L,
                started_at = p.long("started_at"),
                planned_minutes = p.long("planned_minutes") ?: 25L,
                item_id = p.str("item_id"),
                skill_id = p.str("skill_id"),
                paused_at = p.long("paused_at"),
                paused_accum_ms = p.long("paused_accum_ms") ?: 0L,
                device = p.str("device"),
                updated_at = now,
                id = row.id
            )
            // Missing preferences fall back to fixed values: "fr", "System", Pomodoro lengths of
            // 25, 5 and 15 minutes, and every notify_* flag set to 1. An incomplete profile
            // payload therefore switches all four notification kinds on.
            EntityKind.UserProfile -> db.userProfileQueries.update(
                fullname = p.str("fullname") ?: "",
                email = p.str("email") ?: "",
                avatar_url = p.str("avatar_url") ?: "",
                bio = p.str("bio") ?: "",
                language = p.str("language") ?: "fr",
                theme_mode = p.str("theme_mode") ?: "System",
                finance_default_period = p.str("finance_default_period") ?: "all",
                finance_default_currency = p.str("finance_default_currency") ?: "XOF",
                pomodoro_focus_min = p.long("pomodoro_focus_min") ?: 25L,
                pomodoro_short_break_min = p.long("pomodoro_short_break_min") ?: 5L,
                pomodoro_long_break_min = p.long("pomodoro_long_break_min") ?: 15L,
                notify_habits = p.long("notify_habits") ?: 1L,
                notify_deadlines = p.long("notify_deadlines") ?: 1L,
                notify_pomodoro_end = p.long("notify_pomodoro_end") ?: 1L,
                notify_budget_alerts = p.long("notify_budget_alerts") ?: 1L,
                updated_at = now,
                id = row.id
            )
        }
    }
}
