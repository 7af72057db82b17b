/*
 * Creates a mind map for an objective and hands the result to a navigation callback.
 */
package org.dortador.project.ui.objectives

import com.valriza.db.Objective
import org.dortador.project.db.TeddRepositories

suspend fun openMindMapForObjective(
    onOpenMindMap: (String) -> Unit,
    repos: TeddRepositories,
    objective: Objective
) {
    // The objective's title, skill_id and id pass unchanged to create, and the callback gets its
    // String result only once create returns.
    onOpenMindMap(
        repos.mindMaps.create(
            objective.title,
            objective.skill_id,
            objective.id
        )
    )
}
