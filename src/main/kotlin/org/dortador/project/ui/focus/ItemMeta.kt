package org.dortador.project.ui.focus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import com.valriza.db.Pomodoro_item
import org.dortador.project.ui.pomodoro.ResolvedTitle
import org.dortador.project.ui.TeddTokens

/** Rendu résolu d'un bloc. */
data class ItemMeta(
    val title: String,
    val sourceLabel: String,
    val context: String,
    /** Durée en minutes, si connue. */
    val minutes: Int? = null,
) {
    val color: Color
        /**
         * Unknown labels, the empty string included, fall back to groupQuick; "EX" and "EX·T"
         * share the warning color.
         */
        @Composable @ReadOnlyComposable @JvmName("getColor") get() = when (sourceLabel) {
            "OBJ" -> FocusV2.groupObjective
            "PRJ" -> FocusV2.groupProject
            "EX", "EX·T" -> TeddTokens.warning
            else -> FocusV2.groupQuick
        }
}

/**
 * Display metadata of an item from its resolved title: the chip label follows the source
 * (objective action "OBJ", project task "PRJ", exercise "EX", exercise task "EX·T", quick none).
 */
fun metaFromItem(item: Pomodoro_item, resolved: ResolvedTitle): ItemMeta = ItemMeta(
    title = resolved.title,
    sourceLabel = when (item.source_type) {
        "action" -> "OBJ"
        "project_task" -> "PRJ"
        "exercise" -> "EX"
        "exercise_task" -> "EX·T"
        else -> ""
    },
    context = resolved.context,
    minutes = resolved.minutes,
)
