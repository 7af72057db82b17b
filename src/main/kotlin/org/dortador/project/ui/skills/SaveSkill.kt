/*
 * Creates a skill when no existing one is given and updates it otherwise; core facts are recorded
 * only when model.core is non-null.
 */
package org.dortador.project.ui.skills

import com.valriza.db.Skill
import org.dortador.project.core.CoreFacts

/** Crée ou met à jour une compétence depuis les champs du dialog. Sur une
 *  création, émet `competence.created` + `competence.target_set`. */
internal suspend fun saveSkill(
    model: SkillsModel, existing: Skill?,
    name: String, color: String, icon: String, intention: String, targetHours: Long, tags: String?, deadline: String?,
) {
    if (existing == null) {
        // The order index is the current skill count, so with three skills the new one gets index
        // 3 and lands last.
        val id = model.repos.skills.create(name, color, icon, intention, targetHours, tags, (model.skills.size).toLong(), deadline = deadline)
        // A blank intention falls back to the label "Compétence" in the created fact, and the
        // target fact is recorded in the same batch.
        model.core?.recordAll("1ebb51ce-dca7-49b5-b657-401e32ca348d", listOf(
            CoreFacts.competenceCreated(id, name, intention.ifBlank { "Compétence" }),
            CoreFacts.competenceTargetSet(id, targetHours),
        ))
    } else {
        // Pinned, archived and order index are kept from the existing skill, and the Long flags
        // become booleans by comparing them with zero.
        model.repos.skills.update(existing.id, name, color, icon, intention, targetHours, tags, existing.pinned != 0L, existing.archived != 0L, existing.order_index, deadline)
        // Cap changé ⟹ fait `target_set`.
        if (existing.target_hours != targetHours) {
            model.core?.record("1ebb51ce-dca7-49b5-b657-401e32ca348d", CoreFacts.competenceTargetSet(existing.id, targetHours))
        }
    }
}
