package org.dortador.project.sync

import com.valriza.db.TeddDatabase

/**
 * Each entity kind maps to its own query set. The directly handled tables all use the same
 * updated_at and is_deleted columns, and the other kinds are passed to their own SyncOps objects.
 */
class SyncEntityOps {

    /**
     * The when has no else branch, so a new EntityKind value stops compilation until it gets a
     * branch here. Each branch returns null when no row has this id, and the deletion flag goes
     * into the snapshot instead of being filtered on, so callers decide how to treat a
     * soft-deleted row.
     */
    fun selectByIdAnyState(entity: EntityKind, db: TeddDatabase, id: String): LocalSnapshot? = when (entity) {
        // Only an is_deleted value of exactly 1 counts as deleted; 0, or any other value such as
        // 2, gives a snapshot marked not deleted.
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
        // Branch order here has no effect, since every branch matches one distinct enum constant.
        // These kinds are read directly like the ones above the delegated group.
        EntityKind.PortfolioPieceCompetence ->
            db.portfolioPieceCompetenceQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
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
        EntityKind.UserProfile ->
            db.userProfileQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
    }

    // Upserts the remote row, then mirrors its deletion state locally.
    fun applyRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        // This must be read before the upsert. After insertFromRemote the same lookup would find
        // the row, and a fresh insert would be taken for an existing row and sent to
        // restoreIfDeleted.
        val existing = selectByIdAnyState(entity, db, row.id) != null
        if (existing) updateFromRemote(entity, db, row) else insertFromRemote(entity, db, row)
        // The soft delete runs after the upsert, so a remote row already marked deleted is still
        // written locally first and then flagged, even when it was never seen here. When the
        // remote row is live, restoreIfDeleted is called only for rows that existed before this
        // call, never for one just inserted.
        if (row.isDeleted) softDeleteFromRemote(entity, db, row)
        else if (existing) restoreIfDeleted(entity, db, row)
    }

}
