/*
 * Renders the habits screen from one model remembered from the repositories, choosing a layout by
 * window class: compact windows get a scrolling column above a bottom nav, all other classes get a
 * nav rail beside a scrolling column inside the settings drawer host. Both layouts share
 * HabitsBody, which shows either an empty state or the tallies depending on the observation count.
 * Each "J'ai une envie" entry point calls model.startCraving(), and the craving flow screen that
 * follows is picked from model.step after the layout.
 */
package org.dortador.project.ui.habits

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.InkButton
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddInkBlock
import org.dortador.project.ui.TeddScreenHeader
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.rememberSettingsDrawer

/**
 * Écran Habitudes : barre latérale sur grand écran, navigation basse sur
 * mobile, tuiles de craving et parcours d'observation guidé.
 */
@Composable
public fun HabitsScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Both layouts and the step screens below read the same model instance, so starting a craving
    // from either layout is reflected in the step chosen below.
    val model = rememberHabitsModel(repos)
    WithWindowClass(modifier = modifier) { wc ->
        when (wc) {
            // Only Compact gets the bottom-nav layout; the else branch sends every other window
            // class to the rail layout.
            WindowClass.Compact -> HabitsCompactLayout(model, onNavigate)
            else -> HabitsExpandedLayout(model, onNavigate)
        }
    }
    // The step screens are composed outside WithWindowClass, so the same flow is used whatever the
    // layout; Idle emits nothing and leaves only the layout.
    when (model.step) {
        CravingStep.Naming -> CravingNamingScreen(model)
        CravingStep.Describing -> CravingDescribingScreen(model)
        CravingStep.Guidance -> CravingGuidanceScreen(model)
        CravingStep.Idle -> Unit
    }
}

@Composable
private fun HabitsExpandedLayout(model: HabitsModel, onNavigate: (Section) -> Unit) {
    // The drawer state is remembered here and its open function goes to the rail's third argument;
    // the compact layout creates no drawer.
    val drawer = rememberSettingsDrawer()
    SettingsDrawerHost(drawer, onNavigate) {
        Row(modifier = Modifier.fillMaxSize().background(TeddTokens.bg)) {
            TeddNavRail(
                Section.Habits,
                onNavigate,
                drawer::open,
            )
            // weight(1f) gives this column the row width the rail leaves free, and the scroll
            // state is remembered inside this layout only.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = TeddSpace.S8, top = TeddSpace.S8,
                        end = TeddSpace.S8, bottom = TeddSpace.S12,
                    ),
                verticalArrangement = Arrangement.spacedBy(TeddSpace.S6),
            ) {
                // Zero observations gives "Aucune observation" whatever the crossing count. One
                // observation with 3 crossings gives "1 observation · 3 traversée", since the
                // singular noun follows the observation count, not the crossing count. Five
                // observations with 2 crossings give "5 observations · 2 traversées".
                val subtitle = when (model.totalObservations) {
                    0 -> "Aucune observation"
                    1 -> "1 observation · ${model.totalCrossings} traversée"
                    else -> "${model.totalObservations} observations · ${model.totalCrossings} traversées"
                }
                TeddScreenHeader(
                    title = "Habitudes",
                    subtitle = subtitle,
                    actions = {
                        TeddButton(
                            text = "J'ai une envie",
                            onClick = { model.startCraving() },
                            kind = TeddButtonKind.Primary,
                        )
                    },
                )
                // The 880 dp cap keeps the body at that width on wide windows while the header
                // above spans the full column.
                Column(
                    modifier = Modifier.widthIn(max = 880.dp),
                    verticalArrangement = Arrangement.spacedBy(TeddSpace.S5),
                ) {
                    // The ink entry block is hidden here because the header action already offers
                    // the same startCraving entry.
                    HabitsBody(model, showEntry = false)
                }
            }
        }
    }
}

@Composable
private fun HabitsCompactLayout(model: HabitsModel, onNavigate: (Section) -> Unit) {
    Box(modifier = Modifier.fillMaxSize().background(TeddTokens.bg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives the scrolling column all height left above the bottom nav. Status
            // bar padding comes before verticalScroll so the inset stays fixed, while the 16 dp
            // padding after it scrolls with the content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text("Habitudes", color = TeddTokens.ink, style = TeddType.title1)
                HabitsBody(model, showEntry = true)
            }
            // Navigation bar padding keeps the bottom nav clear of the system bar.
            TeddBottomNav(
                Section.Habits,
                onNavigate,
                modifier = Modifier.navigationBarsPadding(),
            )
        }
    }
}

/**
 * Corps commun : bloc encre « J'ai une envie » (si [showEntry]) + tuiles de
 * craving, ou état vide tant qu'aucune observation n'existe.
 */
@Composable
private fun HabitsBody(model: HabitsModel, showEntry: Boolean = true) {
    // Only the compact layout passes true; the expanded one relies on its header button instead.
    if (showEntry) {
        TeddInkBlock(
            eyebrow = "Un seul point d'entrée",
            title = "J'ai une envie",
            subtitle = "Observer l'envie plutôt que la combattre : sensations, " +
                "intensité, issue. Céder compte autant que traverser.",
        ) {
            Row(modifier = Modifier.padding(top = 4.dp)) {
                InkButton(text = "Commencer l'observation", onClick = { model.startCraving() })
            }
        }
    }
    // With no observations the tallies are replaced by the empty state. Its call to action starts
    // the same observation flow as the ink block.
    if (model.totalObservations == 0) {
        TeddCard(modifier = Modifier.fillMaxWidth()) {
            TeddEmptyState(
                title = "Aucune observation pour l'instant",
                message = "Il n'y a pas de chaîne de jours à ne pas casser : " +
                    "chaque envie observée compte, qu'elle soit traversée ou non.",
                modifier = Modifier.fillMaxWidth(),
                actionLabel = "Observer une envie",
                onAction = { model.startCraving() },
            )
        }
    } else {
        // Each tally is checked through model.validatedToday, and validation goes back to
        // model.validate with the same item, so this list holds no state of its own.
        HabitTallies(
            tallies = model.tallies,
            validatedToday = { model.validatedToday(it) },
            onValidate = { model.validate(it) },
        )
    }
}
