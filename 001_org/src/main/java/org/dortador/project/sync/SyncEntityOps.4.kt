package org.dortador.project.sync

import com.valriza.db.TeddDatabase

// Row count for an entity kind and the marking of rows as synced, dispatched per entity
// kind to the matching queries or to the dedicated sync helpers.
internal object SyncEntityOps {

    /**
     * Counts by building the full export list, so the count always matches what export would
     * produce. The cost grows with the number of rows rather than being a single count query.
     */
    fun countAll(entity: EntityKind, db: TeddDatabase): Int = selectAllForExport(entity, db).size

    /**
     * Both timestamps are Longs, so the compiler will not catch them being swapped. The generated
     * queries take syncedAt first, then id and updatedAt, which differs from this function's
     * order; keep every branch in that order.
     */
    fun markSynced(entity: EntityKind, db: TeddDatabase, id: String, updatedAt: Long, syncedAt: Long) {
        // Each entity kind needs its own branch; kinds that share a helper are listed together in
        // one branch.
        when (entity) {
            // Delegates to the generated `markSynced` query for this kind, passing syncedAt, id
            // and updatedAt in that order.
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
            // Kinds handled by a shared helper pass `entity` through so the helper can pick the
            // matching table.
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
            // These helpers serve a single kind each, so they take no `entity` argument.
            EntityKind.TimeBlock -> TimeBlockSyncOps.markSynced(db, id, updatedAt, syncedAt)
            EntityKind.WallCard -> WallSyncOps.markSynced(db, id, updatedAt, syncedAt)
            EntityKind.RelationVault, EntityKind.RelationItem ->
                RelationSyncOps.markSynced(entity, db, id, updatedAt, syncedAt)
            EntityKind.SkillResource -> SkillResourceSyncOps.markSynced(entity, db, id, updatedAt, syncedAt)
            EntityKind.AssistantConversation, EntityKind.AssistantMessage ->
                AssistantSyncOps.markSynced(entity, db, id, updatedAt, syncedAt)
            EntityKind.Category -> db.categoryQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.Asset -> db.assetQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.AssetValuation -> db.assetValuationQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.PortfolioPieceCompetence -> db.portfolioPieceCompetenceQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.FinanceAccount -> db.financeAccountQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.FinanceTransaction -> db.financeTransactionQueries.markSynced(syncedAt, id, updatedAt)
        }
    }

}
