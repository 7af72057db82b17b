/*
 * Ties one SqlDriver to a TeddDatabase: the constructor passes the driver to TransacterImpl for
 * transactions and to one query object per table, and builds all of them once, up front. The
 * nested Schema object reports version 1. Its create method issues the CREATE TABLE statements,
 * then the indexes and the note revision trigger, in that order, on the caller's driver. Most
 * tables share the updated_at, is_deleted, deleted_at and synced_at columns, and most indexes are
 * partial on is_deleted = 0. Two KClass<TeddDatabase> extensions are the entry points: schema
 * returns Schema so the tables can be created first, and newInstance wraps a driver.
 */
package com.valriza.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.valriza.db.AccountQueries
import com.valriza.db.AppPreferenceQueries
import com.valriza.db.AssetQueries
import com.valriza.db.AssetValuationQueries
import com.valriza.db.AssistantConversationQueries
import com.valriza.db.AssistantMessageQueries
import com.valriza.db.AttachmentQueries
import com.valriza.db.CategoryQueries
import com.valriza.db.CompetenceCriterionQueries
import com.valriza.db.CompetenceFamilyQueries
import com.valriza.db.CompetenceQueries
import com.valriza.db.CravingObservationQueries
import com.valriza.db.ExpenseEntryQueries
import com.valriza.db.ExpenseListItemQueries
import com.valriza.db.ExpenseListQueries
import com.valriza.db.FileBlobQueries
import com.valriza.db.FinanceAccountQueries
import com.valriza.db.FinanceCategoryQueries
import com.valriza.db.FinanceTransactionQueries
import com.valriza.db.FlashcardQueries
import com.valriza.db.FocusSessionQueries
import com.valriza.db.KeychainItemQueries
import com.valriza.db.KeychainQueries
import com.valriza.db.LoanPaymentQueries
import com.valriza.db.LoanQueries
import com.valriza.db.MilestoneQueries
import com.valriza.db.MindMapNodeNoteQueries
import com.valriza.db.MindMapNodeQueries
import com.valriza.db.MindMapQueries
import com.valriza.db.NoteQueries
import com.valriza.db.NoteRevisionQueries
import com.valriza.db.NotebookQueries
import com.valriza.db.ObjectiveProgressHistoryQueries
import com.valriza.db.ObjectiveQueries
import com.valriza.db.ObjectiveReflectionQueries
import com.valriza.db.OrganizationQueries
import com.valriza.db.ParcoursStepQueries
import com.valriza.db.PomodoroCheckQueries
import com.valriza.db.PomodoroItemQueries
import com.valriza.db.PomodoroSessionQueries
import com.valriza.db.PortfolioPieceCompetenceQueries
import com.valriza.db.PortfolioPieceQueries
import com.valriza.db.ProjectQueries
import com.valriza.db.ProjectStatusQueries
import com.valriza.db.RelationItemQueries
import com.valriza.db.RelationVaultQueries
import com.valriza.db.ServerIdMapQueries
import com.valriza.db.SimulationLineQueries
import com.valriza.db.SimulationQueries
import com.valriza.db.SkillQueries
import com.valriza.db.SkillResourceQueries
import com.valriza.db.SyncCursorQueries
import com.valriza.db.SyncResetQueries
import com.valriza.db.TaskQueries
import com.valriza.db.TeddDatabase
import com.valriza.db.TimeBlockQueries
import com.valriza.db.TimerStateQueries
import com.valriza.db.UserProfileQueries
import com.valriza.db.WallCardQueries
import kotlin.reflect.KClass

/**
 * Each query property is built in declaration order during construction from the driver given
 * here, and TransacterImpl receives that same driver. A transaction opened through this object
 * therefore covers statements run through any query property on that driver. Apart from these
 * driver-bound query objects the class keeps no state of its own, and it never closes the driver.
 */
internal class TeddDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), TeddDatabase {
  /**
   * Works on the account table, where email is UNIQUE. A plain INSERT of a second row with an
   * email that is already stored fails with a constraint error instead of adding a duplicate.
   */
  public override val accountQueries: AccountQueries = AccountQueries(driver)

  public override val appPreferenceQueries: AppPreferenceQueries = AppPreferenceQueries(driver)

  public override val assetQueries: AssetQueries = AssetQueries(driver)

  public override val assetValuationQueries: AssetValuationQueries = AssetValuationQueries(driver)

  public override val assistantConversationQueries: AssistantConversationQueries =
      AssistantConversationQueries(driver)

  public override val assistantMessageQueries: AssistantMessageQueries =
      AssistantMessageQueries(driver)

  public override val attachmentQueries: AttachmentQueries = AttachmentQueries(driver)

  public override val categoryQueries: CategoryQueries = CategoryQueries(driver)

  public override val competenceQueries: CompetenceQueries = CompetenceQueries(driver)

  public override val competenceCriterionQueries: CompetenceCriterionQueries =
      CompetenceCriterionQueries(driver)

  public override val competenceFamilyQueries: CompetenceFamilyQueries =
      CompetenceFamilyQueries(driver)

  public override val cravingObservationQueries: CravingObservationQueries =
      CravingObservationQueries(driver)

  public override val expenseEntryQueries: ExpenseEntryQueries = ExpenseEntryQueries(driver)

  public override val expenseListQueries: ExpenseListQueries = ExpenseListQueries(driver)

  public override val expenseListItemQueries: ExpenseListItemQueries =
      ExpenseListItemQueries(driver)

  public override val fileBlobQueries: FileBlobQueries = FileBlobQueries(driver)

  public override val financeAccountQueries: FinanceAccountQueries = FinanceAccountQueries(driver)

  public override val financeCategoryQueries: FinanceCategoryQueries =
      FinanceCategoryQueries(driver)

  public override val financeTransactionQueries: FinanceTransactionQueries =
      FinanceTransactionQueries(driver)

  public override val flashcardQueries: FlashcardQueries = FlashcardQueries(driver)

  public override val focusSessionQueries: FocusSessionQueries = FocusSessionQueries(driver)

  public override val keychainQueries: KeychainQueries = KeychainQueries(driver)

  public override val keychainItemQueries: KeychainItemQueries = KeychainItemQueries(driver)

  public override val loanQueries: LoanQueries = LoanQueries(driver)

  public override val loanPaymentQueries: LoanPaymentQueries = LoanPaymentQueries(driver)

  public override val milestoneQueries: MilestoneQueries = MilestoneQueries(driver)

  public override val mindMapQueries: MindMapQueries = MindMapQueries(driver)

  public override val mindMapNodeQueries: MindMapNodeQueries = MindMapNodeQueries(driver)

  public override val mindMapNodeNoteQueries: MindMapNodeNoteQueries =
      MindMapNodeNoteQueries(driver)

  /**
   * Works on note. Any UPDATE it issues that names title or body also fires the note_revision_keep
   * trigger set up in Schema.create, so that same statement can add and prune note_revision rows.
   */
  public override val noteQueries: NoteQueries = NoteQueries(driver)

  /**
   * Reads the note_revision rows that the trigger writes. The trigger keeps at most 20 rows per
   * note, and the table has no soft-delete or sync columns.
   */
  public override val noteRevisionQueries: NoteRevisionQueries = NoteRevisionQueries(driver)

  public override val notebookQueries: NotebookQueries = NotebookQueries(driver)

  /**
   * A real DELETE of an objective row removes its milestone and objective_progress_history rows by
   * cascade and clears project.objective_id, but only while foreign keys are enforced. Setting
   * is_deleted is an UPDATE, so it triggers none of these effects.
   */
  public override val objectiveQueries: ObjectiveQueries = ObjectiveQueries(driver)

  public override val objectiveProgressHistoryQueries: ObjectiveProgressHistoryQueries =
      ObjectiveProgressHistoryQueries(driver)

  public override val objectiveReflectionQueries: ObjectiveReflectionQueries =
      ObjectiveReflectionQueries(driver)

  /**
   * Deleting an organization row cascades to its project rows, and from those to their
   * projectStatus rows, whenever SQLite enforces foreign keys on the connection.
   */
  public override val organizationQueries: OrganizationQueries = OrganizationQueries(driver)

  public override val parcoursStepQueries: ParcoursStepQueries = ParcoursStepQueries(driver)

  public override val pomodoroCheckQueries: PomodoroCheckQueries = PomodoroCheckQueries(driver)

  public override val pomodoroItemQueries: PomodoroItemQueries = PomodoroItemQueries(driver)

  /**
   * Deleting a session row cascades to its pomodoro_item rows, and from those to their
   * pomodoro_check rows, under enforced foreign keys. Marking is_deleted cascades nothing.
   */
  public override val pomodoroSessionQueries: PomodoroSessionQueries =
      PomodoroSessionQueries(driver)

  public override val portfolioPieceQueries: PortfolioPieceQueries = PortfolioPieceQueries(driver)

  public override val portfolioPieceCompetenceQueries: PortfolioPieceCompetenceQueries =
      PortfolioPieceCompetenceQueries(driver)

  public override val projectQueries: ProjectQueries = ProjectQueries(driver)

  /**
   * Removing a status sets task.status_id to NULL on the tasks that used it. Removing a project
   * cascades to its statuses. Both happen only under enforced foreign keys.
   */
  public override val projectStatusQueries: ProjectStatusQueries = ProjectStatusQueries(driver)

  public override val relationItemQueries: RelationItemQueries = RelationItemQueries(driver)

  public override val relationVaultQueries: RelationVaultQueries = RelationVaultQueries(driver)

  /**
   * Works on server_id_map. Because server_id is the primary key, each server id maps to exactly
   * one local_id. local_id is not UNIQUE, so two server ids can point at the same local row.
   */
  public override val serverIdMapQueries: ServerIdMapQueries = ServerIdMapQueries(driver)

