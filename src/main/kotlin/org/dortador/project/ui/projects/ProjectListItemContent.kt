/*
 * Renders one status group of a project's task list as a lazy-list item. The group is chosen by
 * index into items, and its tasks are looked up by status id. It draws a header with a colour
 * swatch, the status name and the task count, then a surface holding one ProjectListRow per task.
 * The constructor carries the shared data, the callbacks and the coroutine scope, and invoke hands
 * only the index on to LazyListItem.
 */
package org.dortador.project.ui.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valriza.db.ProjectStatus
import com.valriza.db.Task

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddSurface

class ProjectListItemContent(
    val items: List<ProjectStatus>,
    val byStatus: Map<String, List<Task>>,
    val statuses: List<ProjectStatus>,
    val onOpenTask: (Task) -> Unit,
    val scope: CoroutineScope,
    val repos: TeddRepositories,
    val firstDone: ProjectStatus?,
    val firstOpen: ProjectStatus?,
    val compact: Boolean,
) {
    /**
     * The LazyItemScope argument is not used; only index decides what is drawn.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        this@ProjectListItemContent.LazyListItem(index)
    }

    @Composable
    private fun LazyListItem(index: Int) {
        // The index must lie within items, otherwise the lookup throws.
        val status = items[index]
        // A status with no entry in byStatus gets an empty list, so the next line emits nothing
        // and the group takes no space.
        val tasks = byStatus[status.id].orEmpty()
        if (tasks.isEmpty()) return
        // Falls back to the muted ink colour when the status colour can't be parsed
        val statusColor = runCatching { Color(parseHexCrud(status.color)) }.getOrElse { TeddTokens.inkMuted }
        Column(
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = TeddSpace.s1),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
            ) {
                Box(Modifier.size(8.dp).background(statusColor, RoundedCornerShape(2.dp)))
                Text(status.name, style = TeddType.label, color = TeddTokens.ink)
                Text(
                    "${tasks.size}",
                    style = TeddType.monoSm.copy(fontSize = 11.sp),
                    color = TeddTokens.inkMuted,
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .teddSurface(RoundedCornerShape(TeddTokens.rMd)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A divider goes before every row except the first, so three tasks get two
                // dividers.
                tasks.forEachIndexed { idx, task ->
                    if (idx > 0) {
                        Box(Modifier.fillMaxWidth().height(1.dp).background(TeddTokens.line))
                    }
                    // Each handler is remembered against its inputs, so a recomposition with the
                    // same task and scope reuses the same instance instead of allocating a new
                    // one.
                    val onOpen = remember(onOpenTask, task) { { onOpenTask(task) } }
                    val onDetail = remember(scope, repos, task) { AddPomodoroToTaskClick(scope, repos, task) }
                    val onEdit = remember(scope, repos, task) { ProjectListViewStatusChange(scope, repos, task) }
                    val onDelete = remember(scope, repos, task) { SoftDeleteTaskClick(scope, repos, task) }
                    // The trailing Unit makes the lambda return Unit rather than the launched Job.
                    // markPending runs asynchronously on scope, and its outcome is not awaited
                    // here.
                    val onReopen = remember(scope, repos, task) { { scope.launch { repos.tasks.markPending(task.id) }; Unit } }
                    ProjectListRow(
                        task = task,
                        status = status,
                        allStatuses = statuses,
                        onOpen = onOpen,
                        onDetail = onDetail,
                        onEdit = onEdit,
                        onDelete = onDelete,
                        onReopen = onReopen,
                        firstDoneStatusId = firstDone?.id,
                        firstOpenStatusId = firstOpen?.id,
                        compact = compact,
                    )
                }
            }
        }
    }
}
