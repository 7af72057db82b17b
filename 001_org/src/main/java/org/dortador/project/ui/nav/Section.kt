package org.dortador.project.ui.nav

/**
 * Entries keep declaration order in values() and ordinal, so moving an entry changes any iteration
 * order over sections.
 */
enum class Section(val icon: String, val label: String) {
    Wall("quote", "Mur"),
    Today("today", "Aujourd'hui"),
    Focus("focus", "Focus"),
    Relations("users", "Relations"),
    Portfolio("portfolio", "Portfolio"),
    Objectives("goals", "Objectifs"),
    Habits("habits", "Habitudes"),
    Finance("finance", "Finance"),
    Notes("notes", "Notes"),
    MindMaps("mindmap", "Cartes heuristiques"),
    Vault("lock", "Trousseau"),
    Card("idcard", "Carte de visite"),
    Projects("grid", "Projets"),
    Skills("trend", "Compétences"),
    Admin("globe", "Back-office"),
    Backup("settings", "Sync");

    /// Home section this one rolls up to: Projects and Skills belong under
    /// Objectives, every other Section is its own home.
    val navHome: Section
        get() = if (this == Projects || this == Skills) Objectives else this
}
