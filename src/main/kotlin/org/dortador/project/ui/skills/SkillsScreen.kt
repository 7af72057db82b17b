package org.dortador.project.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Task
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.NavIntent
import org.dortador.project.ui.nav.PillarTabs
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.rememberSettingsDrawer

/**
 * The full Skills screen, adaptive:
 *
 *  * **Compact (phone):** pillar tabs above the skills view, with the bottom nav below.
 *  * **Medium+ (tablet / desktop):** inside the settings drawer host, the nav rail on the left
 *    and the pillar tabs above the skills view.
 *
 * @param onNavigate                  forwarded to the navigation components and the skills view
 * @param initialDetailSearch         query seeded into the detail search when not empty
 * @param initialRevealFirst          reveal the first match of [initialDetailSearch] inside the
 *   selected skill.
 */
@Composable
fun SkillsScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
    initialDetailSearch: String = "",
    initialRevealFirst: Boolean = false,
) {
    // Created outside the window-class switch, so both layouts share one model and its state
    // survives a layout change.
    val m = rememberSkillsModel(repos)
    // Seed the detail search query, then (reveal-first) jump to its first result in the
    // selected skill.
    androidx.compose.runtime.LaunchedEffect(initialDetailSearch) {
        // An empty query leaves any existing detail search as it is.
        if (initialDetailSearch.isNotEmpty()) m.detailSearch = initialDetailSearch
    }
    if (initialRevealFirst) {
        val id = m.selected?.skill?.id
        val st = m.stats // re-key on load
        // Keyed on the selected id and the stats size, so it runs again once the model finishes
        // loading or the selection changes. Reading m.stats here is what ties the restart to the
        // load.
        androidx.compose.runtime.LaunchedEffect(id, st.size) {
            // Before the model has loaded, nothing is selected, so this run does nothing and a
            // later re-key retries.
            val cur = m.selected ?: return@LaunchedEffect
            // Searches with initialDetailSearch itself, so it does not wait for the seeding effect
            // above. Matches with a null target are skipped, and nothing is revealed if none
            // remain.
            val first = findInSkill(textsOf(cur, m), initialDetailSearch).firstOrNull { it.target != null }
            if (first != null) m.reveal(first.target)
        }
    }
    // Launches a focus session for the task, carrying the selected skill, and switches to the
    // Focus tab.
    val startFocus: (Task, Int) -> Unit = { task, minutes ->
        NavIntent.launchFocus(task, minutes, skillId = m.selected?.skill?.id)
        onNavigate(Section.Focus)
    }

    WithWindowClass(modifier.fillMaxSize()) { wc ->
        if (wc == WindowClass.Compact) {
            // Phone: pillar tabs above the skills view, bottom nav below.
            Column(Modifier.fillMaxSize().background(TeddTokens.bg).statusBarsPadding()) {
                PillarTabs(Section.Skills, onNavigate, compact = true, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
                // The weight lets the tabs and bottom nav keep their own height while the view
                // fills the rest.
                SkillsView(m, compact = true, modifier = Modifier.weight(1f), onNavigate = onNavigate, onStartFocus = startFocus)
                TeddBottomNav(Section.Skills, onNavigate, modifier = androidx.compose.ui.Modifier.navigationBarsPadding())
            }
        } else {
            val settings = rememberSettingsDrawer()
            SettingsDrawerHost(settings, onNavigate) {
                // Tablet/desktop: nav rail on the left (it opens the settings drawer), pillar
                // tabs above the skills view.
                Row(Modifier.fillMaxSize().background(TeddTokens.bg)) {
                    TeddNavRail(Section.Skills, onNavigate, onSettings = settings::open)
                    Column(Modifier.weight(1f).fillMaxSize()) {
                        PillarTabs(Section.Skills, onNavigate, compact = false)
                        SkillsView(m, compact = false, modifier = Modifier.weight(1f), onNavigate = onNavigate, onStartFocus = startFocus)
                    }
                }
            }
        }
    }
}