  public override val simulationQueries: SimulationQueries = SimulationQueries(driver)

  public override val simulationLineQueries: SimulationLineQueries = SimulationLineQueries(driver)

  public override val skillQueries: SkillQueries = SkillQueries(driver)

  public override val skillResourceQueries: SkillResourceQueries = SkillResourceQueries(driver)

  /**
   * Works on sync_cursor, which holds one row per entity name. A row inserted without
   * last_pulled_at starts at 0.
   */
  public override val syncCursorQueries: SyncCursorQueries = SyncCursorQueries(driver)

  public override val syncResetQueries: SyncResetQueries = SyncResetQueries(driver)

  public override val taskQueries: TaskQueries = TaskQueries(driver)

  public override val timeBlockQueries: TimeBlockQueries = TimeBlockQueries(driver)

  /**
   * Works on timer_state. According to its column note, that table holds a single row whose id is
   * 'current'.
   */
  public override val timerStateQueries: TimerStateQueries = TimerStateQueries(driver)

  public override val userProfileQueries: UserProfileQueries = UserProfileQueries(driver)

  public override val wallCardQueries: WallCardQueries = WallCardQueries(driver)

  /**
   * A stateless singleton. The schema extension returns this same instance, and it works on
   * whatever driver is passed to it, independent of any TeddDatabaseImpl.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // This is the version reported to whatever applies the schema. create builds the full layout
    // for it in one pass rather than in steps from an earlier version.
    public override val version: Long
      get() = 1

    // Runs every statement on the given driver in sequence: tables first, then indexes, then the
    // trigger, because each index or trigger names tables that must already exist. None of the
    // statements uses IF NOT EXISTS, so on a database that already holds these tables the first
    // CREATE TABLE raises an SQLite error.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Each execute call passes a null identifier, so no prepared statement is cached for this
      // one-off DDL, and 0 parameters, since nothing is bound. trimMargin strips each line up to
      // and including its '|'. In account, last_login_at stays NULL until a login time is written,
      // and biometric_enrolled starts at 0.
      driver.execute(null, """
          |CREATE TABLE account (
          |    id                 TEXT    NOT NULL PRIMARY KEY,
          |    email              TEXT    NOT NULL UNIQUE,
          |    password_hash      TEXT    NOT NULL,
          |    salt               TEXT    NOT NULL,
          |    biometric_enrolled INTEGER NOT NULL DEFAULT 0,
          |    created_at         INTEGER NOT NULL,
          |    last_login_at      INTEGER
          |)
          """.trimMargin(), 0)
      // Each preference name maps to exactly one value. Both columns are NOT NULL, so an absent
      // preference is a missing row rather than a NULL.
      driver.execute(null, """
          |CREATE TABLE app_preference (
          |    key        TEXT NOT NULL PRIMARY KEY,
          |    pref_value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // value and purchase_price are nullable INTEGER amounts in the row's currency, which
      // defaults to 'XOF'. For example, a purchase_price of 2000000 and a value of 2500000 give a
      // gain of 500000. Dates are 'YYYY-MM-DD' text, while the timestamp columns are INTEGER.
      driver.execute(null, """
          |CREATE TABLE asset (
          |    id              TEXT    NOT NULL PRIMARY KEY,
          |    name            TEXT    NOT NULL,
          |    kind            TEXT    NOT NULL,              -- realestate | land | stocks | gold | vehicle | other
          |    currency        TEXT    NOT NULL DEFAULT 'XOF',
          |    -- Dernière valeur constatée. NULL tant qu'aucun constat n'a été fait.
          |    value           INTEGER,
          |    -- Prix payé à l'acquisition, pour calculer la plus-value.
          |    purchase_price  INTEGER,
          |    acquired_date   TEXT,                          -- 'YYYY-MM-DD'
          |    valued_at       TEXT,                          -- date du dernier constat
          |    note            TEXT,
          |    archived        INTEGER NOT NULL DEFAULT 0,
          |    order_index     INTEGER NOT NULL DEFAULT 0,
          |    created_at      INTEGER NOT NULL,
          |    updated_at      INTEGER NOT NULL,
          |    is_deleted      INTEGER NOT NULL DEFAULT 0,
          |    deleted_at      INTEGER,
          |    synced_at       INTEGER
          |)
          """.trimMargin(), 0)
      // asset_id has no REFERENCES clause, so SQLite neither checks that the asset exists nor
      // removes these rows when the asset row goes. Zero-padded date text sorts in calendar order,
      // so the latest valuation is the greatest date.
      driver.execute(null, """
          |CREATE TABLE asset_valuation (
          |    id          TEXT    NOT NULL PRIMARY KEY,
          |    asset_id    TEXT    NOT NULL,
          |    date        TEXT    NOT NULL,                 -- 'YYYY-MM-DD'
          |    value       INTEGER NOT NULL,
          |    note        TEXT,
          |    created_at  INTEGER NOT NULL,
          |    updated_at  INTEGER NOT NULL,
          |    is_deleted  INTEGER NOT NULL DEFAULT 0,
          |    deleted_at  INTEGER,
          |    synced_at   INTEGER
          |)
          """.trimMargin(), 0)
      // skill_id is required but unchecked by any foreign key. title and last_message_at may stay
      // NULL, and SQLite sorts NULLs first when ordering ascending.
      driver.execute(null, """
          |CREATE TABLE assistant_conversation (
          |    id              TEXT    NOT NULL PRIMARY KEY,
          |    skill_id        TEXT    NOT NULL,
          |    title           TEXT,
          |    created_at      INTEGER NOT NULL,
          |    last_message_at INTEGER,
          |    push_error      TEXT,
          |    updated_at      INTEGER NOT NULL,
          |    is_deleted      INTEGER NOT NULL DEFAULT 0,
          |    deleted_at      INTEGER,
          |    synced_at       INTEGER
          |)
          """.trimMargin(), 0)
      // role and status are plain TEXT, limited to the values noted inline only by convention,
      // since no CHECK constraint rejects other strings.
      driver.execute(null, """
          |CREATE TABLE assistant_message (
          |    id              TEXT    NOT NULL PRIMARY KEY,
          |    conversation_id TEXT    NOT NULL,
          |    role            TEXT    NOT NULL,           -- user | assistant
          |    content         TEXT    NOT NULL,
          |    sources         TEXT,
          |    status          TEXT    NOT NULL,           -- streaming | complete | interrupted | failed
          |    error_code      TEXT,
          |    created_at      INTEGER NOT NULL,
          |    updated_at      INTEGER NOT NULL,
          |    is_deleted      INTEGER NOT NULL DEFAULT 0,
          |    deleted_at      INTEGER,
          |    synced_at       INTEGER
          |)
          """.trimMargin(), 0)
      // owner_kind together with owner_id points at a parent row of any kind without a foreign
      // key. status starts at 'pending', and storage_key and sha256 stay NULL until they are
      // filled in.
      driver.execute(null, """
          |CREATE TABLE attachment (
          |    id          TEXT    NOT NULL PRIMARY KEY,
          |    owner_kind  TEXT    NOT NULL,
          |    owner_id    TEXT    NOT NULL,
          |    file_name   TEXT    NOT NULL,
          |    mime_type   TEXT    NOT NULL,
          |    size_bytes  INTEGER NOT NULL,
          |    storage_key TEXT,
          |    sha256      TEXT,
          |    width       INTEGER,
          |    height      INTEGER,
          |    status      TEXT    NOT NULL DEFAULT 'pending',   -- pending | uploaded
          |    order_index INTEGER NOT NULL DEFAULT 0,
          |    created_at  INTEGER NOT NULL,
          |    updated_at  INTEGER NOT NULL,
          |    is_deleted  INTEGER NOT NULL DEFAULT 0,
          |    deleted_at  INTEGER,
          |    synced_at   INTEGER
          |)
          """.trimMargin(), 0)
      // A category needs name, color and icon on insert. objective.category_id points at this
      // table with ON DELETE SET NULL.
      driver.execute(null, """
          |CREATE TABLE category (
          |    id           TEXT    NOT NULL PRIMARY KEY,
          |    name         TEXT    NOT NULL,
          |    color        TEXT    NOT NULL,
          |    icon         TEXT    NOT NULL,
          |    order_index  INTEGER NOT NULL DEFAULT 0,
          |    created_at   INTEGER NOT NULL,
          |    updated_at   INTEGER NOT NULL,
          |    is_deleted   INTEGER NOT NULL DEFAULT 0,
          |    deleted_at   INTEGER,
          |    synced_at    INTEGER
          |)
          """.trimMargin(), 0)
      // family_id is required and skill_id is optional, and neither is a foreign key. Two indexes
      // created later serve listing by family and looking up by skill.
      driver.execute(null, """
          |CREATE TABLE competence (
          |    id            TEXT    NOT NULL PRIMARY KEY,
          |    family_id     TEXT    NOT NULL,
          |    skill_id      TEXT,
          |    name          TEXT    NOT NULL,
          |    description   TEXT,
          |    order_index   INTEGER NOT NULL DEFAULT 0,
          |    created_at    INTEGER NOT NULL,
          |    updated_at    INTEGER NOT NULL,
          |    is_deleted    INTEGER NOT NULL DEFAULT 0,
          |    deleted_at    INTEGER,
          |    synced_at     INTEGER
          |)
          """.trimMargin(), 0)
      // level starts at 0. A NULL evaluated_at marks a criterion that has no recorded evaluation
      // yet.
      driver.execute(null, """
          |CREATE TABLE competence_criterion (
          |    id               TEXT    NOT NULL PRIMARY KEY,
          |    competence_id    TEXT    NOT NULL,
          |    label            TEXT    NOT NULL,
          |    description      TEXT,
          |    level            INTEGER NOT NULL DEFAULT 0,
          |    evaluated_at     INTEGER,
          |    evaluation_note  TEXT,
          |    order_index      INTEGER NOT NULL DEFAULT 0,
          |    created_at       INTEGER NOT NULL,
          |    updated_at       INTEGER NOT NULL,
          |    is_deleted       INTEGER NOT NULL DEFAULT 0,
          |    deleted_at       INTEGER,
          |    synced_at        INTEGER
          |)
          """.trimMargin(), 0)
      // color and icon carry the same literal defaults as skill, so a family inserted with only
      // id, name and timestamps still has both.
      driver.execute(null, """
          |CREATE TABLE competence_family (
          |    id            TEXT    NOT NULL PRIMARY KEY,
          |    name          TEXT    NOT NULL,
          |    description   TEXT,
          |    color         TEXT    NOT NULL DEFAULT '#22508A',
          |    icon          TEXT    NOT NULL DEFAULT 'book',
          |    order_index   INTEGER NOT NULL DEFAULT 0,
          |    created_at    INTEGER NOT NULL,
          |    updated_at    INTEGER NOT NULL,
          |    is_deleted    INTEGER NOT NULL DEFAULT 0,
          |    deleted_at    INTEGER,
          |    synced_at     INTEGER
          |)
          """.trimMargin(), 0)
      // intensity defaults to 5, but nothing in the SQL bounds it. zones packs several areas into
      // one comma-separated string: 'chest,hands' is two zones, and '' means none. outcome has no
      // default, so every insert must supply it.
      driver.execute(null, """
          |CREATE TABLE craving_observation (
          |    id           TEXT    NOT NULL PRIMARY KEY,
          |    habit        TEXT    NOT NULL,              -- nom libre : sucre, écrans, cigarette…
          |    date         TEXT    NOT NULL,              -- 'YYYY-MM-DD'
          |    sensations   TEXT    NOT NULL DEFAULT '',   -- description libre
          |    zones        TEXT    NOT NULL DEFAULT '',   -- zones corporelles, séparées par des virgules
          |    intensity    INTEGER NOT NULL DEFAULT 5,    -- 0 à 10
          |    outcome      TEXT    NOT NULL,              -- 'crossed' (traversé) | 'yielded' (cédé)
          |    created_at   INTEGER NOT NULL,
          |    updated_at   INTEGER NOT NULL,
          |    is_deleted   INTEGER NOT NULL DEFAULT 0,
          |    deleted_at   INTEGER,
          |    synced_at    INTEGER
          |)
          """.trimMargin(), 0)
      // Lines under an expense_list_item, linked by item_id. tx_id stays NULL when no
      // finance_transaction paid the line.
      driver.execute(null, """
          |CREATE TABLE expense_entry (
          |    id           TEXT    NOT NULL PRIMARY KEY,
          |    item_id      TEXT    NOT NULL,
          |    label        TEXT    NOT NULL,
          |    amount       INTEGER NOT NULL,
          |    date         TEXT,                    -- 'YYYY-MM-DD'
          |    note         TEXT,
          |    tx_id        TEXT,                    -- transaction qui l'a payée, ou NULL
          |    order_index  INTEGER NOT NULL DEFAULT 0,
          |    created_at   INTEGER NOT NULL,
          |    updated_at   INTEGER NOT NULL,
          |    is_deleted   INTEGER NOT NULL DEFAULT 0,
          |    deleted_at   INTEGER,
          |    synced_at    INTEGER
          |)
          """.trimMargin(), 0)
      // Defaults are status 'active', recurrence 'once' and reset_mode 'reset'. The two reset
      // dates are nullable zero-padded text, so comparing them as strings orders them as calendar
      // dates.
      driver.execute(null, """
          |CREATE TABLE expense_list (
          |    id              TEXT    NOT NULL PRIMARY KEY,
          |    name            TEXT    NOT NULL,
          |    description     TEXT,
          |    status          TEXT    NOT NULL DEFAULT 'active',  -- planned | active | archived
          |    date            TEXT,                                -- 'YYYY-MM-DD' optionnel
          |    recurrence      TEXT    NOT NULL DEFAULT 'once',
          |    next_reset_date TEXT,                                -- 'YYYY-MM-DD' prochaine réinit due
          |    last_reset_date TEXT,                                -- 'YYYY-MM-DD' dernière réinit
          |    reset_mode      TEXT    NOT NULL DEFAULT 'reset',    -- reset | recreate
          |    order_index     INTEGER NOT NULL DEFAULT 0,
          |    created_at      INTEGER NOT NULL,
          |    updated_at      INTEGER NOT NULL,
          |    is_deleted      INTEGER NOT NULL DEFAULT 0,
          |    deleted_at      INTEGER,
          |    synced_at       INTEGER
          |)
          """.trimMargin(), 0)
      // actual stays NULL until it is known, which keeps "not yet known" distinct from a real 0,
      // while planned defaults to 0. cat_id is optional.
      driver.execute(null, """
          |CREATE TABLE expense_list_item (
          |    id           TEXT    NOT NULL PRIMARY KEY,
          |    list_id      TEXT    NOT NULL,
          |    name         TEXT    NOT NULL,
          |    planned      INTEGER NOT NULL DEFAULT 0,
          |    actual       INTEGER,
          |    cat_id       TEXT,
          |    is_done      INTEGER NOT NULL DEFAULT 0,
          |    order_index  INTEGER NOT NULL DEFAULT 0,
          |    created_at   INTEGER NOT NULL,
          |    updated_at   INTEGER NOT NULL,
          |    is_deleted   INTEGER NOT NULL DEFAULT 0,
          |    deleted_at   INTEGER,
          |    synced_at    INTEGER
          |)
          """.trimMargin(), 0)
      // Stores raw bytes under a text id, with kept_at as an INTEGER time. It has no is_deleted or
      // synced_at, so it stays outside the soft-delete pattern used elsewhere.
      driver.execute(null, """
          |CREATE TABLE file_blob (
          |    id       TEXT    NOT NULL PRIMARY KEY,
          |    bytes    BLOB    NOT NULL,
          |    kept_at  INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // balance is held in the smallest currency unit, so EUR 12.50 is stored as 1250. The
      // thresholds are optional and inclusive. With a balance of 5000, a low_threshold of 5000
      // matches because 5000 <= 5000, and a high_threshold of 5000 matches too.
      driver.execute(null, """
          |CREATE TABLE finance_account (
          |    id           TEXT    NOT NULL PRIMARY KEY,
          |    name         TEXT    NOT NULL,
          |    type         TEXT    NOT NULL,           -- checking | savings | mobile | card
          |    currency     TEXT    NOT NULL,           -- XOF | EUR | USD ...
          |    balance      INTEGER NOT NULL DEFAULT 0, -- en plus petite unité (centimes pour EUR/USD, F pour XOF)
          |    icon         TEXT    NOT NULL,
          |    color        TEXT    NOT NULL,
          |    bank         TEXT,
          |    last4        TEXT,
          |    low_threshold  INTEGER,                  -- seuil bas (limite) : marqué quand balance <= valeur
          |    high_threshold INTEGER,                  -- seuil positif (objectif) : marqué quand balance >= valeur
          |    order_index  INTEGER NOT NULL DEFAULT 0,
          |    created_at   INTEGER NOT NULL,
          |    updated_at   INTEGER NOT NULL,
          |    is_deleted   INTEGER NOT NULL DEFAULT 0,
          |    deleted_at   INTEGER,
          |    synced_at    INTEGER
          |)
          """.trimMargin(), 0)
      // type splits categories into expense and income. The index grouping by type and then
      // order_index returns each list already sorted.
      driver.execute(null, """
          |CREATE TABLE finance_category (
          |    id           TEXT    NOT NULL PRIMARY KEY,
          |    name         TEXT    NOT NULL,
          |    type         TEXT    NOT NULL,           -- expense | income
          |    icon         TEXT    NOT NULL,
          |    color        TEXT    NOT NULL,
          |    is_default   INTEGER NOT NULL DEFAULT 0,
          |    order_index  INTEGER NOT NULL DEFAULT 0,
          |    created_at   INTEGER NOT NULL,
          |    updated_at   INTEGER NOT NULL,
          |    is_deleted   INTEGER NOT NULL DEFAULT 0,
          |    deleted_at   INTEGER,
          |    synced_at    INTEGER
          |)
          """.trimMargin(), 0)
      // amount is stored positive, and type gives it a sign: an expense of 1500 and an income of
      // 1500 both store 1500. A transfer goes from account_id to to_account_id and may leave
      // cat_id NULL. verdict stays NULL when the filter did not apply.
      driver.execute(null, """
          |CREATE TABLE finance_transaction (
          |    id              TEXT    NOT NULL PRIMARY KEY,
          |    date            TEXT    NOT NULL,           -- 'YYYY-MM-DD'
          |    account_id      TEXT    NOT NULL,
          |    to_account_id   TEXT,                       -- transfer destination
          |    cat_id          TEXT,                       -- nullable pour transfer
          |    type            TEXT    NOT NULL,           -- expense | income | transfer
          |    amount          INTEGER NOT NULL,           -- positif (le signe vient de type)
          |    description     TEXT,
          |    fund_id         TEXT,                       -- enveloppe ponctionnée (optionnel)
          |    -- Filtre cartésien (v2) : 'need' (besoin réel), 'mastered' (désir maîtrisé, dépense annulée),
          |    -- 'impulse' (assumée sur le moment), ou NULL si le filtre ne s'est pas appliqué.
          |    verdict         TEXT,
          |    created_at      INTEGER NOT NULL,
          |    updated_at      INTEGER NOT NULL,
          |    is_deleted      INTEGER NOT NULL DEFAULT 0,
          |    deleted_at      INTEGER,
          |    synced_at       INTEGER
          |)
          """.trimMargin(), 0)
      // box starts at 1, and reviews and lapses start at 0. due_date is zero-padded text, so
      // flashcard_due_idx orders cards by calendar date. No SQL constraint keeps box within its
      // noted range.
      driver.execute(null, """
          |CREATE TABLE flashcard (
          |    id           TEXT    NOT NULL PRIMARY KEY,
          |    skill_id     TEXT,                            -- compétence travaillée (anglais, Kafka…)
          |    front        TEXT    NOT NULL,                -- ce qu'on voit d'abord
          |    back         TEXT    NOT NULL,                -- ce qu'on doit retrouver
          |    note         TEXT,                            -- exemple, contexte, mnémonique
          |    box          INTEGER NOT NULL DEFAULT 1,      -- 1 à 6
          |    due_date     TEXT    NOT NULL,                -- 'YYYY-MM-DD'
          |    last_review  TEXT,
          |    reviews      INTEGER NOT NULL DEFAULT 0,
          |    lapses       INTEGER NOT NULL DEFAULT 0,
          |    order_index  INTEGER NOT NULL DEFAULT 0,
          |    created_at   INTEGER NOT NULL,
          |    updated_at   INTEGER NOT NULL,
          |    is_deleted   INTEGER NOT NULL DEFAULT 0,
          |    deleted_at   INTEGER,
          |    synced_at    INTEGER
          |)
          """.trimMargin(), 0)
      // started_at and ended_at are both required, so a row can only be written once both ends are
      // known. The three counters default to 0, and task_id, skill_id and note are optional.
      driver.execute(null, """
          |CREATE TABLE focus_session (
          |    id              TEXT    NOT NULL PRIMARY KEY,
          |    started_at      INTEGER NOT NULL,
          |    ended_at        INTEGER NOT NULL,
          |    focus_minutes   INTEGER NOT NULL DEFAULT 0,
          |    break_minutes   INTEGER NOT NULL DEFAULT 0,
          |    pomodoros       INTEGER NOT NULL DEFAULT 0,
          |    task_id         TEXT,
          |    -- Une phrase, facultative, sur ce qui a été compris (auto-explication légère, v2).
          |    note            TEXT,
          |    -- Compétence travaillée pendant la course (v2). Null = non classée.
          |    skill_id        TEXT,
          |    -- sync metadata cohérent avec les autres tables
          |    created_at      INTEGER NOT NULL,
          |    updated_at      INTEGER NOT NULL,
          |    is_deleted      INTEGER NOT NULL DEFAULT 0,
          |    deleted_at      INTEGER,
          |    synced_at       INTEGER
          |)
          """.trimMargin(), 0)
      // wrapped_key and kdf are required text that the SQL treats as opaque strings, stored
      // alongside the display name, icon and color.
      driver.execute(null, """
          |CREATE TABLE keychain (
          |    id           TEXT    NOT NULL PRIMARY KEY,
          |    name         TEXT    NOT NULL,
          |    icon         TEXT    NOT NULL,
          |    color        TEXT    NOT NULL,
          |    wrapped_key  TEXT    NOT NULL,
          |    kdf          TEXT    NOT NULL,
          |    order_index  INTEGER NOT NULL DEFAULT 0,
          |    created_at   INTEGER NOT NULL,
          |    updated_at   INTEGER NOT NULL,
          |    is_deleted   INTEGER NOT NULL DEFAULT 0,
          |    deleted_at   INTEGER,
          |    synced_at    INTEGER
          |)
          """.trimMargin(), 0)
      // Each item belongs to a keychain through keychain_id and holds its content in a single
      // payload text column.
      driver.execute(null, """
          |CREATE TABLE keychain_item (
          |    id           TEXT    NOT NULL PRIMARY KEY,
          |    keychain_id  TEXT    NOT NULL,
          |    payload      TEXT    NOT NULL,
          |    order_index  INTEGER NOT NULL DEFAULT 0,
          |    created_at   INTEGER NOT NULL,
          |    updated_at   INTEGER NOT NULL,
          |    is_deleted   INTEGER NOT NULL DEFAULT 0,
          |    deleted_at   INTEGER,
          |    synced_at    INTEGER
          |)
          """.trimMargin(), 0)
      // interest defaults to 0 and currency to 'XOF'. account_id and tx_id stay NULL when no money
      // moved for the capital. status starts at 'open', and loan_status_idx lists loans by status,
      // then by order_index.
      driver.execute(null, """
          |CREATE TABLE loan (
          |    id            TEXT    NOT NULL PRIMARY KEY,
          |    direction     TEXT    NOT NULL,            -- lent | borrowed
          |    counterparty  TEXT    NOT NULL,
          |    principal     INTEGER NOT NULL,
          |    interest      INTEGER NOT NULL DEFAULT 0,
          |    currency      TEXT    NOT NULL DEFAULT 'XOF',
          |    date          TEXT    NOT NULL,            -- 'YYYY-MM-DD'
          |    due_date      TEXT,                        -- 'YYYY-MM-DD'
          |    note          TEXT,
          |    account_id    TEXT,                        -- compte du capital, ou NULL si rien n'a bougé
          |    tx_id         TEXT,                        -- transaction du capital, ou NULL
          |    status        TEXT    NOT NULL DEFAULT 'open',  -- open | settled
          |    order_index   INTEGER NOT NULL DEFAULT 0,
          |    created_at    INTEGER NOT NULL,
          |    updated_at    INTEGER NOT NULL,
          |    is_deleted    INTEGER NOT NULL DEFAULT 0,
          |    deleted_at    INTEGER,
          |    synced_at     INTEGER
          |)
          """.trimMargin(), 0)
      // Unlike loan, each payment must name the account_id it touched. tx_id is optional.
      // loan_payment_loan_idx returns one loan's payments in date order.
      driver.execute(null, """
          |CREATE TABLE loan_payment (
          |    id            TEXT    NOT NULL PRIMARY KEY,
          |    loan_id       TEXT    NOT NULL,
          |    amount        INTEGER NOT NULL,
          |    date          TEXT    NOT NULL,            -- 'YYYY-MM-DD'
          |    account_id    TEXT    NOT NULL,
          |    tx_id         TEXT,
          |    note          TEXT,
          |    created_at    INTEGER NOT NULL,
          |    updated_at    INTEGER NOT NULL,
          |    is_deleted    INTEGER NOT NULL DEFAULT 0,
          |    deleted_at    INTEGER,
          |    synced_at     INTEGER
          |)
          """.trimMargin(), 0)
      // objective_id references a table created further down. SQLite accepts this forward
      // reference because it resolves foreign keys when rows change, not when a table is created.
      // With enforcement on, deleting an objective also deletes its milestones.
      driver.execute(null, """
          |CREATE TABLE milestone (
          |    id            TEXT    NOT NULL PRIMARY KEY,
          |    objective_id  TEXT    NOT NULL REFERENCES objective(id) ON DELETE CASCADE,
          |    title         TEXT    NOT NULL,
          |    description   TEXT,
          |    deadline      TEXT,
          |    start_date    TEXT,
          |    progress      INTEGER NOT NULL DEFAULT 0,
          |    order_index   INTEGER NOT NULL DEFAULT 0,
          |    created_at    INTEGER NOT NULL,
          |    updated_at    INTEGER NOT NULL,
          |    is_deleted    INTEGER NOT NULL DEFAULT 0,
          |    deleted_at    INTEGER,
          |    synced_at     INTEGER
          |)
          """.trimMargin(), 0)
      // A map may be tied to a skill, an objective, both or neither. Both links are optional text
      // with no foreign key.
      driver.execute(null, """
          |CREATE TABLE mind_map (
          |    id            TEXT    NOT NULL PRIMARY KEY,
          |    title         TEXT    NOT NULL,
          |    color         TEXT,
          |    skill_id      TEXT,
          |    objective_id  TEXT,
          |    order_index   INTEGER NOT NULL DEFAULT 0,
          |    created_at    INTEGER NOT NULL,
          |    updated_at    INTEGER NOT NULL,
          |    is_deleted    INTEGER NOT NULL DEFAULT 0,
          |    deleted_at    INTEGER,
          |    synced_at     INTEGER
          |)
          """.trimMargin(), 0)
      // Nodes form a tree within a map, with a NULL parent_id marking a root. source_kind with
      // source_id can point a node at another row without a foreign key. text defaults to ''.
      driver.execute(null, """
          |CREATE TABLE mind_map_node (
          |    id            TEXT    NOT NULL PRIMARY KEY,
          |    map_id        TEXT    NOT NULL,
          |    parent_id     TEXT,
          |    text          TEXT    NOT NULL DEFAULT '',
          |    color         TEXT,
          |    source_kind   TEXT,
          |    source_id     TEXT,
          |    order_index   INTEGER NOT NULL DEFAULT 0,
          |    created_at    INTEGER NOT NULL,
          |    updated_at    INTEGER NOT NULL,
          |    is_deleted    INTEGER NOT NULL DEFAULT 0,
          |    deleted_at    INTEGER,
          |    synced_at     INTEGER
          |)
          """.trimMargin(), 0)
      // A link row between a node and a note, both required. It is indexed from each side, so
      // either end can find the other.
      driver.execute(null, """
          |CREATE TABLE mind_map_node_note (
          |    id            TEXT    NOT NULL PRIMARY KEY,
          |    node_id       TEXT    NOT NULL,
          |    note_id       TEXT    NOT NULL,
          |    order_index   INTEGER NOT NULL DEFAULT 0,
          |    created_at    INTEGER NOT NULL,
          |    updated_at    INTEGER NOT NULL,
          |    is_deleted    INTEGER NOT NULL DEFAULT 0,
          |    deleted_at    INTEGER,
          |    synced_at     INTEGER
          |)
          """.trimMargin(), 0)
      // parent_kind and parent_id place a note under some owner without a foreign key, and
      // parent_id may be NULL. tags and attachments are free text, the latter JSON according to
      // the inline example.
      driver.execute(null, """
          |CREATE TABLE note (
          |    id           TEXT    NOT NULL PRIMARY KEY,
          |    parent_kind  TEXT    NOT NULL,
          |    parent_id    TEXT,
          |    title        TEXT,
          |    body         TEXT    NOT NULL DEFAULT '',
          |    color        TEXT,
          |    is_pinned    INTEGER NOT NULL DEFAULT 0,
          |    is_favorite  INTEGER NOT NULL DEFAULT 0,
          |    tags         TEXT,
          |    attachments  TEXT,                              -- JSON: [{"id":"...","type":"image","path":"...","caption":""}]
          |    order_index  INTEGER NOT NULL DEFAULT 0,
          |    created_at   INTEGER NOT NULL,
          |    updated_at   INTEGER NOT NULL,
          |    is_deleted   INTEGER NOT NULL DEFAULT 0,
          |    deleted_at   INTEGER,
          |    synced_at    INTEGER
          |)
          """.trimMargin(), 0)
      // Written by the trigger. created_at receives the note's old updated_at, and kept_at
      // receives the new one.
      driver.execute(null, """
          |CREATE TABLE note_revision (
          |    id         TEXT    NOT NULL PRIMARY KEY,
          |    note_id    TEXT    NOT NULL,
          |    title      TEXT,
          |    body       TEXT    NOT NULL,
          |    created_at INTEGER NOT NULL,   -- dernière modification de cette version
          |    kept_at    INTEGER NOT NULL    -- moment où elle a été mise de côté
          |)
          """.trimMargin(), 0)
      // parent_id refers back to notebook to nest folders, and NULL means top level.
      // notebook_parent_idx serves finding a folder's children.
      driver.execute(null, """
          |CREATE TABLE notebook (
          |    id           TEXT    NOT NULL PRIMARY KEY,
          |    name         TEXT    NOT NULL,
          |    icon         TEXT    NOT NULL,
          |    color        TEXT    NOT NULL,
          |    parent_id    TEXT,                                    -- dossier parent (auto-référence) : NULL = racine
          |    order_index  INTEGER NOT NULL DEFAULT 0,
          |    created_at   INTEGER NOT NULL,
          |    updated_at   INTEGER NOT NULL,
          |    is_deleted   INTEGER NOT NULL DEFAULT 0,
          |    deleted_at   INTEGER,
          |    synced_at    INTEGER
          |)
          """.trimMargin(), 0)
      // status defaults to 'active' and progress to 0. category_id, skill_id and step_id are
      // optional links, and category_id is cleared when its category row is deleted.
      driver.execute(null, """
          |CREATE TABLE objective (
          |    id            TEXT    NOT NULL PRIMARY KEY,
          |    category_id   TEXT    REFERENCES category(id) ON DELETE SET NULL,
          |    title         TEXT    NOT NULL,
          |    description   TEXT,
          |    motivation    TEXT,
          |    deadline      TEXT,
          |    year          INTEGER,
          |    status        TEXT    NOT NULL DEFAULT 'active',
          |    progress      INTEGER NOT NULL DEFAULT 0,
          |    -- Compétence à laquelle cet objectif fait progresser (v2). Null = aucun rattachement.
          |    skill_id      TEXT,
          |    -- Étape du parcours de compétence qui porte cet objectif (import de parcours). Null = libre.
          |    step_id       TEXT,
          |    created_at    INTEGER NOT NULL,
          |    updated_at    INTEGER NOT NULL,
          |    is_deleted    INTEGER NOT NULL DEFAULT 0,
          |    deleted_at    INTEGER,
          |    synced_at     INTEGER
          |)
          """.trimMargin(), 0)
      // Each row records one progress value at recorded_at. There is no soft-delete flag, and the
      // rows go away with their objective under enforced foreign keys.
      driver.execute(null, """
          |CREATE TABLE objective_progress_history (
          |    id            TEXT    NOT NULL PRIMARY KEY,
          |    objective_id  TEXT    NOT NULL REFERENCES objective(id) ON DELETE CASCADE,
          |    progress      INTEGER NOT NULL,
          |    recorded_at   INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // attempt starts at 1 and, together with objective_id, orders one objective's reflections
      // through objective_reflection_objective_idx.
      driver.execute(null, """
          |CREATE TABLE objective_reflection (
          |    id               TEXT    NOT NULL PRIMARY KEY,
          |    objective_id     TEXT    NOT NULL,
          |    attempt          INTEGER NOT NULL DEFAULT 1,
          |    text             TEXT    NOT NULL,
          |    missed_deadline  TEXT,
          |    created_at       INTEGER NOT NULL,
          |    updated_at       INTEGER NOT NULL,
          |    is_deleted       INTEGER NOT NULL DEFAULT 0,
          |    deleted_at       INTEGER,
          |    synced_at        INTEGER
          |)
          """.trimMargin(), 0)
      // color and icon have no defaults, so every insert must supply them. order_index defaults to
      // 0.
      driver.execute(null, """
          |CREATE TABLE organization (
          |    id           TEXT    NOT NULL PRIMARY KEY,
          |    name         TEXT    NOT NULL,
          |    description  TEXT,
          |    color        TEXT    NOT NULL,
          |    icon         TEXT    NOT NULL,
          |    order_index  INTEGER NOT NULL DEFAULT 0,
          |    created_at   INTEGER NOT NULL,
          |    updated_at   INTEGER NOT NULL,
          |    is_deleted   INTEGER NOT NULL DEFAULT 0,
          |    deleted_at   INTEGER,
          |    synced_at    INTEGER
          |)
          """.trimMargin(), 0)
      // position orders steps within a skill, and planned_min defaults to 0. According to the
      // inline notes, level_name, level_desc and project_id apply only to project steps.
      driver.execute(null, """
          |CREATE TABLE parcours_step (
          |    id            TEXT    NOT NULL PRIMARY KEY,
          |    skill_id      TEXT    NOT NULL,
          |    code          TEXT    NOT NULL,
          |    -- 'module' ou 'projet'.
          |    kind          TEXT    NOT NULL,
          |    position      INTEGER NOT NULL DEFAULT 0,
          |    title         TEXT    NOT NULL,
          |    -- Résumé du module, ou contexte du projet.
          |    summary       TEXT,
          |    -- Minutes prévues, recalculées depuis les enfants à l'import.
          |    planned_min   INTEGER NOT NULL DEFAULT 0,
          |    -- Projets seulement : le palier que le projet prouve.
          |    level_name    TEXT,
          |    level_desc    TEXT,
          |    project_id    TEXT,
          |    created_at    INTEGER NOT NULL,
          |    updated_at    INTEGER NOT NULL,
          |    is_deleted    INTEGER NOT NULL DEFAULT 0,
          |    deleted_at    INTEGER,
          |    synced_at     INTEGER
          |)
          """.trimMargin(), 0)
      // Checks are deleted with their pomodoro_item under enforced foreign keys. source_type,
      // source_id and estimated_minutes are NULL on a plain check.
      driver.execute(null, """
          |CREATE TABLE pomodoro_check (
          |    id            TEXT    NOT NULL PRIMARY KEY,
          |    item_id       TEXT    NOT NULL REFERENCES pomodoro_item(id) ON DELETE CASCADE,
          |    label         TEXT    NOT NULL,
          |    note          TEXT,
          |    checked       INTEGER NOT NULL DEFAULT 0,
          |    order_index   INTEGER NOT NULL DEFAULT 0,
          |    -- Une tâche du jour placée sous une autre garde ce qu'elle était : sa source
          |    -- (objectif, projet, tâche rapide) et le temps qu'on lui donnait. Cocher la
          |    -- sous-tâche fait alors avancer l'objectif ou le projet, comme la tâche le faisait.
          |    source_type   TEXT,
          |    source_id     TEXT,
          |    estimated_minutes INTEGER,
          |    created_at    INTEGER NOT NULL,
          |    updated_at    INTEGER NOT NULL,
          |    is_deleted    INTEGER NOT NULL DEFAULT 0,
          |    deleted_at    INTEGER,
          |    synced_at     INTEGER
          |)
          """.trimMargin(), 0)
      // Each item is removed by cascade with its session. Both source columns are required.
      // priority defaults to 4, and completed_at stays NULL until the item is completed.
      driver.execute(null, """
          |CREATE TABLE pomodoro_item (
          |    id            TEXT    NOT NULL PRIMARY KEY,
          |    session_id    TEXT    NOT NULL REFERENCES pomodoro_session(id) ON DELETE CASCADE,
          |    source_type   TEXT    NOT NULL,
          |    source_id     TEXT    NOT NULL,
          |    custom_title  TEXT,
          |    priority      INTEGER NOT NULL DEFAULT 4,
          |    order_index   INTEGER NOT NULL DEFAULT 0,
          |    completed     INTEGER NOT NULL DEFAULT 0,
          |    completed_at  INTEGER,
          |    -- Temps qu'on se donne, en minutes. Porté par la tâche rapide elle-même ;
          |    -- une micro ou une action le tient déjà dans task.estimated_minutes.
          |    estimated_minutes INTEGER,
          |    created_at    INTEGER NOT NULL,
          |    updated_at    INTEGER NOT NULL,
          |    is_deleted    INTEGER NOT NULL DEFAULT 0,
          |    deleted_at    INTEGER,
          |    synced_at     INTEGER
          |)
          """.trimMargin(), 0)
      // status defaults to 'active' and timer_minutes to 25. date_end and ended_at stay NULL until
      // the session is closed.
      driver.execute(null, """
          |CREATE TABLE pomodoro_session (
          |    id            TEXT    NOT NULL PRIMARY KEY,
          |    date_start    TEXT    NOT NULL,
          |    date_end      TEXT,
          |    status        TEXT    NOT NULL DEFAULT 'active',
          |    timer_minutes INTEGER NOT NULL DEFAULT 25,
          |    started_at    INTEGER NOT NULL,
          |    ended_at      INTEGER,
          |    created_at    INTEGER NOT NULL,
          |    updated_at    INTEGER NOT NULL,
          |    is_deleted    INTEGER NOT NULL DEFAULT 0,
          |    deleted_at    INTEGER,
          |    synced_at     INTEGER
          |)
          """.trimMargin(), 0)
      // status defaults to 'draft', body to '' and pinned to 0. links and images are each a single
      // text column. project_id and step_id are optional ties.
      driver.execute(null, """
          |CREATE TABLE portfolio_piece (
          |    id            TEXT    NOT NULL PRIMARY KEY,
          |    title         TEXT    NOT NULL,
          |    subtitle      TEXT,
          |    body          TEXT    NOT NULL DEFAULT '',
          |    links         TEXT,
          |    images        TEXT,
          |    date_start    TEXT,
          |    date_end      TEXT,
          |    project_id    TEXT,
          |    step_id       TEXT,
          |    status        TEXT    NOT NULL DEFAULT 'draft',
          |    pinned        INTEGER NOT NULL DEFAULT 0,
          |    order_index   INTEGER NOT NULL DEFAULT 0,
          |    created_at    INTEGER NOT NULL,
          |    updated_at    INTEGER NOT NULL,
          |    is_deleted    INTEGER NOT NULL DEFAULT 0,
          |    deleted_at    INTEGER,
          |    synced_at     INTEGER
          |)
          """.trimMargin(), 0)
      // Ties a portfolio piece to a competence, optionally narrowed to one criterion_id. It is
      // indexed from both the piece side and the competence side.
      driver.execute(null, """
          |CREATE TABLE portfolio_piece_competence (
          |    id             TEXT    NOT NULL PRIMARY KEY,
          |    piece_id       TEXT    NOT NULL,
          |    competence_id  TEXT    NOT NULL,
          |    criterion_id   TEXT,
          |    note           TEXT,
          |    order_index    INTEGER NOT NULL DEFAULT 0,
          |    created_at     INTEGER NOT NULL,
          |    updated_at     INTEGER NOT NULL,
          |    is_deleted     INTEGER NOT NULL DEFAULT 0,
          |    deleted_at     INTEGER,
          |    synced_at      INTEGER
          |)
          """.trimMargin(), 0)
      // organization_id is required and cascades on delete. objective_id is set to NULL when its
      // objective is deleted. objectives is free text, separate from that link.
      driver.execute(null, """
          |CREATE TABLE project (
          |    id               TEXT    NOT NULL PRIMARY KEY,
          |    organization_id  TEXT    NOT NULL REFERENCES organization(id) ON DELETE CASCADE,
          |    objective_id     TEXT    REFERENCES objective(id) ON DELETE SET NULL,
          |    name             TEXT    NOT NULL,
          |    description      TEXT,
          |    objectives       TEXT,                                      -- objectifs du projet (texte libre)
          |    color            TEXT    NOT NULL,
          |    icon             TEXT    NOT NULL,
          |    -- Compétence que ce projet fait progresser (v2) : le temps de construction y compte.
          |    skill_id         TEXT,
          |    order_index      INTEGER NOT NULL DEFAULT 0,
          |    created_at       INTEGER NOT NULL,
          |    updated_at       INTEGER NOT NULL,
          |    is_deleted       INTEGER NOT NULL DEFAULT 0,
          |    deleted_at       INTEGER,
          |    synced_at        INTEGER
          |)
          """.trimMargin(), 0)
      // Statuses for one project, deleted with it. is_terminal starts at 0.
      driver.execute(null, """
          |CREATE TABLE projectStatus (
          |    id           TEXT    NOT NULL PRIMARY KEY,
          |    project_id   TEXT    NOT NULL REFERENCES project(id) ON DELETE CASCADE,
          |    name         TEXT    NOT NULL,
          |    color        TEXT    NOT NULL,
          |    order_index  INTEGER NOT NULL DEFAULT 0,
          |    is_terminal  INTEGER NOT NULL DEFAULT 0,
          |    created_at   INTEGER NOT NULL,
          |    updated_at   INTEGER NOT NULL,
          |    is_deleted   INTEGER NOT NULL DEFAULT 0,
          |    deleted_at   INTEGER,
          |    synced_at    INTEGER
          |)
          """.trimMargin(), 0)
      // Each item belongs to a vault through vault_id and holds a single payload text column.
      // relation_item_vault_idx lists a vault's live items.
      driver.execute(null, """
          |CREATE TABLE relation_item (
          |    id          TEXT    NOT NULL PRIMARY KEY,
          |    vault_id    TEXT    NOT NULL,
          |    payload     TEXT    NOT NULL,
          |    created_at  INTEGER NOT NULL,
          |    updated_at  INTEGER NOT NULL,
          |    is_deleted  INTEGER NOT NULL DEFAULT 0,
          |    deleted_at  INTEGER,
          |    synced_at   INTEGER
          |)
          """.trimMargin(), 0)
      // Holds only wrapped_key and kdf plus timestamps. It has no name, icon or order column.
      driver.execute(null, """
          |CREATE TABLE relation_vault (
          |    id           TEXT    NOT NULL PRIMARY KEY,
          |    wrapped_key  TEXT    NOT NULL,
          |    kdf          TEXT    NOT NULL,
          |    created_at   INTEGER NOT NULL,
          |    updated_at   INTEGER NOT NULL,
          |    is_deleted   INTEGER NOT NULL DEFAULT 0,
          |    deleted_at   INTEGER,
          |    synced_at    INTEGER
          |)
          """.trimMargin(), 0)
      // Lookups by server_id use the primary key. No index is built on local_id, so searching by
      // local_id scans the table.
      driver.execute(null, """
          |CREATE TABLE server_id_map (
          |    server_id TEXT NOT NULL PRIMARY KEY,
          |    local_id  TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // A named simulation with an optional note, ordered by order_index through
      // simulation_order_idx.
      driver.execute(null, """
          |CREATE TABLE simulation (
          |    id           TEXT    NOT NULL PRIMARY KEY,
          |    name         TEXT    NOT NULL,
          |    note         TEXT,
          |    order_index  INTEGER NOT NULL DEFAULT 0,
          |    created_at   INTEGER NOT NULL,
          |    updated_at   INTEGER NOT NULL,
          |    is_deleted   INTEGER NOT NULL DEFAULT 0,
          |    deleted_at   INTEGER,
          |    synced_at    INTEGER
          |)
          """.trimMargin(), 0)
      // expression is stored as required text and never evaluated by SQL. Lines are ordered inside
      // their simulation by order_index.
      driver.execute(null, """
          |CREATE TABLE simulation_line (
          |    id             TEXT    NOT NULL PRIMARY KEY,
          |    simulation_id  TEXT    NOT NULL,
          |    label          TEXT    NOT NULL,
          |    expression     TEXT    NOT NULL,
          |    order_index    INTEGER NOT NULL DEFAULT 0,
          |    created_at     INTEGER NOT NULL,
          |    updated_at     INTEGER NOT NULL,
          |    is_deleted     INTEGER NOT NULL DEFAULT 0,
          |    deleted_at     INTEGER,
          |    synced_at      INTEGER
          |)
          """.trimMargin(), 0)
      // target_hours defaults to 1000, and pinned and archived default to 0. tags is one
      // comma-separated string, so 'données, ml' holds two tags. skill_order_idx covers
      // order_index only, so the pinned-first ordering must come from the query.
      driver.execute(null, """
          |CREATE TABLE skill (
          |    id            TEXT    NOT NULL PRIMARY KEY,
          |    name          TEXT    NOT NULL,
          |    color         TEXT    NOT NULL DEFAULT '#22508A',
          |    icon          TEXT    NOT NULL DEFAULT 'book',
          |    -- Intention en une phrase : « tenir une conversation de 30 min en anglais ».
          |    intention     TEXT,
          |    target_hours  INTEGER NOT NULL DEFAULT 1000,
          |    -- Date butoir (ISO AAAA-MM-JJ) pour atteindre la cible ; nulle si aucune.
          |    deadline      TEXT,
          |    -- Étiquettes séparées par des virgules : « données, ml ». Vide ou nul si aucune.
          |    tags          TEXT,
          |    -- Épinglée : remonte en tête de liste, quelles que soient les heures.
          |    pinned        INTEGER NOT NULL DEFAULT 0,
          |    archived      INTEGER NOT NULL DEFAULT 0,
          |    order_index   INTEGER NOT NULL DEFAULT 0,
          |    created_at    INTEGER NOT NULL,
          |    updated_at    INTEGER NOT NULL,
          |    is_deleted    INTEGER NOT NULL DEFAULT 0,
          |    deleted_at    INTEGER,
          |    synced_at     INTEGER
          |)
          """.trimMargin(), 0)
      // origin and format are required codes. The indexing and error columns all start NULL, so a
      // new resource carries no indexing state. step_id is optional.
      driver.execute(null, """
          |CREATE TABLE skill_resource (
          |    id            TEXT    NOT NULL PRIMARY KEY,
          |    skill_id      TEXT    NOT NULL,
          |    step_id       TEXT,
          |    origin        TEXT    NOT NULL,           -- link | file | text
          |    format        TEXT    NOT NULL,           -- html | pdf | word | image | csv | markdown | text
          |    title         TEXT    NOT NULL,
          |    url           TEXT,
          |    body          TEXT,
          |    order_index   INTEGER NOT NULL DEFAULT 0,
          |    index_status  TEXT,                       -- pending | indexing | ready | failed
          |    index_error   TEXT,
          |    indexed_at    INTEGER,
          |    refresh_error TEXT,
          |    push_error    TEXT,                       -- duplicate | quota_exceeded | invalid | …
          |    created_at    INTEGER NOT NULL,
          |    updated_at    INTEGER NOT NULL,
          |    is_deleted    INTEGER NOT NULL DEFAULT 0,
          |    deleted_at    INTEGER,
          |    synced_at     INTEGER
          |)
          """.trimMargin(), 0)
      // last_pulled_at defaults to 0, the smallest time value, for an entity whose row holds no
      // pull time yet.
      driver.execute(null, """
          |CREATE TABLE sync_cursor (
          |    entity          TEXT    NOT NULL PRIMARY KEY,
          |    last_pulled_at  INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // parent_kind and parent_id attach a task to its owner without a foreign key. Only status_id
      // references projectStatus, with SET NULL on delete. status defaults to 'pending', and most
      // planning columns are optional.
      driver.execute(null, """
          |CREATE TABLE task (
          |    id                  TEXT    NOT NULL PRIMARY KEY,
          |    parent_kind         TEXT    NOT NULL,
          |    parent_id           TEXT,
          |    status_id           TEXT    REFERENCES projectStatus(id) ON DELETE SET NULL,
          |    title               TEXT    NOT NULL,
          |    description         TEXT,
          |    status              TEXT    NOT NULL DEFAULT 'pending',
          |    priority            TEXT,
          |    effort              INTEGER,
          |    due_date            TEXT,
          |    start_date          TEXT,
          |    estimated_minutes   INTEGER,
          |    real_minutes        INTEGER,
          |    recurrence          TEXT,
          |    pomodoro_pool_date  TEXT,
          |    order_index         INTEGER NOT NULL DEFAULT 0,
          |    completed_at        INTEGER,
          |    -- Parcours de compétence : nature d'une micro (th, pr, at, ev), livrable et critère d'une action.
          |    kind                TEXT,
          |    deliverable         TEXT,
          |    acceptance          TEXT,
          |    created_at          INTEGER NOT NULL,
          |    updated_at          INTEGER NOT NULL,
          |    is_deleted          INTEGER NOT NULL DEFAULT 0,
          |    deleted_at          INTEGER,
          |    synced_at           INTEGER
          |)
          """.trimMargin(), 0)
      // Minutes count from midnight, so a block from 09:30 to 10:15 is stored as start_min 570 and
      // end_min 615, a length of 45. No CHECK constraint holds the step, range or ordering rules
      // noted inline. status defaults to 'planned'.
      driver.execute(null, """
          |CREATE TABLE time_block (
          |    id            TEXT    NOT NULL PRIMARY KEY,
          |    day           TEXT    NOT NULL,            -- 'YYYY-MM-DD'
          |    start_min     INTEGER NOT NULL,            -- minutes depuis 00:00, multiple de 5
          |    end_min       INTEGER NOT NULL,            -- jusqu'à 1440, multiple de 5
          |    title         TEXT    NOT NULL,
          |    item_id       TEXT,
          |    status        TEXT    NOT NULL DEFAULT 'planned',
          |    confirmed_at  INTEGER,
          |    created_at    INTEGER NOT NULL,
          |    updated_at    INTEGER NOT NULL,
          |    is_deleted    INTEGER NOT NULL DEFAULT 0,
          |    deleted_at    INTEGER,
          |    synced_at     INTEGER
          |)
          """.trimMargin(), 0)
      // running starts at 0 and planned_minutes at 25. paused_accum_ms defaults to 0, while
      // started_at and paused_at stay NULL when no time has been set.
      driver.execute(null, """
          |CREATE TABLE timer_state (
          |    id                TEXT    NOT NULL PRIMARY KEY,   -- toujours 'current'
          |    running           INTEGER NOT NULL DEFAULT 0,
          |    started_at        INTEGER,                        -- epoch ms du démarrage
          |    planned_minutes   INTEGER NOT NULL DEFAULT 25,
          |    item_id           TEXT,                           -- élément de la liste du jour
          |    skill_id          TEXT,
          |    paused_at         INTEGER,                        -- epoch ms de la mise en pause
          |    paused_accum_ms   INTEGER NOT NULL DEFAULT 0,     -- temps cumulé en pause
          |    device            TEXT,                           -- appareil qui a lancé la course
          |    created_at        INTEGER NOT NULL,
          |    updated_at        INTEGER NOT NULL,
          |    is_deleted        INTEGER NOT NULL DEFAULT 0,
          |    deleted_at        INTEGER,
          |    synced_at         INTEGER
          |)
          """.trimMargin(), 0)
      // Every setting has a default, so a row needs only id, created_at and updated_at. Focus,
      // short break and long break default to 25, 5 and 15 minutes, and the notify_ flags default
      // to 1.
      driver.execute(null, """
          |CREATE TABLE user_profile (
          |    id                          TEXT    NOT NULL PRIMARY KEY,
          |    fullname                    TEXT    NOT NULL DEFAULT '',
          |    email                       TEXT    NOT NULL DEFAULT '',
          |    avatar_url                  TEXT    NOT NULL DEFAULT '',
          |    bio                         TEXT    NOT NULL DEFAULT '',
          |    language                    TEXT    NOT NULL DEFAULT 'fr',
          |    theme_mode                  TEXT    NOT NULL DEFAULT 'System',
          |    finance_default_period      TEXT    NOT NULL DEFAULT 'all',
          |    finance_default_currency    TEXT    NOT NULL DEFAULT 'XOF',
          |    pomodoro_focus_min          INTEGER NOT NULL DEFAULT 25,
          |    pomodoro_short_break_min    INTEGER NOT NULL DEFAULT 5,
          |    pomodoro_long_break_min     INTEGER NOT NULL DEFAULT 15,
          |    notify_habits               INTEGER NOT NULL DEFAULT 1,
          |    notify_deadlines            INTEGER NOT NULL DEFAULT 1,
          |    notify_pomodoro_end         INTEGER NOT NULL DEFAULT 1,
          |    notify_budget_alerts        INTEGER NOT NULL DEFAULT 1,
          |    created_at                  INTEGER NOT NULL,
          |    updated_at                  INTEGER NOT NULL,
          |    is_deleted                  INTEGER NOT NULL DEFAULT 0,
          |    deleted_at                  INTEGER,
          |    synced_at                   INTEGER
          |)
          """.trimMargin(), 0)
      // kind defaults to 'idea' and body is required. author, source and tags are optional.
      driver.execute(null, """
          |CREATE TABLE wall_card (
          |    id          TEXT    NOT NULL PRIMARY KEY,
          |    kind        TEXT    NOT NULL DEFAULT 'idea',
          |    body        TEXT    NOT NULL,
          |    author      TEXT,
          |    source      TEXT,
          |    tags        TEXT,
          |    pinned      INTEGER NOT NULL DEFAULT 0,
          |    created_at  INTEGER NOT NULL,
          |    updated_at  INTEGER NOT NULL,
          |    is_deleted  INTEGER NOT NULL DEFAULT 0,
          |    deleted_at  INTEGER,
          |    synced_at   INTEGER
          |)
          """.trimMargin(), 0)
      // Most indexes below are partial on is_deleted = 0, so they leave out soft-deleted rows.
      // SQLite's planner uses one only when the query's WHERE clause implies is_deleted = 0.
      driver.execute(null, "CREATE INDEX asset_order_idx ON asset(order_index) WHERE is_deleted = 0", 0)
      // The pair (asset_id, date) reads one asset's valuations in date order without a separate
      // sort.
      driver.execute(null, "CREATE INDEX asset_valuation_asset_idx ON asset_valuation(asset_id, date) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX assistant_conversation_skill_idx ON assistant_conversation(skill_id) WHERE is_deleted = 0", 0)
      // Returns a conversation's messages oldest first, in created_at order.
      driver.execute(null, "CREATE INDEX assistant_message_conversation_idx ON assistant_message(conversation_id, created_at) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX attachment_owner_idx ON attachment(owner_kind, owner_id) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX category_active_idx ON category(order_index) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX competence_family_idx ON competence(family_id, order_index) WHERE is_deleted = 0", 0)
      // The extra spaces inside these SQL strings are only alignment, and SQLite ignores them.
      driver.execute(null, "CREATE INDEX competence_skill_idx  ON competence(skill_id)               WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX competence_criterion_competence_idx ON competence_criterion(competence_id, order_index) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX competence_family_order_idx ON competence_family(order_index) WHERE is_deleted = 0", 0)
      // Leading with habit lets one habit's observations be read by date as a single range scan.
      driver.execute(null, "CREATE INDEX craving_habit_idx ON craving_observation(habit, date) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX expense_entry_item_idx ON expense_entry(item_id, order_index) WHERE is_deleted = 0", 0)
      // With status first, the lists of one status come back already in order_index order.
      driver.execute(null, "CREATE INDEX expense_list_active_idx ON expense_list(status, order_index) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX expense_list_item_list_idx ON expense_list_item(list_id, order_index) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX finance_account_active_idx ON finance_account(order_index) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX finance_category_active_idx ON finance_category(type, order_index) WHERE is_deleted = 0", 0)
      // These three indexes serve an account's history by date, all transactions by date, and one
      // category's transactions by date. Every write to a live row maintains all three.
      driver.execute(null, "CREATE INDEX finance_tx_account_date_idx ON finance_transaction(account_id, date) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX finance_tx_date_idx ON finance_transaction(date) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX finance_tx_cat_idx ON finance_transaction(cat_id, date) WHERE is_deleted = 0", 0)
      // This is a single statement, and trimMargin reduces it to one line just like the plain
      // strings around it.
      driver.execute(null, """
          |CREATE INDEX flashcard_due_idx   ON flashcard(due_date)  WHERE is_deleted = 0
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX flashcard_skill_idx ON flashcard(skill_id)  WHERE is_deleted = 0
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX focus_session_started_idx ON focus_session(started_at) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX focus_session_task_idx    ON focus_session(task_id)    WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX keychain_item_keychain_idx ON keychain_item(keychain_id) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX loan_status_idx ON loan(status, order_index) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX loan_payment_loan_idx ON loan_payment(loan_id, date) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX milestone_objective_idx ON milestone(objective_id, order_index) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX milestone_deadline_idx  ON milestone(deadline)                  WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX mind_map_order_idx     ON mind_map(order_index, updated_at) WHERE is_deleted = 0", 0)
      // The added skill_id IS NOT NULL keeps unlinked maps out of the index. A query's skill_id =
      // ? implies NOT NULL, so such a query can still use it.
      driver.execute(null, "CREATE INDEX mind_map_skill_idx     ON mind_map(skill_id)                WHERE is_deleted = 0 AND skill_id IS NOT NULL", 0)
      driver.execute(null, "CREATE INDEX mind_map_objective_idx ON mind_map(objective_id)            WHERE is_deleted = 0 AND objective_id IS NOT NULL", 0)
      driver.execute(null, "CREATE INDEX mind_map_node_map_idx    ON mind_map_node(map_id, order_index)    WHERE is_deleted = 0", 0)
      // Returns a node's children in order_index order. Querying parent_id IS NULL finds the
      // roots.
      driver.execute(null, "CREATE INDEX mind_map_node_parent_idx ON mind_map_node(parent_id, order_index) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX mind_map_node_note_node_idx ON mind_map_node_note(node_id, order_index) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX mind_map_node_note_note_idx ON mind_map_node_note(note_id)              WHERE is_deleted = 0", 0)
      // Equality on both parent_kind and parent_id is needed before the index yields notes in
      // order_index order.
      driver.execute(null, "CREATE INDEX note_parent_idx   ON note(parent_kind, parent_id, order_index) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX note_pinned_idx   ON note(is_pinned, updated_at)               WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX note_favorite_idx ON note(is_favorite, updated_at)             WHERE is_deleted = 0", 0)
      // This index has no WHERE clause, because note_revision has no is_deleted column. Both the
      // trigger's NOT EXISTS check and its pruning step look rows up by note_id and kept_at.
      driver.execute(null, "CREATE INDEX note_revision_note_idx ON note_revision(note_id, kept_at)", 0)
      // Before an UPDATE naming title or body, copies the old text into note_revision when three
      // conditions hold: the text really changed (a NULL title counts as ''), the old note was not
      // blank, and no revision of this note has kept_at above new.updated_at minus 600000. With a
      // revision kept at 500000 and an update stamped 1000000, 500000 is not above 400000, so a
      // copy is made. It then deletes all but the 20 newest revisions. An update that leaves
      // updated_at unchanged is checked against the old stamp.
      driver.execute(null, """
          |CREATE TRIGGER note_revision_keep
          |BEFORE UPDATE OF title, body ON note
          |WHEN (coalesce(old.title, '') != coalesce(new.title, '') OR old.body != new.body)
          |  AND (old.body != '' OR coalesce(old.title, '') != '')
          |  AND NOT EXISTS (
          |      SELECT 1 FROM note_revision WHERE note_id = old.id AND kept_at > new.updated_at - 600000
          |  )
          |BEGIN
          |    INSERT INTO note_revision(id, note_id, title, body, created_at, kept_at)
          |    VALUES (lower(hex(randomblob(8))), old.id, old.title, old.body, old.updated_at, new.updated_at);
          |    DELETE FROM note_revision
          |    WHERE note_id = old.id
          |      AND id NOT IN (SELECT id FROM note_revision WHERE note_id = old.id ORDER BY kept_at DESC LIMIT 20);
          |END
          """.trimMargin(), 0)
      // Keeps live notebooks in order_index order.
      driver.execute(null, "CREATE INDEX notebook_active_idx ON notebook(order_index) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX notebook_parent_idx ON notebook(parent_id) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX objective_category_idx ON objective(category_id) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX objective_status_idx   ON objective(status)      WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX objective_deadline_idx ON objective(deadline)    WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX objective_year_idx     ON objective(year)        WHERE is_deleted = 0", 0)
      // This index is not partial, because objective_progress_history has no is_deleted column.
      driver.execute(null, """
          |CREATE INDEX objective_progress_history_obj_idx
          |    ON objective_progress_history(objective_id, recorded_at)
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX objective_reflection_objective_idx ON objective_reflection(objective_id, attempt) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX organization_active_idx ON organization(order_index) WHERE is_deleted = 0", 0)
      // Returns a skill's parcours steps in position order.
      driver.execute(null, "CREATE INDEX parcours_step_skill_idx ON parcours_step(skill_id, position) WHERE is_deleted = 0", 0)
      driver.execute(null, """
          |CREATE INDEX pomodoro_check_item_idx
          |    ON pomodoro_check(item_id, order_index) WHERE is_deleted = 0
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX pomodoro_item_session_idx
          |    ON pomodoro_item(session_id, order_index) WHERE is_deleted = 0
          """.trimMargin(), 0)
      // Finds the day items drawn from one source_type and source_id pair, for example every item
      // taken from one task.
      driver.execute(null, """
          |CREATE INDEX pomodoro_item_source_idx
          |    ON pomodoro_item(source_type, source_id) WHERE is_deleted = 0
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX pomodoro_session_date_idx   ON pomodoro_session(date_start)        WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX pomodoro_session_status_idx ON pomodoro_session(status)            WHERE is_deleted = 0", 0)
      // pinned comes first, so an ascending scan puts pinned = 0 before 1, and reading pinned
      // pieces first takes a descending order on pinned.
      driver.execute(null, "CREATE INDEX portfolio_piece_order_idx   ON portfolio_piece(pinned, order_index) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX portfolio_piece_project_idx ON portfolio_piece(project_id)          WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX portfolio_piece_competence_piece_idx      ON portfolio_piece_competence(piece_id, order_index) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX portfolio_piece_competence_competence_idx ON portfolio_piece_competence(competence_id)         WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX project_org_idx       ON project(organization_id, order_index) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX project_objective_idx ON project(objective_id)                 WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX projectStatus_project_idx ON projectStatus(project_id, order_index) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX relation_item_vault_idx ON relation_item(vault_id) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX simulation_order_idx ON simulation(order_index) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX simulation_line_sim_idx ON simulation_line(simulation_id, order_index) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX skill_order_idx ON skill(order_index) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX skill_resource_skill_idx ON skill_resource(skill_id, order_index) WHERE is_deleted = 0", 0)
      // Equality on parent_kind and parent_id returns one owner's tasks in order_index order.
      driver.execute(null, "CREATE INDEX task_parent_idx     ON task(parent_kind, parent_id, order_index) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX task_status_idx     ON task(status)                              WHERE is_deleted = 0", 0)
      // Tasks whose status_id was cleared to NULL still appear in this index as long as they are
      // not deleted.
      driver.execute(null, "CREATE INDEX task_status_id_idx  ON task(status_id, order_index)              WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX task_due_date_idx   ON task(due_date)                            WHERE is_deleted = 0", 0)
      // Gives one day's blocks from earliest start to latest. day is matched as a whole
      // 'YYYY-MM-DD' string.
      driver.execute(null, "CREATE INDEX time_block_day_idx  ON time_block(day, start_min) WHERE is_deleted = 0", 0)
      driver.execute(null, "CREATE INDEX time_block_item_idx ON time_block(item_id)        WHERE is_deleted = 0", 0)
      // Orders cards by pinned and then by created_at.
      driver.execute(null, "CREATE INDEX wall_card_order_idx ON wall_card(pinned, created_at) WHERE is_deleted = 0", 0)
      // This point is reached only after every statement above has run. The result carries
      // completion only, with no data.
      return QueryResult.Unit
    }

    // Runs no SQL for any pair of oldVersion and newVersion, never calls the AfterVersion
    // callbacks, and returns QueryResult.Unit. The tables an existing database holds therefore
    // come only from the create call that built it.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}

/**
 * Lets callers write TeddDatabase::class.schema to reach Schema without naming the internal class,
 * for example to create the tables on a fresh driver before calling newInstance.
 */
public val KClass<TeddDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
    get() = TeddDatabaseImpl.Schema

/**
 * Builds a new TeddDatabaseImpl on the driver at each call. It runs no schema step, so the tables
 * must already exist for its queries to succeed.
 */
public fun KClass<TeddDatabase>.newInstance(driver: SqlDriver): TeddDatabase =
    TeddDatabaseImpl(driver)
