package org.dortador.project.ui.skills

import com.valriza.db.Focus_session
import com.valriza.db.Objective
import com.valriza.db.Project
import com.valriza.db.Skill
import org.dortador.project.ui.TeddTier

/** Stats d'une compétence. */
data class SkillStats(
    val skill: Skill,
    val minutes: Int,
    val sessions: List<Focus_session>,
    val fromCore: Boolean = false, // heures venues du cœur
    val corePalier: String? = null, // palier courant fourni par le cœur
    val corePalierSuivant: String? = null,
    val coreHeuresAvantSuivant: Long? = null, // heures restantes avant le palier suivant
    val objectives: List<Objective>,
    val projects: List<Project> = emptyList()
) {
    /**
     * Divides by 60.0 so partial hours are kept: 90 minutes gives 1.5, where integer division
     * would give 1. tokensToTarget relies on this, so 90 minutes against 3 target hours gives 50.
     */
    val hours get() = minutes / 60.0

    /** Tier courant depuis le palier du cœur. */
    val tier: TeddTier? get() = TeddTier.fromCore(corePalier)
    /**
     * Read from a separate core field, independent of hoursToNext, so either may be set while the
     * other is null.
     */
    val nextTier: TeddTier? get() = TeddTier.fromCore(corePalierSuivant)

    /** Heures restantes avant le prochain tier, si le cœur détaille. */
    val hoursToNext: Double? get() = coreHeuresAvantSuivant?.toDouble()

    /** % vers l'objectif : heures accumulées / heures cibles de la compétence, borné à 0..100. */
    val tokensToTarget: Int
        get() = if (skill.target_hours <= 0) 0
        else ((hours / skill.target_hours.toDouble()) * 100).toInt().coerceIn(0, 100)

    /** Sessions portant une note, récentes en premier. */
    val explanations: List<Focus_session>
        get() = sessions.filter { !it.note.isNullOrBlank() }.sortedByDescending { it.started_at }
}
