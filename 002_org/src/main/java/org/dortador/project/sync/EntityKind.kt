package org.dortador.project.sync

/**
 * Une entité synchronisable. [tableName] est le nom de la table distante correspondante.
 *
 * Toutes les entités synchronisées.
 */
enum class EntityKind(val tableName: String) {
    /**
     * The string is the remote table name and is used as given. Changing it points the kind at a
     * different remote table.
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
    // Portfolio — compétences, familles, pièces, lien pièces↔compétences.
    CompetenceFamily("competence_family"),
    Competence("competence"),
    CompetenceCriterion("competence_criterion"),
    PortfolioPiece("portfolio_piece"),
    PortfolioPieceCompetence("portfolio_piece_competence"),
    // Cartes mentales.
    MindMap("mind_map"),
    MindMapNode("mind_map_node"),
    MindMapNodeNote("mind_map_node_note"),
    // Pièces jointes (transfert binaire : cf. FileAwareSyncEngine décorateur).
    Attachment("attachment"),
    // Trousseau de clés.
    Keychain("keychain"),
    KeychainItem("keychain_item"),
    // Lignes de dépenses, simulations et prêts.
    ExpenseEntry("expense_entry"),
    Simulation("simulation"),
    SimulationLine("simulation_line"),
    Loan("loan"),
    LoanPayment("loan_payment"),
    SkillResource("skill_resource"),
    // Conversations de l'assistant.
    AssistantConversation("assistant_conversation"),
    AssistantMessage("assistant_message");

    /**
     * pullOrder is the same list as pushOrder, so reordering pushOrder also reorders pulls, and a
     * kind left out of pushOrder is left out of both. pushOrder names each of the 46 kinds exactly
     * once, in an order that differs from declaration order.
     */
    companion object {
        /**
         * Ordre de push : parents AVANT enfants.
         */
        val pushOrder: List<EntityKind> = listOf(
            UserProfile, Organization, Category, FinanceAccount, FinanceCategory,
            PomodoroSession, ExpenseList, FocusSession, Objective,
            Project, ProjectStatus, Milestone, Task,
            FinanceTransaction, ExpenseListItem, ExpenseEntry, Simulation, SimulationLine, Loan, LoanPayment,
            PomodoroItem, PomodoroCheck, Notebook, Skill, ParcoursStep, SkillResource,
            AssistantConversation, AssistantMessage,
            // Portfolio : familles avant compétences, compétences+pièces avant le lien,
            // mind_map avant les notes.
            CompetenceFamily, Competence, CompetenceCriterion,
            PortfolioPiece, PortfolioPieceCompetence,
            MindMap, MindMapNode, Note, MindMapNodeNote,
            Attachment, Keychain, KeychainItem, Asset, AssetValuation, Flashcard, ObjectiveReflection,
            CravingObservation, TimerState,
        )

        /** Même ordre en pull. */
        val pullOrder: List<EntityKind> = pushOrder
    }
}
