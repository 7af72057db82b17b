package org.dortador.project.ui.focus

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valriza.db.Time_block
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.repo.TimeScale
import org.dortador.project.ui.pomodoro.POM_TODAY_ISO

/**
 * 🍅 Fixed-time agenda state.
 *
 * Holds the planned blocks for the shown day plus the open popover and the
 * inline editor draft. Persistence goes through the time-block repository and
 * the pomodoro service, launched on [scope] without awaiting the result.
 */
@Stable
class TimelineState(
    private val repos: TeddRepositories,
    private val scope: CoroutineScope,
    /** Shared focus state — used for snackbars. */
    private val model: FocusModel,
) {
    /** The day being planned — ISO; defaults to today. */
    var day by mutableStateOf(POM_TODAY_ISO)
    var zoom by mutableStateOf(TimeZoom.Hours)

    var blocks by mutableStateOf(emptyList<Time_block>())
    var week by mutableStateOf(emptyList<Time_block>())

    /** Open block popover. */
    var openBlockId by mutableStateOf<String?>(null)

    /** Inline planning editor. */
    var draft by mutableStateOf<BlockDraft?>(null)
    /** Anchor minute on the timeline, if any. */
    var anchorMinute: Int? = null

    /**
     * This is null when the id is no longer in the loaded blocks.
     */
    val openBlock: Time_block? get() = openBlockId?.let { id -> blocks.find { it.id == id } }

    /** Open the planning editor on a new block starting at [minute]. */
    fun newAt(minute: Int) {
        val (s, e) = TimeScale.span(minute, minute + zoom.defaultLength)
        draft = BlockDraft(null, s, e, "", null)
    }

    /** Minute the scale centres on: now for today, 8:00 on other days. */
    fun currentMinute(): Int = if (day == POM_TODAY_ISO) nowMinuteOfDay() else 8 * 60

    fun newNow() {
        // Next five-minute mark from now, or 8:00 on other days.
        val base = if (day == POM_TODAY_ISO) nowMinuteOfDay() else 8 * 60
        // Rounds up to the next multiple of five, so 483 (8:03) becomes 485 while 485 stays 485.
        newAt(((base + 5 - 1) / 5) * 5)
    }

    /**
     * The popover is closed so that it and the editor are never open together.
     */
    fun edit(block: Time_block) {
        openBlockId = null
        draft = BlockDraft(block.id, block.start_min.toInt(), block.end_min.toInt(), block.title, block.item_id)
    }

    fun saveDraft() {
        val d = draft ?: return
        // A blank or whitespace-only title keeps the draft open and saves nothing.
        val title = d.title.trim(); if (title.isEmpty()) return
        // The day is read before launching so the block is created on the day shown at save time,
        // even if the day changes before the write runs.
        val targetDay = day
        scope.launch {
            val id = d.id
            if (id == null) {
                repos.timeBlocks.create(targetDay, d.start, d.end, title, d.itemId)
                model.snackbar = "Action fixée à ${TimeScale.label(d.start)}"
            }
            else {
                repos.timeBlocks.setSpan(id, d.start, d.end)
                // Only blocks without a linked item are renamed here.
                if (d.itemId == null) repos.timeBlocks.rename(id, title)
            }
        }
        // The editor closes at once, without waiting for the write to finish.
        draft = null
    }

    fun confirm(block: Time_block, status: String) {
        scope.launch { repos.pomodoro.setBlockStatus(block.id, status) }
        openBlockId = null
    }

    /** Drag or resize committed: retime the block. */
    fun commitSpan(id: String, start: Int, end: Int) {
        scope.launch { repos.timeBlocks.setSpan(id, start, end) }
    }

    fun delete(block: Time_block) {
        scope.launch { repos.timeBlocks.softDelete(block.id) }
        openBlockId = null
        model.snackbar = "Action retirée"
    }
}
