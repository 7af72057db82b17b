package org.dortador.project.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Task
import org.dortador.project.ui.nav.PillarTabs
import org.dortador.project.ui.nav.Section

// Compact projects layout header: section tabs above the project health strip.
@Composable
private fun CompactLayout(
    health: ProjectHealth,
    tasks: State<List<Task>>,
    model: ProjectsModel,
    onNavigate: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 8dp bottom padding keeps the tabs apart from the strip below.
        PillarTabs(
            active = Section.Projects,
            onNavigate = onNavigate,
            compact = true,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // Passes the count of tasks not open, then the total: 10 tasks with 3 open gives 7 and 10.
        // Reading tasks.value here recomposes this layout whenever the list changes.
        ProjectHealthStrip(
            health,
            { model.health = it },
            { model.selectedProject = it },
            16.dp,
            tasks.value.size - health.open,
            tasks.value.size,
        )
    }
}
