package org.dortador.project.ui.focus

import org.dortador.project.db.repo.TimeScale

// Moves a draft block's end to the chosen minute, but only when that minute is after its start.
private fun updateDraftEnd(draft: BlockDraft, ts: TimelineState, minute: Int) {
    if (minute > draft.start) {
        // The end comes from the span's second value, not the raw minute.
        val e = TimeScale.span(draft.start, minute).second.toInt()
        ts.draft = draft.copy(end = e)
    }
}
