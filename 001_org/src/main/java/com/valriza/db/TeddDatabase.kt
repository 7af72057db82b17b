package com.valriza.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.valriza.db.shared.getSchema
import com.valriza.db.shared.newInstance

/**
 * Exposes one accessor per query group. Since it extends Transacter, calls to several groups can
 * be wrapped in a single transaction block and commit or roll back together.
 */
interface TeddDatabase : Transacter {
  fun getAccountQueries(): AccountQueries

  fun getAppPreferenceQueries(): AppPreferenceQueries

  fun getAssetQueries(): AssetQueries

  fun getAssetValuationQueries(): AssetValuationQueries

  fun getAssistantConversationQueries(): AssistantConversationQueries

  fun getAssistantMessageQueries(): AssistantMessageQueries

  fun getAttachmentQueries(): AttachmentQueries

  fun getCategoryQueries(): CategoryQueries

  fun getCompetenceQueries(): CompetenceQueries

  fun getCompetenceCriterionQueries(): CompetenceCriterionQueries

  fun getCompetenceFamilyQueries(): CompetenceFamilyQueries

  fun getCravingObservationQueries(): CravingObservationQueries

  fun getExpenseEntryQueries(): ExpenseEntryQueries

  fun getExpenseListQueries(): ExpenseListQueries

  fun getExpenseListItemQueries(): ExpenseListItemQueries

  fun getFileBlobQueries(): FileBlobQueries

  fun getFinanceAccountQueries(): FinanceAccountQueries

  fun getFinanceCategoryQueries(): FinanceCategoryQueries

  fun getFinanceTransactionQueries(): FinanceTransactionQueries

  fun getFlashcardQueries(): FlashcardQueries

  fun getFocusSessionQueries(): FocusSessionQueries

  fun getKeychainQueries(): KeychainQueries

  fun getKeychainItemQueries(): KeychainItemQueries

  fun getLoanQueries(): LoanQueries

  fun getLoanPaymentQueries(): LoanPaymentQueries

  fun getMilestoneQueries(): MilestoneQueries

  fun getMindMapQueries(): MindMapQueries

  fun getMindMapNodeQueries(): MindMapNodeQueries

  fun getMindMapNodeNoteQueries(): MindMapNodeNoteQueries

  fun getNoteQueries(): NoteQueries

  fun getNoteRevisionQueries(): NoteRevisionQueries

  fun getNotebookQueries(): NotebookQueries

  fun getObjectiveQueries(): ObjectiveQueries

  fun getObjectiveProgressHistoryQueries(): ObjectiveProgressHistoryQueries

  fun getObjectiveReflectionQueries(): ObjectiveReflectionQueries

  fun getOrganizationQueries(): OrganizationQueries

  fun getParcoursStepQueries(): ParcoursStepQueries

  fun getPomodoroCheckQueries(): PomodoroCheckQueries

  fun getPomodoroItemQueries(): PomodoroItemQueries

  fun getPomodoroSessionQueries(): PomodoroSessionQueries

  fun getPortfolioPieceQueries(): PortfolioPieceQueries

  fun getPortfolioPieceCompetenceQueries(): PortfolioPieceCompetenceQueries

  fun getProjectQueries(): ProjectQueries

  fun getProjectStatusQueries(): ProjectStatusQueries

  fun getRelationItemQueries(): RelationItemQueries

  fun getRelationVaultQueries(): RelationVaultQueries

  fun getServerIdMapQueries(): ServerIdMapQueries

  fun getSimulationQueries(): SimulationQueries

  fun getSimulationLineQueries(): SimulationLineQueries

  fun getSkillQueries(): SkillQueries

  fun getSkillResourceQueries(): SkillResourceQueries

  fun getSyncCursorQueries(): SyncCursorQueries

  fun getSyncResetQueries(): SyncResetQueries

  /**
   * Provides selectStandalone, whose rows TaskSelectStandaloneMapper turns into Task values.
   */
  fun getTaskQueries(): TaskQueries

  fun getTimeBlockQueries(): TimeBlockQueries

  fun getTimerStateQueries(): TimerStateQueries

  fun getUserProfileQueries(): UserProfileQueries

  fun getWallCardQueries(): WallCardQueries

  companion object {
    /**
     * This is a getter rather than a stored value, so every read calls getSchema again and nothing
     * is cached here.
     */
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = getSchema(TeddDatabase::class)

    /**
     * Lets callers write TeddDatabase(driver). The driver is handed to newInstance with this
     * interface's class, so the same class key is used here and for Schema.
     */
    operator fun invoke(driver: SqlDriver): TeddDatabase = newInstance(TeddDatabase::class, driver)
  }
}
