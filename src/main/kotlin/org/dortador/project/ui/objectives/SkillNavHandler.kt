/*
 * Takes a skill string, hands it to NavIntent.openSkill first, then reports Section.Skills through
 * the onNavigate callback.
 */
package org.dortador.project.ui.objectives

import org.dortador.project.ui.nav.NavIntent
import org.dortador.project.ui.nav.Section

internal class SkillNavHandler(private val onNavigate: (Section) -> Unit) : (String) -> Unit {
    override fun invoke(skill: String) {
        NavIntent.openSkill(skill)
        onNavigate(Section.Skills)
    }
}
