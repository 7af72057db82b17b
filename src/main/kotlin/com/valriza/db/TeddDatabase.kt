/*
 * Declares the database entry point as a Transacter that exposes one query object per table group.
 * A companion supplies the schema and builds an instance from a SqlDriver. Schema describes the
 * tables that a driver is created or migrated with, and TeddDatabase(driver) returns the
 * implementation produced by the newInstance extension. Work done through the query properties can
 * be grouped with the inherited transaction and transactionWithResult methods.
 */
package com.valriza.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.valriza.db.shared.newInstance
import com.valriza.db.shared.schema

interface TeddDatabase : Transacter {
  /**
   * Every query property is a read-only val, so callers cannot swap a query object on an existing
   * database. Implementations decide how and when each one is built.
   */
  val accountQueries: AccountQueries

  val appPreferenceQueries: AppPreferenceQueries

  val assetQueries: AssetQueries

  val assetValuationQueries: AssetValuationQueries

  val assistantConversationQueries: AssistantConversationQueries

  val assistantMessageQueries: AssistantMessageQueries

  val attachmentQueries: AttachmentQueries

  val categoryQueries: CategoryQueries

  val competenceQueries: CompetenceQueries

  val competenceCriterionQueries: CompetenceCriterionQueries

  val competenceFamilyQueries: CompetenceFamilyQueries

  val cravingObservationQueries: CravingObservationQueries

  val expenseEntryQueries: ExpenseEntryQueries

  val expenseListQueries: ExpenseListQueries

  val expenseListItemQueries: ExpenseListItemQueries

  val fileBlobQueries: FileBlobQueries

  val financeAccountQueries: FinanceAccountQueries

  val financeCategoryQueries: FinanceCategoryQueries

  val financeTransactionQueries: FinanceTransactionQueries

  val flashcardQueries: FlashcardQueries

  val focusSessionQueries: FocusSessionQueries

  val keychainQueries: KeychainQueries

  val keychainItemQueries: KeychainItemQueries

  val loanQueries: LoanQueries

  val loanPaymentQueries: LoanPaymentQueries

  val milestoneQueries: MilestoneQueries

  val mindMapQueries: MindMapQueries

  val mindMapNodeQueries: MindMapNodeQueries

  val mindMapNodeNoteQueries: MindMapNodeNoteQueries

  val noteQueries: NoteQueries

  val noteRevisionQueries: NoteRevisionQueries

  val notebookQueries: NotebookQueries

  val objectiveQueries: ObjectiveQueries

  val objectiveProgressHistoryQueries: ObjectiveProgressHistoryQueries

  val objectiveReflectionQueries: ObjectiveReflectionQueries

  val organizationQueries: OrganizationQueries

  val parcoursStepQueries: ParcoursStepQueries

  val pomodoroCheckQueries: PomodoroCheckQueries

  val pomodoroItemQueries: PomodoroItemQueries

  val pomodoroSessionQueries: PomodoroSessionQueries

  val portfolioPieceQueries: PortfolioPieceQueries

  val portfolioPieceCompetenceQueries: PortfolioPieceCompetenceQueries

  val projectQueries: ProjectQueries

  val projectStatusQueries: ProjectStatusQueries

  val relationItemQueries: RelationItemQueries

  val relationVaultQueries: RelationVaultQueries

  val serverIdMapQueries: ServerIdMapQueries

  val simulationQueries: SimulationQueries

  val simulationLineQueries: SimulationLineQueries

  val skillQueries: SkillQueries

  val skillResourceQueries: SkillResourceQueries

  val syncCursorQueries: SyncCursorQueries

  val syncResetQueries: SyncResetQueries

  /**
   * Provides selectStandalone, whose rows SelectStandaloneMapper turns into Task values.
   */
  val taskQueries: TaskQueries

  val timeBlockQueries: TimeBlockQueries

  val timerStateQueries: TimerStateQueries

  val userProfileQueries: UserProfileQueries

  val wallCardQueries: WallCardQueries

  /**
   * The companion lets callers write TeddDatabase.Schema and TeddDatabase(driver) on the interface
   * itself. Both delegate to extensions on the TeddDatabase class reference. Schema uses
   * QueryResult.Value, the synchronous result type, so its create and migrate results are read
   * directly instead of awaited.
   */
  companion object {
    /**
     * This is a getter rather than a stored value, so every read goes through the schema
     * extension again and nothing is cached here.
     */
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = TeddDatabase::class.schema

    /**
     * Hands the driver straight to newInstance and keeps no reference to it here. Each call
     * returns whatever newInstance builds for that driver.
     */
    operator fun invoke(driver: SqlDriver): TeddDatabase = TeddDatabase::class.newInstance(driver)
  }
}
