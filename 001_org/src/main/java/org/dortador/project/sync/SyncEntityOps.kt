package org.dortador.project.sync

import app.cash.sqldelight.Query
import com.valriza.db.TeddDatabase

// Maps each EntityKind to the query that selects its unsynced rows,
// delegating some kinds to their own sync helpers.
object SyncEntityOps {
    /** Query sélectionnant les items modifiés (dirty) d'une entité. */
    fun dirtyQuery(entity: EntityKind, db: TeddDatabase): Query<*> = when (entity) {
        // This when has no else branch, so it must name every EntityKind. A kind added without a
        // branch here stops the build instead of being silently left out of sync. Each branch
        // matches exactly one kind, so the order of the branches does not matter.
        EntityKind.Task -> db.taskQueries.selectDirty()
        EntityKind.Project -> db.projectQueries.selectDirty()
        EntityKind.Skill -> db.skillQueries.selectDirty()
        EntityKind.Category -> db.categoryQueries.selectDirty()
        EntityKind.Competence -> db.competenceQueries.selectDirty()
        EntityKind.CompetenceCriterion -> db.competenceCriterionQueries.selectDirty()
        EntityKind.CompetenceFamily -> db.competenceFamilyQueries.selectDirty()
        EntityKind.Objective -> db.objectiveQueries.selectDirty()
        EntityKind.Milestone -> db.milestoneQueries.selectDirty()
        EntityKind.ProjectStatus -> db.projectStatusQueries.selectDirty()
        EntityKind.UserProfile -> db.userProfileQueries.selectDirty()
        EntityKind.PomodoroSession -> db.pomodoroSessionQueries.selectDirty()
        EntityKind.PomodoroItem -> db.pomodoroItemQueries.selectDirty()
        EntityKind.PomodoroCheck -> db.pomodoroCheckQueries.selectDirty()
        EntityKind.TimerState -> db.timerStateQueries.selectDirty()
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
        // Kinds that share a helper pass the entity along, and the helper chooses which of its
        // queries to return. The result is typed Query<*> because row types differ per kind, so
        // callers must read the rows according to the kind they asked for.
        EntityKind.MindMap, EntityKind.MindMapNode, EntityKind.MindMapNodeNote -> MindMapSyncOps.dirtyQuery(entity, db)
        EntityKind.Attachment -> FileSyncOps.dirtyQuery(entity, db)
        EntityKind.Keychain, EntityKind.KeychainItem -> VaultSyncOps.dirtyQuery(entity, db)
        EntityKind.ExpenseEntry -> ExpenseEntrySyncOps.dirtyQuery(entity, db)
        EntityKind.Simulation, EntityKind.SimulationLine -> SimulationSyncOps.dirtyQuery(entity, db)
        EntityKind.Loan, EntityKind.LoanPayment -> LoanSyncOps.dirtyQuery(entity, db)
        // These helpers each serve a single kind, so they take only the database.
        EntityKind.TimeBlock -> TimeBlockSyncOps.dirtyQuery(db)
        EntityKind.WallCard -> WallSyncOps.dirtyQuery(db)
        EntityKind.RelationVault, EntityKind.RelationItem -> RelationSyncOps.dirtyQuery(entity, db)
        EntityKind.SkillResource -> SkillResourceSyncOps.dirtyQuery(entity, db)
        EntityKind.AssistantConversation, EntityKind.AssistantMessage -> AssistantSyncOps.dirtyQuery(entity, db)
        EntityKind.ParcoursStep -> db.parcoursStepQueries.selectDirty()
    }

}
