package org.dortador.project.sync

import androidx.compose.runtime.internal.StabilityInferred

import com.valriza.db.TeddDatabase

@StabilityInferred(parameters = 1)
class SyncEntityOps(
    private val api: SupabaseApi,
    private val db: TeddDatabase,
    private val pictureSync: PictureSync = PictureSync(),
) {
    /** INSERT a remote-only row. */
    private fun insertFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        // str and long yield null for an absent key, which is why every required field carries an
        // elvis default below.
        val p = row.payload
        // There is no else branch, so each new kind needs a branch here; otherwise its remote rows
        // are never written locally. Several kinds are handed to their own SyncOps helpers instead
        // of being inserted inline.
        when (entity) {
            // A missing created_at falls back to row.updatedAt, and updated_at always takes
            // row.updatedAt. With no created_at and an updatedAt of 5000, both columns store 5000.
            // Required text columns fall back to "" and nullable ones stay null.
            EntityKind.Skill -> db.skillQueries.insert(row.id, p.str("name") ?: "", p.str("color") ?: "#22508A", p.str("icon") ?: "book", p.str("intention"), p.long("target_hours") ?: 1000L, p.str("deadline"), p.str("tags"), p.long("pinned") ?: 0L, p.long("archived") ?: 0L, p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.Category -> db.categoryQueries.insert(row.id, p.str("name") ?: "", p.str("color") ?: "", p.str("icon") ?: "", p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.Objective -> {
                db.objectiveQueries.insert(row.id, p.str("category_id"), p.str("title") ?: "", p.str("description"), p.str("motivation"), p.str("deadline"), p.long("year"), p.str("status") ?: "", p.long("progress") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
                // skill_id et step_id sont posés à part, après l'insert.
                db.objectiveQueries.setSkillAndStep(p.str("skill_id"), p.str("step_id"), row.id)
            }
            // attempt defaults to 1, not 0, so a reflection with no attempt counts as the first
            // try.
            EntityKind.ObjectiveReflection -> db.objectiveReflectionQueries.insert(row.id, p.str("objective_id") ?: "", p.long("attempt") ?: 1L, p.str("text") ?: "", p.str("missed_deadline"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.Milestone -> db.milestoneQueries.insert(row.id, p.str("objective_id") ?: "", p.str("title") ?: "", p.str("description"), p.str("deadline"), p.long("progress") ?: 0L, p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.Project -> {
                db.projectQueries.insert(row.id, p.str("organization_id") ?: "", p.str("objective_id"), p.str("name") ?: "", p.str("description"), p.str("objectives"), p.str("color") ?: "", p.str("icon") ?: "", p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
                // Same two-step pattern as the objective branch: skill_id is written by a separate
                // update, so it runs only after the insert has created the row it targets.
                db.projectQueries.setSkill(p.str("skill_id"), row.id)
            }
            EntityKind.ProjectStatus -> db.projectStatusQueries.insert(row.id, p.str("project_id") ?: "", p.str("name") ?: "", p.str("color") ?: "", p.long("order_index") ?: 0L, p.long("is_terminal") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.Task -> {
                db.taskQueries.insert(row.id, p.str("parent_kind") ?: "", p.str("parent_id"), p.str("status_id"), p.str("title") ?: "", p.str("description"), p.str("status") ?: "", p.str("priority"), p.long("effort"), p.str("due_date"), p.long("estimated_minutes"), p.long("real_minutes"), p.str("recurrence"), p.str("pomodoro_pool_date"), p.long("order_index") ?: 0L, p.long("completed_at"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
                // kind, deliverable and acceptance are set by a second statement keyed on row.id,
                // so it has to stay after the insert; placed before it, the update would find no
                // row.
                db.taskQueries.setParcoursFields(p.str("kind"), p.str("deliverable"), p.str("acceptance"), row.id)
            }
            EntityKind.FocusSession -> db.focusSessionQueries.insert(row.id, p.long("started_at") ?: 0L, p.long("ended_at") ?: 0L, p.long("focus_minutes") ?: 0L, p.long("break_minutes") ?: 0L, p.long("pomodoros") ?: 0L, p.str("task_id"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // planned_minutes defaults to 25, the same value as the pomodoro_focus_min default in
            // the profile branch. running and every other flag are stored as 0/1 Longs.
            EntityKind.TimerState -> db.timerStateQueries.insert(row.id, p.long("running") ?: 0L, p.long("started_at"), p.long("planned_minutes") ?: 25L, p.str("item_id"), p.str("skill_id"), p.long("paused_at"), p.long("paused_accum_ms") ?: 0L, p.str("device"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.FinanceAccount -> db.financeAccountQueries.insert(row.id, p.str("name") ?: "", p.str("type") ?: "", p.str("currency") ?: "", p.long("balance") ?: 0L, p.str("icon") ?: "", p.str("color") ?: "", p.str("bank"), p.str("last4"), p.long("low_threshold"), p.long("high_threshold"), p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.FinanceCategory -> db.financeCategoryQueries.insert(row.id, p.str("name") ?: "", p.str("type") ?: "", p.str("icon") ?: "", p.str("color") ?: "", p.long("is_default") ?: 0L, p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // amount is read as a Long and defaults to 0, so a transaction with no amount is
            // stored as zero, not rejected.
            EntityKind.FinanceTransaction -> db.financeTransactionQueries.insert(row.id, p.str("date") ?: "", p.str("account_id") ?: "", p.str("to_account_id"), p.str("cat_id"), p.str("type") ?: "", p.long("amount") ?: 0L, p.str("description"), p.str("fund_id"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.AssistantConversation, EntityKind.AssistantMessage -> AssistantSyncOps.insertFromRemote(entity, db, row)
            EntityKind.RelationVault, EntityKind.RelationItem -> RelationSyncOps.insertFromRemote(entity, db, row)
            EntityKind.SkillResource -> SkillResourceSyncOps.insertFromRemote(entity, db, row)
            EntityKind.Loan, EntityKind.LoanPayment -> LoanSyncOps.insertFromRemote(entity, db, row)
            // color and icon use the same defaults as the Skill branch.
            EntityKind.CompetenceFamily -> db.competenceFamilyQueries.insert(row.id, p.str("name") ?: "", p.str("description"), p.str("color") ?: "#22508A", p.str("icon") ?: "book", p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.Competence -> db.competenceQueries.insert(row.id, p.str("family_id") ?: "", p.str("skill_id"), p.str("name") ?: "", p.str("description"), p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.CompetenceCriterion -> db.competenceCriterionQueries.insert(row.id, p.str("competence_id") ?: "", p.str("label") ?: "", p.str("description"), p.long("level") ?: 0L, p.long("evaluated_at"), p.str("evaluation_note"), p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.PortfolioPiece -> db.portfolioPieceQueries.insert(row.id, p.str("title") ?: "", p.str("subtitle"), p.str("body") ?: "", p.str("links"), p.str("images"), p.str("date_start"), p.str("date_end"), p.str("project_id"), p.str("step_id"), p.str("status") ?: "draft", p.long("pinned") ?: 0L, p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.PortfolioPieceCompetence -> db.portfolioPieceCompetenceQueries.insert(row.id, p.str("piece_id") ?: "", p.str("competence_id") ?: "", p.str("criterion_id"), p.str("note"), p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.ParcoursStep -> db.parcoursStepQueries.insert(row.id, p.str("skill_id") ?: "", p.str("code") ?: "", p.str("kind") ?: "module", p.long("position") ?: 0L, p.str("title") ?: "", p.str("summary"), p.long("planned_min") ?: 0L, p.str("level_name"), p.str("level_desc"), p.str("project_id"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.TimeBlock -> TimeBlockSyncOps.insertFromRemote(db, row)
            EntityKind.WallCard -> WallSyncOps.insertFromRemote(db, row)
            // box defaults to 1 while due_date defaults to "", so a card missing both lands in the
            // first box with an empty due date.
            EntityKind.Flashcard -> db.flashcardQueries.insert(row.id, p.str("skill_id"), p.str("front") ?: "", p.str("back") ?: "", p.str("note"), p.long("box") ?: 1L, p.str("due_date") ?: "", p.str("last_review"), p.long("reviews") ?: 0L, p.long("lapses") ?: 0L, p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.MindMap, EntityKind.MindMapNode, EntityKind.MindMapNodeNote -> MindMapSyncOps.insertFromRemote(entity, db, row)
            EntityKind.Keychain, EntityKind.KeychainItem -> VaultSyncOps.insertFromRemote(entity, db, row)
            EntityKind.ExpenseEntry -> ExpenseEntrySyncOps.insertFromRemote(entity, db, row)
            EntityKind.Organization -> db.organizationQueries.insert(row.id, p.str("name") ?: "", p.str("description"), p.str("color") ?: "", p.str("icon") ?: "", p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.Notebook -> db.notebookQueries.insert(row.id, p.str("name") ?: "", p.str("icon") ?: "", p.str("color") ?: "", p.str("parent_id"), p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.Note -> db.noteQueries.insert(row.id, p.str("parent_kind") ?: "", p.str("parent_id"), p.str("title"), p.str("body") ?: "", p.str("color"), p.long("is_pinned") ?: 0L, p.long("is_favorite") ?: 0L, p.str("tags"), p.str("attachments"), p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // intensity defaults to 5 and outcome to "crossed" when the payload lacks them.
            EntityKind.CravingObservation -> db.cravingObservationQueries.insert(row.id, p.str("habit") ?: "", p.str("date") ?: "", p.str("sensations") ?: "", p.str("zones") ?: "", p.long("intensity") ?: 5L, p.str("outcome") ?: "crossed", p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.PomodoroSession -> db.pomodoroSessionQueries.insert(row.id, p.str("date_start") ?: "", p.str("date_end"), p.str("status") ?: "", p.long("timer_minutes") ?: 0L, p.long("started_at") ?: 0L, p.long("ended_at"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.PomodoroItem -> db.pomodoroItemQueries.insert(row.id, p.str("session_id") ?: "", p.str("source_type") ?: "", p.str("source_id") ?: "", p.str("custom_title"), p.long("priority") ?: 0L, p.long("order_index") ?: 0L, p.long("completed") ?: 0L, p.long("completed_at"), p.long("estimated_minutes"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // This kind goes through insertFull, not insert, and passes the source and estimate
            // columns along with the rest.
            EntityKind.PomodoroCheck -> db.pomodoroCheckQueries.insertFull(row.id, p.str("item_id") ?: "", p.str("label") ?: "", p.str("note"), p.long("checked") ?: 0L, p.long("order_index") ?: 0L, p.str("source_type"), p.str("source_id"), p.long("estimated_minutes"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.ExpenseList -> db.expenseListQueries.insert(row.id, p.str("name") ?: "", p.str("description"), p.str("status") ?: "", p.str("date"), p.str("recurrence") ?: "once", p.str("next_reset_date"), p.str("last_reset_date"), p.str("reset_mode") ?: "reset", p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.ExpenseListItem -> db.expenseListItemQueries.insert(row.id, p.str("list_id") ?: "", p.str("name") ?: "", p.long("planned") ?: 0L, p.long("actual"), p.str("cat_id"), p.long("is_done") ?: 0L, p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.Simulation, EntityKind.SimulationLine -> SimulationSyncOps.insertFromRemote(entity, db, row)
            EntityKind.Asset -> db.assetQueries.insert(row.id, p.str("name") ?: "", p.str("kind") ?: "other", p.str("currency") ?: "XOF", p.long("value"), p.long("purchase_price"), p.str("acquired_date"), p.str("valued_at"), p.str("note"), p.long("archived") ?: 0L, p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.AssetValuation -> db.assetValuationQueries.insert(row.id, p.str("asset_id") ?: "", p.str("date") ?: "", p.long("value") ?: 0L, p.str("note"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.Attachment -> FileSyncOps.insertFromRemote(entity, db, row)
            // The notify_* flags default to 1, so a profile missing them starts with every
            // notification on, unlike most other flags here that default to 0.
            EntityKind.UserProfile -> db.userProfileQueries.insert(row.id, p.str("fullname") ?: "", p.str("email") ?: "", p.str("avatar_url") ?: "", p.str("bio") ?: "", p.str("language") ?: "fr", p.str("theme_mode") ?: "System", p.str("finance_default_period") ?: "all", p.str("finance_default_currency") ?: "XOF", p.long("pomodoro_focus_min") ?: 25L, p.long("pomodoro_short_break_min") ?: 5L, p.long("pomodoro_long_break_min") ?: 15L, p.long("notify_habits") ?: 1L, p.long("notify_deadlines") ?: 1L, p.long("notify_pomodoro_end") ?: 1L, p.long("notify_budget_alerts") ?: 1L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
        }
    }

}
