package org.dortador.project.ui.objectives

import com.valriza.db.Milestone
import org.dortador.project.db.TeddRepositories

/**
 * Expects an already trimmed title; nothing here trims it or rejects an empty one.
 */
internal suspend fun updateMilestoneTitle(
    repos: TeddRepositories,
    milestone: Milestone,
    trimmed: String
) {
    // Only the title changes; every other field keeps the milestone's current value.
    repos.milestones.update(
        milestone.id,
        trimmed,
        milestone.description,
        milestone.deadline,
        milestone.progress,
        milestone.order_index
    )
}
