/*
 * Converts rows between the local SQLDelight tables and the RemoteRow form used for sync, choosing
 * the table for each operation from an EntityKind. On the outgoing side, dirtyQuery and
 * selectDirty pick rows flagged for sync, selectAllForExport reads whole tables, countAll counts
 * that export and markSynced stamps a row once it has been pushed. On the incoming side,
 * applyRemote asks selectByIdAnyState whether the id exists locally, then inserts or updates the
 * columns and finally soft-deletes or restores the row to match the remote isDeleted flag. Kinds
 * that are stored across several tables or need special handling are passed to a dedicated
 * *SyncOps helper. The map keys written when reading rows must match the keys that
 * insertFromRemote and updateFromRemote read back.
 */
package org.dortador.project.sync

import app.cash.sqldelight.Query
import com.valriza.db.TeddDatabase

// Maps each EntityKind to the query that selects its unsynced rows,
// delegating some kinds to their own sync helpers.
object SyncEntityOps {
    /** Query sélectionnant les items modifiés (dirty) d'une entité. */
    fun dirtyQuery(entity: EntityKind, db: TeddDatabase): Query<*> = when (entity) {
        // Each branch returns the selectDirty query without running it. The return type is
        // Query<*>, so queries whose generated row types differ can share one return type, and the
        // caller decides whether to execute or observe the query. This when is the whole function
        // body and has no else, so it must cover every EntityKind. A new kind therefore fails to
        // compile here until it gets a branch.
        EntityKind.Task -> db.taskQueries.selectDirty()
        // Project, like most kinds in this method, maps straight to its generated query object. In
        // these direct branches nothing but the query name changes from one branch to the next.
        EntityKind.Project -> db.projectQueries.selectDirty()
        EntityKind.Skill -> db.skillQueries.selectDirty()
        EntityKind.Category -> db.categoryQueries.selectDirty()
        EntityKind.Competence -> db.competenceQueries.selectDirty()
        EntityKind.CompetenceCriterion -> db.competenceCriterionQueries.selectDirty()
        EntityKind.CompetenceFamily -> db.competenceFamilyQueries.selectDirty()
        EntityKind.Objective -> db.objectiveQueries.selectDirty()
        EntityKind.Milestone -> db.milestoneQueries.selectDirty()
        // ProjectStatus rows are selected on their own, apart from their Project. Nothing here
        // orders a status after its project; the caller decides the order in which kinds are read.
        EntityKind.ProjectStatus -> db.projectStatusQueries.selectDirty()
        EntityKind.UserProfile -> db.userProfileQueries.selectDirty()
        EntityKind.PomodoroSession -> db.pomodoroSessionQueries.selectDirty()
        EntityKind.PomodoroItem -> db.pomodoroItemQueries.selectDirty()
        EntityKind.PomodoroCheck -> db.pomodoroCheckQueries.selectDirty()
        EntityKind.TimerState -> db.timerStateQueries.selectDirty()
        // The three finance kinds (account, category, transaction) each have their own query. They
        // are independent branches here, even though transactions refer to accounts by id.
        EntityKind.FinanceAccount -> db.financeAccountQueries.selectDirty()
        EntityKind.FinanceCategory -> db.financeCategoryQueries.selectDirty()
        EntityKind.FinanceTransaction -> db.financeTransactionQueries.selectDirty()
        EntityKind.ExpenseList -> db.expenseListQueries.selectDirty()
        EntityKind.ExpenseListItem -> db.expenseListItemQueries.selectDirty()
        EntityKind.Note -> db.noteQueries.selectDirty()
        EntityKind.Notebook -> db.notebookQueries.selectDirty()
        EntityKind.Organization -> db.organizationQueries.selectDirty()
        EntityKind.FocusSession -> db.focusSessionQueries.selectDirty()
        EntityKind.Flashcard -> db.flashcardQueries.selectDirty()
        EntityKind.CravingObservation -> db.cravingObservationQueries.selectDirty()
        EntityKind.ObjectiveReflection -> db.objectiveReflectionQueries.selectDirty()
        EntityKind.PortfolioPiece -> db.portfolioPieceQueries.selectDirty()
        EntityKind.PortfolioPieceCompetence -> db.portfolioPieceCompetenceQueries.selectDirty()
        EntityKind.Asset -> db.assetQueries.selectDirty()
        EntityKind.AssetValuation -> db.assetValuationQueries.selectDirty()
        // The three mind map kinds share one helper call, and the kind is passed along so the
        // helper knows which of the three was asked for. This grouping pattern repeats in every
        // dispatcher below.
        EntityKind.MindMap, EntityKind.MindMapNode, EntityKind.MindMapNodeNote -> MindMapSyncOps.dirtyQuery(entity, db)
        // Attachment is the only kind that goes to FileSyncOps. It is passed the entity although
        // it handles a single kind here.
        EntityKind.Attachment -> FileSyncOps.dirtyQuery(entity, db)
        // Keychain and KeychainItem both go to VaultSyncOps, and the helper receives the kind so
        // it can tell the two apart.
        EntityKind.Keychain, EntityKind.KeychainItem -> VaultSyncOps.dirtyQuery(entity, db)
        // ExpenseEntry is handled by its own helper. Nothing is read from the expenseList tables
        // here, even though those kinds sit next to it in the domain.
        EntityKind.ExpenseEntry -> ExpenseEntrySyncOps.dirtyQuery(entity, db)
        // Simulations and their lines go to one helper together. The same pairing is used in every
        // other dispatcher in this object.
        EntityKind.Simulation, EntityKind.SimulationLine -> SimulationSyncOps.dirtyQuery(entity, db)
        // Loans and loan payments are grouped the same way, and the kind is passed on.
        EntityKind.Loan, EntityKind.LoanPayment -> LoanSyncOps.dirtyQuery(entity, db)
        // TimeBlockSyncOps and WallSyncOps take only the database, with no kind argument. This
        // differs from the other helpers, and their branches in the methods below follow the same
        // shorter signature.
        EntityKind.TimeBlock -> TimeBlockSyncOps.dirtyQuery(db)
        // WallCard uses the same db-only signature as TimeBlock.
        EntityKind.WallCard -> WallSyncOps.dirtyQuery(db)
        // Relation vaults and items share one helper, and the kind is passed on.
        EntityKind.RelationVault, EntityKind.RelationItem -> RelationSyncOps.dirtyQuery(entity, db)
        // SkillResource goes to a separate helper even though it relates to Skill, which uses the
        // generated query above.
        EntityKind.SkillResource -> SkillResourceSyncOps.dirtyQuery(entity, db)
        // Assistant conversations and messages share one helper, and the kind tells them apart.
        EntityKind.AssistantConversation, EntityKind.AssistantMessage -> AssistantSyncOps.dirtyQuery(entity, db)
        // ParcoursStep uses its own generated query even though it is listed after the delegated
        // kinds. Each constant appears in only one branch, so the position of a branch in this
        // when does not change the result.
        EntityKind.ParcoursStep -> db.parcoursStepQueries.selectDirty()
    }


