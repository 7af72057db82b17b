package org.dortador.project.sync

/**
 * Tous les types d'entité gérés par le moteur de synchronisation, avec leur nom de table.
 */
enum class EntityKind(val tableName: String) {
    /**
     * Declaration order is not sync order. Only pushOrder sets that, and it differs from this
     * list, as ExpenseEntry shows.
     */
    UserProfile("user_profile"),
    Organization("organization"),
    Category("category"),
    FinanceAccount("finance_account"),
    FinanceCategory("finance_category"),
    PomodoroSession("pomodoro_session"),
    ExpenseList("expense_list"),
    FocusSession("focus_session"),
    Objective("objective"),
    Project("project"),
    ProjectStatus("project_status"),
    Milestone("milestone"),
    Task("task"),
    FinanceTransaction("finance_transaction"),
    ExpenseListItem("expense_list_item"),
    PomodoroItem("pomodoro_item"),
    PomodoroCheck("pomodoro_check"),
    Notebook("notebook"),
    Note("note"),
    Skill("skill"),
    ParcoursStep("parcours_step"),
    Asset("asset"),
    AssetValuation("asset_valuation"),
    Flashcard("flashcard"),
    ObjectiveReflection("objective_reflection"),
    CravingObservation("craving_observation"),
    TimerState("timer_state"),
    CompetenceFamily("competence_family"),
    Competence("competence"),
    CompetenceCriterion("competence_criterion"),
    PortfolioPiece("portfolio_piece"),
    PortfolioPieceCompetence("portfolio_piece_competence"),
    MindMap("mind_map"),
    MindMapNode("mind_map_node"),
    MindMapNodeNote("mind_map_node_note"),
    Attachment("attachment"),
    Keychain("keychain"),
    KeychainItem("keychain_item"),
    ExpenseEntry("expense_entry"),
    Simulation("simulation"),
    SimulationLine("simulation_line"),
    Loan("loan"),
    LoanPayment("loan_payment"),
    TimeBlock("time_block"),
    WallCard("wall_card"),
    /**
     * Coffre de la techno `relations` : les colonnes synchronisées sont `wrapped_key`, `kdf` et `created_at`.
     */
    RelationVault("relation_vault"),
    /** Un item du coffre, rattaché par `vault_id`, avec son `payload`. */
    RelationItem("relation_item"),
    /** Une ressource d'une compétence. */
    SkillResource("skill_resource"),
    /**
     * Une conversation de l'assistant.
     */
    AssistantConversation("assistant_conversation"),
    /** Un message d'une conversation de l'assistant. */
    AssistantMessage("assistant_message"),
    /**
     * This semicolon ends the entries and is required because members follow.
     */
    ;

    /** Le nom de l'entité côté serveur et dans [SyncRegistry] : le même que [tableName]. */
    val serverName: String get() = tableName

    /**
     * Every kind must appear in pushOrder exactly once, after the kinds its rows point to, such as
     * RelationItem after RelationVault. pullOrder is the same list, so pulled rows are also
     * applied parents first, and reordering one reorders both.
     */
    companion object {
        /** Ordre de poussée : les parents avant leurs enfants. */
        val pushOrder: List<EntityKind> = listOf(
            UserProfile, Organization, Category, FinanceAccount, FinanceCategory, PomodoroSession,
            ExpenseList, FocusSession, Objective, Project, ProjectStatus, Milestone, Task, FinanceTransaction,
            ExpenseListItem, ExpenseEntry, Simulation, SimulationLine, Loan, LoanPayment, PomodoroItem,
            PomodoroCheck, TimeBlock, WallCard, RelationVault, RelationItem,
            Notebook, Skill, ParcoursStep, SkillResource, AssistantConversation, AssistantMessage, CompetenceFamily, Competence, CompetenceCriterion, PortfolioPiece,
            PortfolioPieceCompetence, MindMap, MindMapNode, Note, MindMapNodeNote, Attachment, Keychain,
            KeychainItem, Asset, AssetValuation, Flashcard, ObjectiveReflection, CravingObservation, TimerState,
        )

        /** Ordre d'application des données tirées : le même que [pushOrder]. */
        val pullOrder: List<EntityKind> = pushOrder
    }
}
