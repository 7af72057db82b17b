package org.dortador.project.ui.portfolio

import com.valriza.db.Skill
import org.dortador.project.ui.TeddTier

/**
 * A skill link shown on an achievement. [skill] is the DB row, or null;
 * [hours] is the time logged and [tier] the level, or null.
 */
data class SkillLink(
    val skill: Skill?,
    val hours: Double,
    val tier: TeddTier?,
)