    /**
     * Snapshot des lignes "sales" d'une entité. On copie les colonnes
     * en map, une RemoteRow par ligne. Les entités sans requêtes ici sont
     * déléguées à leur *SyncOps dédié.
     */
    fun selectDirty(entity: EntityKind, db: TeddDatabase): List<RemoteRow> = when (entity) {
        // Each branch runs its query with executeAsList, so the result is a materialised list that
        // later local edits do not change. is_deleted becomes a Boolean by comparing it with 1L: 1
        // gives true, 0 gives false, and any other stored value, such as 2, also gives false. id,
        // updated_at and deleted_at go into the RemoteRow header rather than into the map.
        EntityKind.UserProfile -> db.userProfileQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("fullname" to r.fullname, "email" to r.email, "avatar_url" to r.avatar_url, "bio" to r.bio, "language" to r.language, "theme_mode" to r.theme_mode, "finance_default_period" to r.finance_default_period, "finance_default_currency" to r.finance_default_currency, "pomodoro_focus_min" to r.pomodoro_focus_min, "pomodoro_short_break_min" to r.pomodoro_short_break_min, "pomodoro_long_break_min" to r.pomodoro_long_break_min, "notify_habits" to r.notify_habits, "notify_deadlines" to r.notify_deadlines, "notify_pomodoro_end" to r.notify_pomodoro_end, "notify_budget_alerts" to r.notify_budget_alerts, "created_at" to r.created_at))
        }
        // Map keys in every branch are the column names that insertFromRemote and updateFromRemote
        // later read with p.str or p.long. Renaming a key on one side only makes the receiving
        // side look up a key that the map does not hold.
        EntityKind.Organization -> db.organizationQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("name" to r.name, "description" to r.description, "color" to r.color, "icon" to r.icon, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // Project sends skill_id along with the other columns. On the receiving side, skill_id is
        // written by a separate setSkill call after the main insert or update.
        EntityKind.Project -> db.projectQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("organization_id" to r.organization_id, "objective_id" to r.objective_id, "name" to r.name, "description" to r.description, "objectives" to r.objectives, "skill_id" to r.skill_id, "color" to r.color, "icon" to r.icon, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // ProjectStatus sends project_id. updateFromRemote does not pass project_id to its update
        // query, so in this object only insertFromRemote uses it.
        EntityKind.ProjectStatus -> db.projectStatusQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("project_id" to r.project_id, "name" to r.name, "color" to r.color, "order_index" to r.order_index, "is_terminal" to r.is_terminal, "created_at" to r.created_at))
        }
        // Notebooks carry parent_id, which points into the same table. Rows come out in whatever
        // order the query returns them, and nothing here sorts parents before children.
        EntityKind.Notebook -> db.notebookQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("name" to r.name, "icon" to r.icon, "color" to r.color, "parent_id" to r.parent_id, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // Notes carry parent_kind together with parent_id. tags and attachments are copied exactly
        // as stored, with no parsing.
        EntityKind.Note -> db.noteQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("parent_kind" to r.parent_kind, "parent_id" to r.parent_id, "title" to r.title, "body" to r.body, "color" to r.color, "is_pinned" to r.is_pinned, "is_favorite" to r.is_favorite, "tags" to r.tags, "attachments" to r.attachments, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // ParcoursStep keys match, in name and spelling, the parameters given to
        // parcoursStepQueries.insert and update further down, including the optional project_id.
        EntityKind.ParcoursStep -> db.parcoursStepQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("skill_id" to r.skill_id, "code" to r.code, "kind" to r.kind, "position" to r.position, "title" to r.title, "summary" to r.summary, "planned_min" to r.planned_min, "level_name" to r.level_name, "level_desc" to r.level_desc, "project_id" to r.project_id, "created_at" to r.created_at))
        }
        // PortfolioPiece sends status exactly as stored. The receiving side puts "draft" in its
        // place only when the key yields no value.
        EntityKind.PortfolioPiece -> db.portfolioPieceQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("title" to r.title, "subtitle" to r.subtitle, "body" to r.body, "links" to r.links, "images" to r.images, "date_start" to r.date_start, "date_end" to r.date_end, "project_id" to r.project_id, "step_id" to r.step_id, "status" to r.status, "pinned" to r.pinned, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // PortfolioPieceCompetence rows join a piece to a competence, with an optional
        // criterion_id. Each join row has its own id and is synced on its own.
        EntityKind.PortfolioPieceCompetence -> db.portfolioPieceCompetenceQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("piece_id" to r.piece_id, "competence_id" to r.competence_id, "criterion_id" to r.criterion_id, "note" to r.note, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // Objective reads skill_id and step_id like any other column. The receiving side writes
        // them through setSkillAndStep, apart from the main insert or update.
        EntityKind.Objective -> db.objectiveQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("category_id" to r.category_id, "title" to r.title, "description" to r.description, "motivation" to r.motivation, "skill_id" to r.skill_id, "step_id" to r.step_id, "deadline" to r.deadline, "year" to r.year, "status" to r.status, "progress" to r.progress, "created_at" to r.created_at))
        }
        // ObjectiveReflection sends attempt as stored. On receipt, a missing attempt becomes 1 in
        // both insert and update.
        EntityKind.ObjectiveReflection -> db.objectiveReflectionQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("objective_id" to r.objective_id, "attempt" to r.attempt, "text" to r.text, "missed_deadline" to r.missed_deadline, "created_at" to r.created_at))
        }
        // Milestone sends objective_id. The milestone update below does not pass objective_id, so
        // in this object only the insert writes it from the remote value.
        EntityKind.Milestone -> db.milestoneQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("objective_id" to r.objective_id, "title" to r.title, "description" to r.description, "deadline" to r.deadline, "progress" to r.progress, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // Task has the largest map in this method, with nineteen keys. kind, deliverable and
        // acceptance are among them, and the receiving side writes those three through
        // setParcoursFields, not through the main insert or update.
        EntityKind.Task -> db.taskQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("parent_kind" to r.parent_kind, "parent_id" to r.parent_id, "status_id" to r.status_id, "title" to r.title, "description" to r.description, "status" to r.status, "priority" to r.priority, "effort" to r.effort, "due_date" to r.due_date, "estimated_minutes" to r.estimated_minutes, "real_minutes" to r.real_minutes, "recurrence" to r.recurrence, "pomodoro_pool_date" to r.pomodoro_pool_date, "kind" to r.kind, "deliverable" to r.deliverable, "acceptance" to r.acceptance, "order_index" to r.order_index, "completed_at" to r.completed_at, "created_at" to r.created_at))
        }
        // PomodoroSession sends date_start/date_end and started_at/ended_at as separate pairs,
        // copied without checking them against each other. On receipt, the string dates and the
        // numeric times get different fallbacks.
        EntityKind.PomodoroSession -> db.pomodoroSessionQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("date_start" to r.date_start, "date_end" to r.date_end, "status" to r.status, "timer_minutes" to r.timer_minutes, "started_at" to r.started_at, "ended_at" to r.ended_at, "created_at" to r.created_at))
        }
        // PomodoroItem sends source_type and source_id as stored. On receipt, both insert and
        // update put an empty string in place of a missing value for either one.
        EntityKind.PomodoroItem -> db.pomodoroItemQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("session_id" to r.session_id, "source_type" to r.source_type, "source_id" to r.source_id, "custom_title" to r.custom_title, "priority" to r.priority, "order_index" to r.order_index, "completed" to r.completed, "completed_at" to r.completed_at, "estimated_minutes" to r.estimated_minutes, "created_at" to r.created_at))
        }
        // PomodoroCheck also carries source_type and source_id. Unlike PomodoroItem, both stay
        // nullable when they are received.
        EntityKind.PomodoroCheck -> db.pomodoroCheckQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("item_id" to r.item_id, "label" to r.label, "note" to r.note, "checked" to r.checked, "order_index" to r.order_index, "source_type" to r.source_type, "source_id" to r.source_id, "estimated_minutes" to r.estimated_minutes, "created_at" to r.created_at))
        }
        // Category carries only the common display columns plus order_index and created_at.
        EntityKind.Category -> db.categoryQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("name" to r.name, "color" to r.color, "icon" to r.icon, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // Skill sends target_hours, pinned and archived as stored. On receipt, the defaults are
        // 1000 for target_hours and 0 for both flags.
        EntityKind.Skill -> db.skillQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("name" to r.name, "color" to r.color, "icon" to r.icon, "intention" to r.intention, "target_hours" to r.target_hours, "tags" to r.tags, "pinned" to r.pinned, "deadline" to r.deadline, "archived" to r.archived, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // CompetenceFamily has the same shape as Organization. On receipt, its color and icon
        // fallbacks match Skill's, not Organization's empty strings.
        EntityKind.CompetenceFamily -> db.competenceFamilyQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("name" to r.name, "description" to r.description, "color" to r.color, "icon" to r.icon, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // Competence carries both family_id and skill_id. On receipt, family_id falls back to an
        // empty string, while skill_id stays nullable.
        EntityKind.Competence -> db.competenceQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("family_id" to r.family_id, "skill_id" to r.skill_id, "name" to r.name, "description" to r.description, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // CompetenceCriterion sends level and evaluated_at as numbers. evaluated_at stays nullable
        // on receipt, and level defaults to 0.
        EntityKind.CompetenceCriterion -> db.competenceCriterionQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("competence_id" to r.competence_id, "label" to r.label, "description" to r.description, "level" to r.level, "evaluated_at" to r.evaluated_at, "evaluation_note" to r.evaluation_note, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // FinanceAccount sends balance together with the optional bank, last4 and threshold
        // columns. On receipt, only balance gets a numeric fallback (0).
        EntityKind.FinanceAccount -> db.financeAccountQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("name" to r.name, "type" to r.type, "currency" to r.currency, "balance" to r.balance, "icon" to r.icon, "color" to r.color, "bank" to r.bank, "last4" to r.last4, "low_threshold" to r.low_threshold, "high_threshold" to r.high_threshold, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // FinanceCategory sends is_default. The insert below reads it, but the update call does
        // not pass it.
        EntityKind.FinanceCategory -> db.financeCategoryQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("name" to r.name, "type" to r.type, "icon" to r.icon, "color" to r.color, "is_default" to r.is_default, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // FinanceTransaction sends to_account_id and fund_id beside account_id. On receipt,
        // account_id falls back to an empty string, while the other two stay nullable.
        EntityKind.FinanceTransaction -> db.financeTransactionQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("date" to r.date, "account_id" to r.account_id, "to_account_id" to r.to_account_id, "cat_id" to r.cat_id, "type" to r.type, "amount" to r.amount, "description" to r.description, "fund_id" to r.fund_id, "created_at" to r.created_at))
        }
        // ExpenseList sends its reset-related columns (recurrence, next/last reset dates,
        // reset_mode). On receipt, recurrence and reset_mode have fixed fallbacks.
        EntityKind.ExpenseList -> db.expenseListQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("name" to r.name, "description" to r.description, "status" to r.status, "date" to r.date, "recurrence" to r.recurrence, "next_reset_date" to r.next_reset_date, "last_reset_date" to r.last_reset_date, "reset_mode" to r.reset_mode, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // The generated property is actual_ but the key written is "actual", which is the key
        // insertFromRemote and updateFromRemote read back. The map key and the column name
        // therefore differ for this field.
        EntityKind.ExpenseListItem -> db.expenseListItemQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("list_id" to r.list_id, "name" to r.name, "planned" to r.planned, "actual" to r.actual_, "cat_id" to r.cat_id, "is_done" to r.is_done, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // Flashcard sends box, due_date and the review counters as stored. On receipt, box
        // defaults to 1 and the counters default to 0.
        EntityKind.Flashcard -> db.flashcardQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("skill_id" to r.skill_id, "front" to r.front, "back" to r.back, "note" to r.note, "box" to r.box, "due_date" to r.due_date, "last_review" to r.last_review, "reviews" to r.reviews, "lapses" to r.lapses, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // FocusSession sends task_id as an optional link. The minute and pomodoro counts go out as
        // plain numbers.
        EntityKind.FocusSession -> db.focusSessionQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("started_at" to r.started_at, "ended_at" to r.ended_at, "focus_minutes" to r.focus_minutes, "break_minutes" to r.break_minutes, "pomodoros" to r.pomodoros, "task_id" to r.task_id, "created_at" to r.created_at))
        }
        // Asset's generated property is value_, but the key is "value". The receiving branches
        // read p.long("value"), so the map key and the column name differ here too.
        EntityKind.Asset -> db.assetQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("name" to r.name, "kind" to r.kind, "currency" to r.currency, "value" to r.value_, "purchase_price" to r.purchase_price, "acquired_date" to r.acquired_date, "valued_at" to r.valued_at, "note" to r.note, "archived" to r.archived, "order_index" to r.order_index, "created_at" to r.created_at))
        }
        // AssetValuation uses the same value_ to "value" mapping as Asset.
        EntityKind.AssetValuation -> db.assetValuationQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("asset_id" to r.asset_id, "date" to r.date, "value" to r.value_, "note" to r.note, "created_at" to r.created_at))
        }
        // CravingObservation sends sensations and zones as stored strings. On receipt, intensity
        // falls back to 5 and outcome to "crossed".
        EntityKind.CravingObservation -> db.cravingObservationQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("habit" to r.habit, "date" to r.date, "sensations" to r.sensations, "zones" to r.zones, "intensity" to r.intensity, "outcome" to r.outcome, "created_at" to r.created_at))
        }
        // TimerState sends paused_accum_ms and device along with the run state. On receipt,
        // planned_minutes defaults to 25 when the key is absent.
        EntityKind.TimerState -> db.timerStateQueries.selectDirty().executeAsList().map { r ->
            RemoteRow(id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
                fields = mapOf("running" to r.running, "started_at" to r.started_at, "planned_minutes" to r.planned_minutes, "item_id" to r.item_id, "skill_id" to r.skill_id, "paused_at" to r.paused_at, "paused_accum_ms" to r.paused_accum_ms, "device" to r.device, "created_at" to r.created_at))
        }
        // From here on, each kind without a direct branch returns the helper's own
        // List<RemoteRow>. Some kinds are split into one branch each, but they make the same call
        // as a grouped branch would.
        EntityKind.Attachment -> FileSyncOps.selectDirty(entity, db)
        EntityKind.MindMap, EntityKind.MindMapNode, EntityKind.MindMapNodeNote ->
            MindMapSyncOps.selectDirty(entity, db)
        // Keychain and KeychainItem have separate branches that make the same call. The entity
        // argument is the only thing that tells the helper which table to read.
        EntityKind.Keychain -> VaultSyncOps.selectDirty(entity, db)
        EntityKind.KeychainItem -> VaultSyncOps.selectDirty(entity, db)
        EntityKind.Simulation -> SimulationSyncOps.selectDirty(entity, db)
        EntityKind.SimulationLine -> SimulationSyncOps.selectDirty(entity, db)
        EntityKind.Loan -> LoanSyncOps.selectDirty(entity, db)
        EntityKind.LoanPayment -> LoanSyncOps.selectDirty(entity, db)
        EntityKind.ExpenseEntry -> ExpenseEntrySyncOps.selectDirty(entity, db)
        // WallCard and TimeBlock helpers take only the database, matching their dirtyQuery
        // branches.
        EntityKind.WallCard -> WallSyncOps.selectDirty(db)
        EntityKind.RelationVault -> RelationSyncOps.selectDirty(entity, db)
        EntityKind.RelationItem -> RelationSyncOps.selectDirty(entity, db)
        EntityKind.SkillResource -> SkillResourceSyncOps.selectDirty(entity, db)
        EntityKind.AssistantConversation -> AssistantSyncOps.selectDirty(entity, db)
        EntityKind.AssistantMessage -> AssistantSyncOps.selectDirty(entity, db)
        // TimeBlock is the last branch. As in dirtyQuery, this when has no else, so a kind missing
        // here stops compilation.
        EntityKind.TimeBlock -> TimeBlockSyncOps.selectDirty(db)
    }


    // ────────────────────────────────────────────────────────────────────────
    // SELECT ALL FOR EXPORT
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Reads every row of the given entity kind from the database, deleted ones included,
     * and turns each into a remote row for export.
     */
    fun selectAllForExport(entity: EntityKind, db: TeddDatabase): List<RemoteRow> = when (entity) {
        // Each branch uses the same column-to-key mapping as the matching selectDirty branch, but
        // starts from selectAll and fills payload. Editing one key list without the other makes
        // the export and the sync push send different columns for that kind.
        EntityKind.Asset -> db.assetQueries.selectAll().executeAsList().map {
            // isDeleted uses the same 1L comparison as in selectDirty, so a soft-deleted row is
            // exported with its flag and deletedAt rather than left out.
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

        // AssetValuation maps value_ to "value" here too, keeping export payloads readable by
        // insertFromRemote.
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

        // The branches are listed roughly in alphabetical order, unlike selectDirty. Each constant
        // still appears in only one branch, so the order changes nothing.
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

        // Competence exports both family_id and skill_id, as selectDirty does.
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

        // CompetenceCriterion exports the same eight keys as its selectDirty branch.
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

        // CompetenceFamily exports its display columns and order_index.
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

        // CravingObservation sends the same seven keys as in selectDirty.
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

        // ExpenseList exports all reset-related columns, so an export keeps the reset schedule.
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

        // ExpenseListItem writes the actual_ property under "actual" here as well.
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

        // In FinanceAccount's map the keys are listed one per line but are the same twelve as in
        // selectDirty.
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

        // FinanceCategory exports is_default. It is written back only when a row is inserted, not
        // when one is updated.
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

        // FinanceTransaction exports nine keys, the same set as its selectDirty branch.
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

        // Flashcard exports the review state (box, due_date, last_review, reviews, lapses) so it
        // can be rebuilt when read back.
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

        // FocusSession exports the same seven keys as in selectDirty.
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

        // Milestone exports objective_id even though the update path does not write it.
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

        // Note exports parent_kind and parent_id together, as in selectDirty.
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

        // Notebook exports parent_id, which refers to another notebook row in the same export.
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

        // Objective exports skill_id and step_id in the payload. Import writes them through
        // setSkillAndStep after the main statement.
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

        // ObjectiveReflection exports five keys, the same as in selectDirty.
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

        // Organization exports its six keys.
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

        // ParcoursStep exports eleven keys, including project_id.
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

        // PomodoroCheck exports its nullable source_type, source_id and estimated_minutes
        // alongside the fixed columns.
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

        // PomodoroItem exports ten keys, matching its selectDirty branch.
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

        // PomodoroSession exports both its date strings and its numeric start/end times.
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

        // PortfolioPiece exports status and pinned. Import falls back to "draft" and 0 for these.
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

        // The delegated kinds are placed here in the middle of the when. Because each constant is
        // matched once, moving these branches changes nothing. Each helper's selectAll returns
        // RemoteRow lists directly.
        EntityKind.MindMap, EntityKind.MindMapNode, EntityKind.MindMapNodeNote -> MindMapSyncOps.selectAll(entity, db)
        EntityKind.Attachment -> FileSyncOps.selectAll(entity, db)
        EntityKind.Keychain, EntityKind.KeychainItem -> VaultSyncOps.selectAll(entity, db)
        EntityKind.ExpenseEntry -> ExpenseEntrySyncOps.selectAll(entity, db)
        EntityKind.Simulation, EntityKind.SimulationLine -> SimulationSyncOps.selectAll(entity, db)
        EntityKind.Loan, EntityKind.LoanPayment -> LoanSyncOps.selectAll(entity, db)
        // TimeBlock and WallCard use the db-only helper signature here as well.
        EntityKind.TimeBlock -> TimeBlockSyncOps.selectAll(db)
        EntityKind.WallCard -> WallSyncOps.selectAll(db)
        EntityKind.RelationVault, EntityKind.RelationItem -> RelationSyncOps.selectAll(entity, db)
        EntityKind.SkillResource -> SkillResourceSyncOps.selectAll(entity, db)
        EntityKind.AssistantConversation, EntityKind.AssistantMessage -> AssistantSyncOps.selectAll(entity, db)

        // PortfolioPieceCompetence exports its join columns. Its key list matches selectDirty.
        EntityKind.PortfolioPieceCompetence -> db.portfolioPieceCompetenceQueries.selectAll().executeAsList().map {
            RemoteRow(
                id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
                payload = mapOf(
                    "piece_id" to it.piece_id, "competence_id" to it.competence_id, "criterion_id" to it.criterion_id,
                    "note" to it.note, "order_index" to it.order_index, "created_at" to it.created_at,
                )
            )
        }

        // Project exports skill_id beside objective_id and organization_id.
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

        // ProjectStatus exports project_id, which only the insert path reads back.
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

        // Task exports the same nineteen keys as its selectDirty branch, including the three
        // written through setParcoursFields.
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

        // TimerState exports device and paused_accum_ms together with the run flags.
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

        // UserProfile exports its preference columns one per key. On receipt, each one has its own
        // fallback in insertFromRemote and updateFromRemote.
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

    // Row count for an entity kind and the marking of rows as synced, dispatched per entity
    // kind to the matching queries or to the dedicated sync helpers.

    fun countAll(entity: EntityKind, db: TeddDatabase): Int = selectAllForExport(entity, db).size

    /**
     * Stamps a single pushed row with syncedAt. Every generated markSynced query in the direct
     * branches takes (syncedAt, id, updatedAt), which is not the order of this method's
     * parameters. Both syncedAt and updatedAt are Long, so swapping them still compiles, while
     * misplacing the String id does not.
     */
    fun markSynced(entity: EntityKind, db: TeddDatabase, id: String, updatedAt: Long, syncedAt: Long) {
        // This when is a statement rather than the function body. Add a branch for each new kind
        // here as well as in the expression-bodied dispatchers.
        when (entity) {
            // The id and updatedAt of the pushed row are forwarded together, so the query receives
            // the exact version that was sent, not just the id.
            EntityKind.Organization -> db.organizationQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.Competence -> db.competenceQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.CompetenceFamily -> db.competenceFamilyQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.CompetenceCriterion -> db.competenceCriterionQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.Objective -> db.objectiveQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.ObjectiveReflection -> db.objectiveReflectionQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.CravingObservation -> db.cravingObservationQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.FinanceCategory -> db.financeCategoryQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.ParcoursStep -> db.parcoursStepQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.Notebook -> db.notebookQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.Note -> db.noteQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.PortfolioPiece -> db.portfolioPieceQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.PomodoroSession -> db.pomodoroSessionQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.PomodoroItem -> db.pomodoroItemQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.PomodoroCheck -> db.pomodoroCheckQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.Flashcard -> db.flashcardQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.Milestone -> db.milestoneQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.ProjectStatus -> db.projectStatusQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.Project -> db.projectQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.UserProfile -> db.userProfileQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.Task -> db.taskQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.Skill -> db.skillQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.TimerState -> db.timerStateQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.FocusSession -> db.focusSessionQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.ExpenseListItem -> db.expenseListItemQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.ExpenseList -> db.expenseListQueries.markSynced(syncedAt, id, updatedAt)
            // Delegated kinds receive the arguments in this method's own order (entity, db, id,
            // updatedAt, syncedAt). Only the generated queries use the reordered form.
            EntityKind.MindMap, EntityKind.MindMapNode, EntityKind.MindMapNodeNote ->
                MindMapSyncOps.markSynced(entity, db, id, updatedAt, syncedAt)
            EntityKind.Attachment -> FileSyncOps.markSynced(entity, db, id, updatedAt, syncedAt)
            EntityKind.Keychain, EntityKind.KeychainItem ->
                VaultSyncOps.markSynced(entity, db, id, updatedAt, syncedAt)
            EntityKind.ExpenseEntry ->
                ExpenseEntrySyncOps.markSynced(entity, db, id, updatedAt, syncedAt)
            EntityKind.Simulation, EntityKind.SimulationLine ->
                SimulationSyncOps.markSynced(entity, db, id, updatedAt, syncedAt)
            EntityKind.Loan, EntityKind.LoanPayment ->
                LoanSyncOps.markSynced(entity, db, id, updatedAt, syncedAt)
            // TimeBlock and WallCard again take no kind argument.
            EntityKind.TimeBlock -> TimeBlockSyncOps.markSynced(db, id, updatedAt, syncedAt)
            EntityKind.WallCard -> WallSyncOps.markSynced(db, id, updatedAt, syncedAt)
            EntityKind.RelationVault, EntityKind.RelationItem ->
                RelationSyncOps.markSynced(entity, db, id, updatedAt, syncedAt)
            EntityKind.SkillResource -> SkillResourceSyncOps.markSynced(entity, db, id, updatedAt, syncedAt)
            EntityKind.AssistantConversation, EntityKind.AssistantMessage ->
                AssistantSyncOps.markSynced(entity, db, id, updatedAt, syncedAt)
            // The last six direct kinds come after the delegated block. They use the same
            // (syncedAt, id, updatedAt) call shape as the branches above.
            EntityKind.Category -> db.categoryQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.Asset -> db.assetQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.AssetValuation -> db.assetValuationQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.PortfolioPieceCompetence -> db.portfolioPieceCompetenceQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.FinanceAccount -> db.financeAccountQueries.markSynced(syncedAt, id, updatedAt)
            // FinanceTransaction is the last branch. Nothing is returned, and the outcome depends
            // only on what the query does.
            EntityKind.FinanceTransaction -> db.financeTransactionQueries.markSynced(syncedAt, id, updatedAt)
        }
    }


    /**
     * Looks up a single row by id, whatever its deletion state, and keeps only updated_at and the
     * is_deleted flag. executeAsOneOrNull returns null when there is no row and throws if the
     * query yields more than one. For example, a stored row with updated_at 500 and is_deleted 1
     * gives LocalSnapshot(500, true).
     */
    fun selectByIdAnyState(entity: EntityKind, db: TeddDatabase, id: String): LocalSnapshot? = when (entity) {
        // Each direct branch has the same shape: query, one-or-null, then let builds the snapshot,
        // so a missing row short-circuits to null without calling LocalSnapshot.
        EntityKind.Asset ->
            db.assetQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.AssetValuation ->
            db.assetValuationQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.Category ->
            db.categoryQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.Competence ->
            db.competenceQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.CompetenceCriterion ->
            db.competenceCriterionQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.CompetenceFamily ->
            db.competenceFamilyQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.CravingObservation ->
            db.cravingObservationQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.ExpenseList ->
            db.expenseListQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.ExpenseListItem ->
            db.expenseListItemQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        // FinanceAccount uses the same lookup shape. Its selectByIdAnyState query is separate from
        // the updateFromRemote query used later for this kind.
        EntityKind.FinanceAccount ->
            db.financeAccountQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.FinanceCategory ->
            db.financeCategoryQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.FinanceTransaction ->
            db.financeTransactionQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.Flashcard ->
            db.flashcardQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.FocusSession ->
            db.focusSessionQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.Milestone ->
            db.milestoneQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.Note ->
            db.noteQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.Notebook ->
            db.notebookQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.Objective ->
            db.objectiveQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.ObjectiveReflection ->
            db.objectiveReflectionQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.Organization ->
            db.organizationQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.ParcoursStep ->
            db.parcoursStepQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.PomodoroCheck ->
            db.pomodoroCheckQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.PomodoroItem ->
            db.pomodoroItemQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.PomodoroSession ->
            db.pomodoroSessionQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        // PortfolioPiece is the last direct branch before the delegated ones. Past this point,
        // helpers build their own LocalSnapshot or return null.
        EntityKind.PortfolioPiece ->
            db.portfolioPieceQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        // Mind map tables: delegated to MindMapSyncOps.
        EntityKind.MindMap,
        EntityKind.MindMapNode,
        EntityKind.MindMapNodeNote -> MindMapSyncOps.selectByIdAnyState(entity, db, id)
        // Attachments: delegated to FileSyncOps.
        EntityKind.Attachment -> FileSyncOps.selectByIdAnyState(entity, db, id)
        // Vault: keychains and their items — see VaultSyncOps.
        EntityKind.Keychain, EntityKind.KeychainItem ->
            VaultSyncOps.selectByIdAnyState(entity, db, id)
        // Ledger entries — see ExpenseEntrySyncOps.
        EntityKind.ExpenseEntry -> ExpenseEntrySyncOps.selectByIdAnyState(entity, db, id)
        // Simulations and their lines — see SimulationSyncOps.
        EntityKind.Simulation, EntityKind.SimulationLine ->
            SimulationSyncOps.selectByIdAnyState(entity, db, id)
        // Loans and payments — see LoanSyncOps.
        EntityKind.Loan, EntityKind.LoanPayment ->
            LoanSyncOps.selectByIdAnyState(entity, db, id)
        // Calendar blocks — see TimeBlockSyncOps.
        EntityKind.TimeBlock -> TimeBlockSyncOps.selectByIdAnyState(db, id)
        // Wall cards — see WallSyncOps.
        EntityKind.WallCard -> WallSyncOps.selectByIdAnyState(db, id)
        // Relation vaults and items — see RelationSyncOps.
        EntityKind.RelationVault, EntityKind.RelationItem ->
            RelationSyncOps.selectByIdAnyState(entity, db, id)
        // Skill resources — see SkillResourceSyncOps.
        EntityKind.SkillResource ->
            SkillResourceSyncOps.selectByIdAnyState(entity, db, id)
        // Assistant conversations and messages — see AssistantSyncOps.
        EntityKind.AssistantConversation, EntityKind.AssistantMessage ->
            AssistantSyncOps.selectByIdAnyState(entity, db, id)
        // The remaining direct branches come after the delegated ones. This when is the function
        // body with no else, so it must cover every kind.
        EntityKind.PortfolioPieceCompetence ->
            db.portfolioPieceCompetenceQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        // Project uses the same snapshot as the other direct branches, and applyRemote looks only
        // at whether it is null.
        EntityKind.Project ->
            db.projectQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.ProjectStatus ->
            db.projectStatusQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.Skill ->
            db.skillQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.Task ->
            db.taskQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.TimerState ->
            db.timerStateQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        // UserProfile is looked up by id like every other kind. Nothing here assumes there is only
        // one profile row.
        EntityKind.UserProfile ->
            db.userProfileQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
    }

    // Upserts the remote row, then mirrors its deletion state locally.
    fun applyRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        // Only the null check is used. The snapshot's timestamp and flag are ignored, so no
        // comparison of versions is made in this method. A local row that exists only as
        // soft-deleted still counts as existing.
        val existing = selectByIdAnyState(entity, db, row.id) != null
        // The same lookup decides between insert and update. For example, a remote id that is
        // missing locally goes to insertFromRemote, while an id stored locally with is_deleted 1
        // goes to updateFromRemote.
        if (existing) updateFromRemote(entity, db, row) else insertFromRemote(entity, db, row)
        // Deletion state is applied after the columns are written, so the row already exists when
        // softDelete or restore runs. For example, a remote row with isDeleted=true and no local
        // copy is inserted and then marked deleted. A live remote row that was new locally gets no
        // restore call.
        if (row.isDeleted) softDeleteFromRemote(entity, db, row)
        else if (existing) restoreIfDeleted(entity, db, row)
    }

    /** INSERT a remote-only row. */
    private fun insertFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        // Each p.str or p.long result is passed either straight into a nullable column or through
        // ?: to a local fallback, so a key missing from the payload is filled in rather than
        // rejected. In the direct branches, created_at falls back to row.updatedAt and updated_at
        // is always row.updatedAt, so the inserted row carries the remote timestamp.
        val p = row.payload
        when (entity) {
            // Skill falls back to fixed color and icon strings, target_hours 1000, and 0 for
            // pinned, archived and order_index. The same fallbacks are repeated in the Skill
            // update branch.
            EntityKind.Skill -> db.skillQueries.insert(row.id, p.str("name") ?: "", p.str("color") ?: "#22508A", p.str("icon") ?: "book", p.str("intention"), p.long("target_hours") ?: 1000L, p.str("deadline"), p.str("tags"), p.long("pinned") ?: 0L, p.long("archived") ?: 0L, p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // Category falls back to empty strings for name, color and icon, as several other
            // kinds below do.
            EntityKind.Category -> db.categoryQueries.insert(row.id, p.str("name") ?: "", p.str("color") ?: "", p.str("icon") ?: "", p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.Objective -> {
                // The main insert has no skill_id or step_id parameters. The call that follows
                // needs the row with this id to exist already, which is why it comes second.
                db.objectiveQueries.insert(row.id, p.str("category_id"), p.str("title") ?: "", p.str("description"), p.str("motivation"), p.str("deadline"), p.long("year"), p.str("status") ?: "", p.long("progress") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
                // skill_id et step_id sont posés à part, après l'insert.
                db.objectiveQueries.setSkillAndStep(p.str("skill_id"), p.str("step_id"), row.id)
            }
            // ObjectiveReflection falls back to an empty string for objective_id. The insert
            // itself does not check that the objective exists.
            EntityKind.ObjectiveReflection -> db.objectiveReflectionQueries.insert(row.id, p.str("objective_id") ?: "", p.long("attempt") ?: 1L, p.str("text") ?: "", p.str("missed_deadline"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.Milestone -> db.milestoneQueries.insert(row.id, p.str("objective_id") ?: "", p.str("title") ?: "", p.str("description"), p.str("deadline"), p.long("progress") ?: 0L, p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // Project follows the same two-step pattern as Objective: first the insert, then
            // setSkill on the new id.
            EntityKind.Project -> {
                db.projectQueries.insert(row.id, p.str("organization_id") ?: "", p.str("objective_id"), p.str("name") ?: "", p.str("description"), p.str("objectives"), p.str("color") ?: "", p.str("icon") ?: "", p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
                // setSkill receives p.str("skill_id") directly, so a missing key writes a null
                // skill link.
                db.projectQueries.setSkill(p.str("skill_id"), row.id)
            }
            EntityKind.ProjectStatus -> db.projectStatusQueries.insert(row.id, p.str("project_id") ?: "", p.str("name") ?: "", p.str("color") ?: "", p.long("order_index") ?: 0L, p.long("is_terminal") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // Task inserts sixteen business columns first. The three parcours columns are written
            // by a second statement on the same id.
            EntityKind.Task -> {
                db.taskQueries.insert(row.id, p.str("parent_kind") ?: "", p.str("parent_id"), p.str("status_id"), p.str("title") ?: "", p.str("description"), p.str("status") ?: "", p.str("priority"), p.long("effort"), p.str("due_date"), p.long("estimated_minutes"), p.long("real_minutes"), p.str("recurrence"), p.str("pomodoro_pool_date"), p.long("order_index") ?: 0L, p.long("completed_at"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
                // setParcoursFields gets the raw nullable values of kind, deliverable and
                // acceptance, with no fallback, so absent keys are stored as null.
                db.taskQueries.setParcoursFields(p.str("kind"), p.str("deliverable"), p.str("acceptance"), row.id)
            }
            // For FocusSession, a missing started_at or ended_at becomes 0, not null, and task_id
            // stays optional.
            EntityKind.FocusSession -> db.focusSessionQueries.insert(row.id, p.long("started_at") ?: 0L, p.long("ended_at") ?: 0L, p.long("focus_minutes") ?: 0L, p.long("break_minutes") ?: 0L, p.long("pomodoros") ?: 0L, p.str("task_id"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // TimerState falls back to 0 for running and paused_accum_ms and to 25 for
            // planned_minutes. started_at and paused_at stay null when absent.
            EntityKind.TimerState -> db.timerStateQueries.insert(row.id, p.long("running") ?: 0L, p.long("started_at"), p.long("planned_minutes") ?: 25L, p.str("item_id"), p.str("skill_id"), p.long("paused_at"), p.long("paused_accum_ms") ?: 0L, p.str("device"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // FinanceAccount falls back to 0 for balance. bank, last4 and both thresholds are
            // passed as nullable values with no fallback.
            EntityKind.FinanceAccount -> db.financeAccountQueries.insert(row.id, p.str("name") ?: "", p.str("type") ?: "", p.str("currency") ?: "", p.long("balance") ?: 0L, p.str("icon") ?: "", p.str("color") ?: "", p.str("bank"), p.str("last4"), p.long("low_threshold"), p.long("high_threshold"), p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.FinanceCategory -> db.financeCategoryQueries.insert(row.id, p.str("name") ?: "", p.str("type") ?: "", p.str("icon") ?: "", p.str("color") ?: "", p.long("is_default") ?: 0L, p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // FinanceTransaction uses an empty string when account_id is missing and 0 when amount
            // is missing. to_account_id, cat_id and fund_id may be null.
            EntityKind.FinanceTransaction -> db.financeTransactionQueries.insert(row.id, p.str("date") ?: "", p.str("account_id") ?: "", p.str("to_account_id"), p.str("cat_id"), p.str("type") ?: "", p.long("amount") ?: 0L, p.str("description"), p.str("fund_id"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // The delegated inserts from here on read the payload themselves, so the fallback
            // rules above do not apply to them.
            EntityKind.AssistantConversation, EntityKind.AssistantMessage -> AssistantSyncOps.insertFromRemote(entity, db, row)
            EntityKind.RelationVault, EntityKind.RelationItem -> RelationSyncOps.insertFromRemote(entity, db, row)
            EntityKind.SkillResource -> SkillResourceSyncOps.insertFromRemote(entity, db, row)
            EntityKind.Loan, EntityKind.LoanPayment -> LoanSyncOps.insertFromRemote(entity, db, row)
            // CompetenceFamily uses the same color and icon fallbacks as Skill.
            EntityKind.CompetenceFamily -> db.competenceFamilyQueries.insert(row.id, p.str("name") ?: "", p.str("description"), p.str("color") ?: "#22508A", p.str("icon") ?: "book", p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // Competence falls back to an empty string for family_id, while skill_id is passed
            // as-is.
            EntityKind.Competence -> db.competenceQueries.insert(row.id, p.str("family_id") ?: "", p.str("skill_id"), p.str("name") ?: "", p.str("description"), p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.CompetenceCriterion -> db.competenceCriterionQueries.insert(row.id, p.str("competence_id") ?: "", p.str("label") ?: "", p.str("description"), p.long("level") ?: 0L, p.long("evaluated_at"), p.str("evaluation_note"), p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // PortfolioPiece falls back to "draft" for status and to an empty string for body.
            // subtitle, links, images and both dates remain nullable.
            EntityKind.PortfolioPiece -> db.portfolioPieceQueries.insert(row.id, p.str("title") ?: "", p.str("subtitle"), p.str("body") ?: "", p.str("links"), p.str("images"), p.str("date_start"), p.str("date_end"), p.str("project_id"), p.str("step_id"), p.str("status") ?: "draft", p.long("pinned") ?: 0L, p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.PortfolioPieceCompetence -> db.portfolioPieceCompetenceQueries.insert(row.id, p.str("piece_id") ?: "", p.str("competence_id") ?: "", p.str("criterion_id"), p.str("note"), p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // ParcoursStep falls back to "module" for kind and to 0 for position and planned_min.
            EntityKind.ParcoursStep -> db.parcoursStepQueries.insert(row.id, p.str("skill_id") ?: "", p.str("code") ?: "", p.str("kind") ?: "module", p.long("position") ?: 0L, p.str("title") ?: "", p.str("summary"), p.long("planned_min") ?: 0L, p.str("level_name"), p.str("level_desc"), p.str("project_id"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.TimeBlock -> TimeBlockSyncOps.insertFromRemote(db, row)
            EntityKind.WallCard -> WallSyncOps.insertFromRemote(db, row)
            // Flashcard falls back to 1 for box and to an empty string for due_date. skill_id
            // stays nullable.
            EntityKind.Flashcard -> db.flashcardQueries.insert(row.id, p.str("skill_id"), p.str("front") ?: "", p.str("back") ?: "", p.str("note"), p.long("box") ?: 1L, p.str("due_date") ?: "", p.str("last_review"), p.long("reviews") ?: 0L, p.long("lapses") ?: 0L, p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.MindMap, EntityKind.MindMapNode, EntityKind.MindMapNodeNote -> MindMapSyncOps.insertFromRemote(entity, db, row)
            EntityKind.Keychain, EntityKind.KeychainItem -> VaultSyncOps.insertFromRemote(entity, db, row)
            EntityKind.ExpenseEntry -> ExpenseEntrySyncOps.insertFromRemote(entity, db, row)
            EntityKind.Organization -> db.organizationQueries.insert(row.id, p.str("name") ?: "", p.str("description"), p.str("color") ?: "", p.str("icon") ?: "", p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.Notebook -> db.notebookQueries.insert(row.id, p.str("name") ?: "", p.str("icon") ?: "", p.str("color") ?: "", p.str("parent_id"), p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.Note -> db.noteQueries.insert(row.id, p.str("parent_kind") ?: "", p.str("parent_id"), p.str("title"), p.str("body") ?: "", p.str("color"), p.long("is_pinned") ?: 0L, p.long("is_favorite") ?: 0L, p.str("tags"), p.str("attachments"), p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // CravingObservation falls back to 5 for intensity and to "crossed" for outcome. The
            // same fallbacks are repeated in the update branch.
            EntityKind.CravingObservation -> db.cravingObservationQueries.insert(row.id, p.str("habit") ?: "", p.str("date") ?: "", p.str("sensations") ?: "", p.str("zones") ?: "", p.long("intensity") ?: 5L, p.str("outcome") ?: "crossed", p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // PomodoroSession falls back to 0 for started_at and to an empty string for
            // date_start, while ended_at and date_end may stay null.
            EntityKind.PomodoroSession -> db.pomodoroSessionQueries.insert(row.id, p.str("date_start") ?: "", p.str("date_end"), p.str("status") ?: "", p.long("timer_minutes") ?: 0L, p.long("started_at") ?: 0L, p.long("ended_at"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.PomodoroItem -> db.pomodoroItemQueries.insert(row.id, p.str("session_id") ?: "", p.str("source_type") ?: "", p.str("source_id") ?: "", p.str("custom_title"), p.long("priority") ?: 0L, p.long("order_index") ?: 0L, p.long("completed") ?: 0L, p.long("completed_at"), p.long("estimated_minutes"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // PomodoroCheck is the only direct kind here that calls insertFull rather than insert,
            // passing eleven values, source columns included.
            EntityKind.PomodoroCheck -> db.pomodoroCheckQueries.insertFull(row.id, p.str("item_id") ?: "", p.str("label") ?: "", p.str("note"), p.long("checked") ?: 0L, p.long("order_index") ?: 0L, p.str("source_type"), p.str("source_id"), p.long("estimated_minutes"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // ExpenseList falls back to "once" for recurrence and to "reset" for reset_mode. The
            // update branch uses the same values.
            EntityKind.ExpenseList -> db.expenseListQueries.insert(row.id, p.str("name") ?: "", p.str("description"), p.str("status") ?: "", p.str("date"), p.str("recurrence") ?: "once", p.str("next_reset_date"), p.str("last_reset_date"), p.str("reset_mode") ?: "reset", p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // ExpenseListItem reads the "actual" key written by selectDirty and
            // selectAllForExport, and stores it through the insert's actual parameter.
            EntityKind.ExpenseListItem -> db.expenseListItemQueries.insert(row.id, p.str("list_id") ?: "", p.str("name") ?: "", p.long("planned") ?: 0L, p.long("actual"), p.str("cat_id"), p.long("is_done") ?: 0L, p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.Simulation, EntityKind.SimulationLine -> SimulationSyncOps.insertFromRemote(entity, db, row)
            // Asset falls back to "other" for kind and to a fixed currency code. value and
            // purchase_price stay nullable, unlike AssetValuation's value.
            EntityKind.Asset -> db.assetQueries.insert(row.id, p.str("name") ?: "", p.str("kind") ?: "other", p.str("currency") ?: "XOF", p.long("value"), p.long("purchase_price"), p.str("acquired_date"), p.str("valued_at"), p.str("note"), p.long("archived") ?: 0L, p.long("order_index") ?: 0L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
            // AssetValuation falls back to 0 for value, so a missing value is stored as 0, not
            // null.
            EntityKind.AssetValuation -> db.assetValuationQueries.insert(row.id, p.str("asset_id") ?: "", p.str("date") ?: "", p.long("value") ?: 0L, p.str("note"), p.long("created_at") ?: row.updatedAt, row.updatedAt)
            EntityKind.Attachment -> FileSyncOps.insertFromRemote(entity, db, row)
            // UserProfile fills in a fallback for every column: empty strings for the text fields,
            // fixed strings for language, theme and the two finance settings, 25, 5 and 15 for the
            // pomodoro minutes, and 1 for each notify flag.
            EntityKind.UserProfile -> db.userProfileQueries.insert(row.id, p.str("fullname") ?: "", p.str("email") ?: "", p.str("avatar_url") ?: "", p.str("bio") ?: "", p.str("language") ?: "fr", p.str("theme_mode") ?: "System", p.str("finance_default_period") ?: "all", p.str("finance_default_currency") ?: "XOF", p.long("pomodoro_focus_min") ?: 25L, p.long("pomodoro_short_break_min") ?: 5L, p.long("pomodoro_long_break_min") ?: 15L, p.long("notify_habits") ?: 1L, p.long("notify_deadlines") ?: 1L, p.long("notify_pomodoro_end") ?: 1L, p.long("notify_budget_alerts") ?: 1L, p.long("created_at") ?: row.updatedAt, row.updatedAt)
        }
    }


    /**
     * Applique UNE ligne distante à la table locale de [entity] (UPDATE sur l'id).
     * Les valeurs absentes du payload prennent leur valeur par défaut.
     */
    private fun updateFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        // Same payload reads as insertFromRemote, but each direct query is an update keyed by
        // row.id. Several branches leave out columns that the insert writes.
        val p = row.payload
        // now is the remote timestamp, not the local clock, so after an update the local
        // updated_at equals the version that was received.
        val now = row.updatedAt
        // Most branches do not pass created_at. The FocusSession and three Pomodoro branches do,
        // and fall back to 0 when it is missing, whereas the insert falls back to row.updatedAt.
        when (entity) {
            // FocusSession rewrites every column, created_at included.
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
            // Skill's fallbacks match those of its insert: the same color and icon strings, 1000
            // for target_hours, and 0 for the flags.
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
                // The named arguments make the column mapping explicit. organization_id falls back
                // to an empty string, as in the insert.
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
                // Runs after the update on the same id and writes a null when skill_id is absent
                // from the payload.
                db.projectQueries.setSkill(p.str("skill_id"), row.id)
            }
            // ProjectStatus does not pass project_id here, so this call changes name, color, order
            // and is_terminal only.
            EntityKind.ProjectStatus -> db.projectStatusQueries.update(
                name = p.str("name") ?: "",
                color = p.str("color") ?: "",
                order_index = p.long("order_index") ?: 0L,
                is_terminal = p.long("is_terminal") ?: 0L,
                updated_at = now,
                id = row.id
            )
            EntityKind.Task -> {
                // Sixteen Task columns are updated here, in the same order as the insert.
                // completed_at, effort and the minute fields stay nullable.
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
            // PomodoroSession has the same fallbacks as its insert, except created_at, which falls
            // back to 0 here.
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
            // PomodoroItem rewrites session_id too, so an item can move to another session when a
            // remote row is received.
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
            // PomodoroCheck rewrites item_id and its nullable source columns. created_at falls
            // back to 0 when missing.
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
            // Organization falls back to empty strings for color and icon, as in the insert.
            EntityKind.Organization -> db.organizationQueries.update(
                name = p.str("name") ?: "",
                description = p.str("description"),
                color = p.str("color") ?: "",
                icon = p.str("icon") ?: "",
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            EntityKind.Objective -> {
                // The Objective update takes eight business columns. category_id and year may be
                // null.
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
            // ObjectiveReflection passes objective_id in the update, unlike Milestone below.
            // attempt again falls back to 1.
            EntityKind.ObjectiveReflection -> db.objectiveReflectionQueries.update(
                objective_id = p.str("objective_id") ?: "",
                attempt = p.long("attempt") ?: 1L,
                text = p.str("text") ?: "",
                missed_deadline = p.str("missed_deadline"),
                updated_at = now,
                id = row.id
            )
            // FinanceCategory does not pass is_default to the update, while the insert does.
            EntityKind.FinanceCategory -> db.financeCategoryQueries.update(
                name = p.str("name") ?: "",
                type = p.str("type") ?: "",
                icon = p.str("icon") ?: "",
                color = p.str("color") ?: "",
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            // FinanceAccount calls a query named updateFromRemote instead of update, with twelve
            // arguments including balance and thresholds.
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
            // FinanceTransaction rewrites account_id and to_account_id, so a transfer's accounts
            // follow the remote row.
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
                // ExpenseList also uses a query named updateFromRemote, with the same recurrence
                // and reset_mode fallbacks as the insert.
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
            // ExpenseListItem does not pass list_id. The "actual" key is written to the actual_
            // parameter.
            EntityKind.ExpenseListItem -> db.expenseListItemQueries.update(
                name = p.str("name") ?: "",
                planned = p.long("planned") ?: 0L,
                actual_ = p.long("actual"),
                cat_id = p.str("cat_id"),
                is_done = p.long("is_done") ?: 0L,
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            // Category uses the same empty-string fallbacks as its insert.
            EntityKind.Category -> db.categoryQueries.update(
                name = p.str("name") ?: "",
                color = p.str("color") ?: "",
                icon = p.str("icon") ?: "",
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            // Milestone passes no objective_id. The update covers title, description, deadline,
            // progress and order.
            EntityKind.Milestone -> db.milestoneQueries.update(
                title = p.str("title") ?: "",
                description = p.str("description"),
                deadline = p.str("deadline"),
                progress = p.long("progress") ?: 0L,
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            // Flashcard calls syncUpdate rather than update, passing the full review state and
            // skill_id.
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
            // Competence passes both family_id and skill_id, so either link can change when a
            // remote row arrives.
            EntityKind.Competence -> db.competenceQueries.update(
                family_id = p.str("family_id") ?: "",
                skill_id = p.str("skill_id"),
                name = p.str("name") ?: "",
                description = p.str("description"),
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            // CompetenceCriterion rewrites competence_id and the evaluation fields. evaluated_at
            // stays nullable.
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
            // CompetenceFamily uses the same fixed color and icon fallbacks as Skill.
            EntityKind.CompetenceFamily -> db.competenceFamilyQueries.update(
                name = p.str("name") ?: "",
                description = p.str("description"),
                color = p.str("color") ?: "#22508A",
                icon = p.str("icon") ?: "book",
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            // Note rewrites parent_kind and parent_id, so a note can move to another parent on
            // update. title stays nullable.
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
                // Notebook passes parent_id, so the position in the notebook tree follows the
                // remote row.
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
            // CravingObservation's fallbacks are identical to those of its insert.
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
            // Asset's named parameter is value_, and it is filled from the "value" key. value and
            // purchase_price stay nullable.
            EntityKind.Asset -> db.assetQueries.update(
                name = p.str("name") ?: "",
                kind = p.str("kind") ?: "other",
                currency = p.str("currency") ?: "XOF",
                value_ = p.long("value"),
                purchase_price = p.long("purchase_price"),
                acquired_date = p.str("acquired_date"),
                valued_at = p.str("valued_at"),
                note = p.str("note"),
                archived = p.long("archived") ?: 0L,
                order_index = p.long("order_index") ?: 0L,
                updated_at = now,
                id = row.id
            )
            // Here the parameter is named value (not value_) and falls back to 0, matching the
            // insert.
            EntityKind.AssetValuation -> db.assetValuationQueries.update(
                asset_id = p.str("asset_id") ?: "",
                date = p.str("date") ?: "",
                value = p.long("value") ?: 0L,
                note = p.str("note"),
                updated_at = now,
                id = row.id
            )
            // ParcoursStep updates all columns, with "module" as the fallback for kind, as in the
            // insert.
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
            // The delegated updates below receive the whole row and apply their own rules, so now
            // is not used for them.
            EntityKind.Attachment -> FileSyncOps.updateFromRemote(entity, db, row)
            EntityKind.Keychain, EntityKind.KeychainItem ->
                VaultSyncOps.updateFromRemote(entity, db, row)
            EntityKind.ExpenseEntry -> ExpenseEntrySyncOps.updateFromRemote(entity, db, row)
            EntityKind.Simulation, EntityKind.SimulationLine ->
                SimulationSyncOps.updateFromRemote(entity, db, row)
            EntityKind.Loan, EntityKind.LoanPayment ->
                LoanSyncOps.updateFromRemote(entity, db, row)
            // TimeBlock and WallCard keep the db-only signature.
            EntityKind.TimeBlock -> TimeBlockSyncOps.updateFromRemote(db, row)
            EntityKind.WallCard -> WallSyncOps.updateFromRemote(db, row)
            EntityKind.RelationVault, EntityKind.RelationItem ->
                RelationSyncOps.updateFromRemote(entity, db, row)
            EntityKind.SkillResource -> SkillResourceSyncOps.updateFromRemote(entity, db, row)
            EntityKind.AssistantConversation,
            EntityKind.AssistantMessage -> AssistantSyncOps.updateFromRemote(entity, db, row)
            // PortfolioPieceCompetence rewrites piece_id, competence_id and criterion_id, so the
            // join can be re-pointed.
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
                // PortfolioPiece rewrites all business columns, with "draft" as the fallback
                // status.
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
            // TimerState uses the same fallbacks as its insert: 0 for running and paused_accum_ms,
            // 25 for planned_minutes.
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
            // UserProfile repeats the insert's per-column fallbacks. A remote payload that lacks a
            // key resets that preference to its fallback instead of keeping the local value.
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

    // Applies remote soft-deletes and restores to local rows: each entity kind is routed
    // either to its generated queries or to the sync helper that owns it.

    // A remote row without a deletion timestamp is treated as deleted at its update time.
    private fun softDeleteFromRemote(kind: EntityKind, db: TeddDatabase, row: RemoteRow) {
        // For example, with deletedAt null and updatedAt 1700, at is 1700. With deletedAt 1650, at
        // is 1650 while updated_at still becomes 1700.
        val at = row.deletedAt ?: row.updatedAt
        // Called only by applyRemote, after the insert or update, so the row with row.id exists
        // when this runs.
        when (kind) {
            // Each direct softDelete query takes (deletedAt, updatedAt, id), so the deletion time
            // and the version timestamp are set separately.
            EntityKind.Organization -> db.organizationQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.Task -> db.taskQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.Project -> db.projectQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.Category -> db.categoryQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.Milestone -> db.milestoneQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.UserProfile -> db.userProfileQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.ProjectStatus -> db.projectStatusQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.TimerState -> db.timerStateQueries.softDelete(at, row.updatedAt, row.id)
            // Note is the only direct kind here that calls a query named softDeleteFromRemote
            // instead of softDelete, with the same three arguments.
            EntityKind.Note -> db.noteQueries.softDeleteFromRemote(at, row.updatedAt, row.id)
            EntityKind.Competence -> db.competenceQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.ParcoursStep -> db.parcoursStepQueries.softDelete(at, row.updatedAt, row.id)
            // Delegated helpers get the already computed at, so the rule "deletedAt or else
            // updatedAt" is decided once, in this method.
            EntityKind.Simulation, EntityKind.SimulationLine -> SimulationSyncOps.softDeleteFromRemote(kind, db, row, at)
            EntityKind.PomodoroSession -> db.pomodoroSessionQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.ExpenseList -> db.expenseListQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.ExpenseListItem -> db.expenseListItemQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.ExpenseEntry -> ExpenseEntrySyncOps.softDeleteFromRemote(kind, db, row, at)
            EntityKind.Loan, EntityKind.LoanPayment -> LoanSyncOps.softDeleteFromRemote(kind, db, row, at)
            EntityKind.Flashcard -> db.flashcardQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.Notebook -> db.notebookQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.CravingObservation -> db.cravingObservationQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.PomodoroCheck -> db.pomodoroCheckQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.PomodoroItem -> db.pomodoroItemQueries.softDelete(at, row.updatedAt, row.id)
            // TimeBlock and WallCard receive db, row and at, with no kind.
            EntityKind.TimeBlock -> TimeBlockSyncOps.softDeleteFromRemote(db, row, at)
            EntityKind.Keychain, EntityKind.KeychainItem -> VaultSyncOps.softDeleteFromRemote(kind, db, row, at)
            EntityKind.FinanceAccount -> db.financeAccountQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.FinanceTransaction -> db.financeTransactionQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.Objective -> db.objectiveQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.ObjectiveReflection -> db.objectiveReflectionQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.MindMap, EntityKind.MindMapNode, EntityKind.MindMapNodeNote -> MindMapSyncOps.softDeleteFromRemote(kind, db, row, at)
            EntityKind.AssetValuation -> db.assetValuationQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.FinanceCategory -> db.financeCategoryQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.WallCard -> WallSyncOps.softDeleteFromRemote(db, row, at)
            EntityKind.Attachment -> FileSyncOps.softDeleteFromRemote(kind, db, row, at)
            EntityKind.FocusSession -> db.focusSessionQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.RelationVault, EntityKind.RelationItem -> RelationSyncOps.softDeleteFromRemote(kind, db, row, at)
            EntityKind.SkillResource -> SkillResourceSyncOps.softDeleteFromRemote(kind, db, row, at)
            EntityKind.CompetenceCriterion -> db.competenceCriterionQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.CompetenceFamily -> db.competenceFamilyQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.Skill -> db.skillQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.AssistantConversation, EntityKind.AssistantMessage -> AssistantSyncOps.softDeleteFromRemote(kind, db, row, at)
            EntityKind.Asset -> db.assetQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.PortfolioPiece -> db.portfolioPieceQueries.softDelete(at, row.updatedAt, row.id)
            // PortfolioPieceCompetence is the last branch. The Boolean check on row.isDeleted was
            // already made by applyRemote.
            EntityKind.PortfolioPieceCompetence -> db.portfolioPieceCompetenceQueries.softDelete(at, row.updatedAt, row.id)
        }
    }

    /**
     * applyRemote calls this only when the remote row is live and a local copy already existed
     * before the write. A row that was just inserted is never passed here.
     */
    private fun restoreIfDeleted(kind: EntityKind, db: TeddDatabase, row: RemoteRow) {
        // Each direct restore query takes (updatedAt, id) and receives no deletion time, so
        // restoring is keyed only on the remote version.
        when (kind) {
            // The name restoreIfDeleted suggests a no-op for live rows, but this dispatcher calls
            // the query unconditionally. Whether a live row is touched depends on the query.
            EntityKind.Organization -> db.organizationQueries.restore(row.updatedAt, row.id)
            EntityKind.Task -> db.taskQueries.restore(row.updatedAt, row.id)
            EntityKind.Project -> db.projectQueries.restore(row.updatedAt, row.id)
            EntityKind.Category -> db.categoryQueries.restore(row.updatedAt, row.id)
            EntityKind.Milestone -> db.milestoneQueries.restore(row.updatedAt, row.id)
            EntityKind.UserProfile -> db.userProfileQueries.restore(row.updatedAt, row.id)
            EntityKind.ProjectStatus -> db.projectStatusQueries.restore(row.updatedAt, row.id)
            EntityKind.TimerState -> db.timerStateQueries.restore(row.updatedAt, row.id)
            EntityKind.Note -> db.noteQueries.restore(row.updatedAt, row.id)
            EntityKind.Competence -> db.competenceQueries.restore(row.updatedAt, row.id)
            EntityKind.ParcoursStep -> db.parcoursStepQueries.restore(row.updatedAt, row.id)
            // Delegated restores get the whole row, as the delegated soft-deletes do, but no at
            // value.
            EntityKind.Simulation, EntityKind.SimulationLine -> SimulationSyncOps.restoreIfDeleted(kind, db, row)
            EntityKind.PomodoroSession -> db.pomodoroSessionQueries.restore(row.updatedAt, row.id)
            EntityKind.ExpenseList -> db.expenseListQueries.restore(row.updatedAt, row.id)
            EntityKind.ExpenseListItem -> db.expenseListItemQueries.restore(row.updatedAt, row.id)
            EntityKind.ExpenseEntry -> ExpenseEntrySyncOps.restoreIfDeleted(kind, db, row)
            EntityKind.Loan, EntityKind.LoanPayment -> LoanSyncOps.restoreIfDeleted(kind, db, row)
            EntityKind.Flashcard -> db.flashcardQueries.restore(row.updatedAt, row.id)
            EntityKind.Notebook -> db.notebookQueries.restore(row.updatedAt, row.id)
            EntityKind.CravingObservation -> db.cravingObservationQueries.restore(row.updatedAt, row.id)
            EntityKind.PomodoroCheck -> db.pomodoroCheckQueries.restore(row.updatedAt, row.id)
            EntityKind.PomodoroItem -> db.pomodoroItemQueries.restore(row.updatedAt, row.id)
            // TimeBlock and WallCard take only db and row here.
            EntityKind.TimeBlock -> TimeBlockSyncOps.restoreIfDeleted(db, row)
            EntityKind.Keychain, EntityKind.KeychainItem -> VaultSyncOps.restoreIfDeleted(kind, db, row)
            EntityKind.FinanceAccount -> db.financeAccountQueries.restore(row.updatedAt, row.id)
            EntityKind.FinanceTransaction -> db.financeTransactionQueries.restore(row.updatedAt, row.id)
            EntityKind.Objective -> db.objectiveQueries.restore(row.updatedAt, row.id)
            EntityKind.ObjectiveReflection -> db.objectiveReflectionQueries.restore(row.updatedAt, row.id)
            EntityKind.MindMap, EntityKind.MindMapNode, EntityKind.MindMapNodeNote -> MindMapSyncOps.restoreIfDeleted(kind, db, row)
            EntityKind.AssetValuation -> db.assetValuationQueries.restore(row.updatedAt, row.id)
            EntityKind.FinanceCategory -> db.financeCategoryQueries.restore(row.updatedAt, row.id)
            EntityKind.WallCard -> WallSyncOps.restoreIfDeleted(db, row)
            EntityKind.Attachment -> FileSyncOps.restoreIfDeleted(kind, db, row)
            EntityKind.FocusSession -> db.focusSessionQueries.restore(row.updatedAt, row.id)
            EntityKind.RelationVault, EntityKind.RelationItem -> RelationSyncOps.restoreIfDeleted(kind, db, row)
            EntityKind.SkillResource -> SkillResourceSyncOps.restoreIfDeleted(kind, db, row)
            EntityKind.CompetenceCriterion -> db.competenceCriterionQueries.restore(row.updatedAt, row.id)
            EntityKind.CompetenceFamily -> db.competenceFamilyQueries.restore(row.updatedAt, row.id)
            EntityKind.Skill -> db.skillQueries.restore(row.updatedAt, row.id)
            EntityKind.AssistantConversation, EntityKind.AssistantMessage -> AssistantSyncOps.restoreIfDeleted(kind, db, row)
            EntityKind.Asset -> db.assetQueries.restore(row.updatedAt, row.id)
            EntityKind.PortfolioPiece -> db.portfolioPieceQueries.restore(row.updatedAt, row.id)
            // PortfolioPieceCompetence is the last branch. The delegated and direct kinds listed
            // here match the set in softDeleteFromRemote, in the same order.
            EntityKind.PortfolioPieceCompetence -> db.portfolioPieceCompetenceQueries.restore(row.updatedAt, row.id)
        }
    }
}
