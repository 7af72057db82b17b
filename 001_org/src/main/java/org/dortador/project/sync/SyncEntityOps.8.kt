package org.dortador.project.sync

import com.valriza.db.TeddDatabase

// Applies remote soft-deletes and restores to local rows: each entity kind is routed
// either to its generated queries or to the sync helper that owns it.
object SyncEntityOps {

    // A remote row without a deletion timestamp is treated as deleted at its update time.
    private fun softDeleteFromRemote(kind: EntityKind, db: TeddDatabase, row: RemoteRow) {
        // A missing deletedAt falls back to updatedAt, so a row updated at T with no deletedAt
        // becomes softDelete(T, T, id). The timestamp is worked out once here, so the shared
        // helpers below receive it too and never see a null.
        val at = row.deletedAt ?: row.updatedAt
        // There is no else branch, so every EntityKind is listed by name. A new kind needs an
        // entry here and in restoreIfDeleted, routed to the same owner in both places.
        when (kind) {
            EntityKind.Organization -> db.organizationQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.Task -> db.taskQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.Project -> db.projectQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.Category -> db.categoryQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.Milestone -> db.milestoneQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.UserProfile -> db.userProfileQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.ProjectStatus -> db.projectStatusQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.TimerState -> db.timerStateQueries.softDelete(at, row.updatedAt, row.id)
            // Note is the only kind whose generated query here is named softDeleteFromRemote
            // rather than softDelete. Its restore below still uses the common restore query.
            EntityKind.Note -> db.noteQueries.softDeleteFromRemote(at, row.updatedAt, row.id)
            EntityKind.Competence -> db.competenceQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.ParcoursStep -> db.parcoursStepQueries.softDelete(at, row.updatedAt, row.id)
            // Helpers that own several kinds receive the kind so they can pick the table. They
            // also receive the whole row and the precomputed timestamp, not just the id.
            EntityKind.Simulation, EntityKind.SimulationLine -> SimulationSyncOps.softDeleteFromRemote(kind, db, row, at)
            EntityKind.PomodoroSession -> db.pomodoroSessionQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.ExpenseList -> db.expenseListQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.ExpenseListItem -> db.expenseListItemQueries.softDelete(at, row.updatedAt, row.id)
            // ExpenseEntrySyncOps owns a single kind but still receives it, unlike the TimeBlock
            // and WallCard helpers.
            EntityKind.ExpenseEntry -> ExpenseEntrySyncOps.softDeleteFromRemote(kind, db, row, at)
            EntityKind.Loan, EntityKind.LoanPayment -> LoanSyncOps.softDeleteFromRemote(kind, db, row, at)
            EntityKind.Flashcard -> db.flashcardQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.Notebook -> db.notebookQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.CravingObservation -> db.cravingObservationQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.PomodoroCheck -> db.pomodoroCheckQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.PomodoroItem -> db.pomodoroItemQueries.softDelete(at, row.updatedAt, row.id)
            // TimeBlockSyncOps takes no kind argument, and WallSyncOps follows the same shape.
            EntityKind.TimeBlock -> TimeBlockSyncOps.softDeleteFromRemote(db, row, at)
            EntityKind.Keychain, EntityKind.KeychainItem -> VaultSyncOps.softDeleteFromRemote(kind, db, row, at)
            EntityKind.FinanceAccount -> db.financeAccountQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.FinanceTransaction -> db.financeTransactionQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.Objective -> db.objectiveQueries.softDelete(at, row.updatedAt, row.id)
            EntityKind.ObjectiveReflection -> db.objectiveReflectionQueries.softDelete(at, row.updatedAt, row.id)
            // One helper call covers all three mind map kinds.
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
            EntityKind.PortfolioPieceCompetence -> db.portfolioPieceCompetenceQueries.softDelete(at, row.updatedAt, row.id)
        }
    }

    /**
     * Restoring takes only updatedAt and the id, with no deletion timestamp. Each kind goes to the
     * same query set or helper that handles its soft-delete, so both directions of a row stay with
     * one owner.
     */
    private fun restoreIfDeleted(kind: EntityKind, db: TeddDatabase, row: RemoteRow) {
        when (kind) {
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
            // Helpers here get the kind and the full row but no timestamp, so any time they record
            // has to come from the row itself.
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
            // As in the soft-delete path, the TimeBlock and WallCard helpers take no kind.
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
            EntityKind.PortfolioPieceCompetence -> db.portfolioPieceCompetenceQueries.restore(row.updatedAt, row.id)
        }
    }
}
