package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import org.dortador.project.ui.TeddSpace

// Download targets: platform key and its label.
private val PLATFORMS = listOf(
    "android" to "Android (fichier APK)",
    "ios" to "iPhone et iPad (TestFlight ou App Store)",
    "windows" to "Windows",
    "mac-arm" to "Mac · Apple Silicon",
    "mac-intel" to "Mac · Intel",
    "linux" to "Linux (paquet .deb)",
    "web" to "Application dans le navigateur",
)

// Photo slot number to its title and placement hint.
private val PHOTOS = listOf(
    1 to ("Portrait principal" to "Dans le grand cadre de la page À propos."),
    2 to ("Seconde photo" to "En médaillon, sur le portrait principal."),
)

@Composable
fun SiteTab(model: AdminModel, compact: Boolean) {
    val gap = if (compact) TeddSpace.S4 else TeddSpace.S5
    // Read once so the header button and the panel below switch on the same rubric.
    val r = model.rubric
    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        RubricHeader(model, compact) {
            when (r) {
                // Each kind key passed here matches the one its panel below receives:
                // "portfolio_piece", "note", "other". Rubrics falling to else, such as Media and
                // Settings, get no add button.
                SiteRubric.Portfolio -> AddButton("Nouveau projet", "+") {
                    model.onPick("portfolio_piece", null); model.setDraft(true)
                }
                SiteRubric.Blog -> AddButton("Nouvel article", "+") {
                    model.onPick("note", null); model.setDraft(true)
                }
                SiteRubric.Other -> AddButton("Nouvelle entrée", "+") {
                    model.onPick("other", null); model.setDraft(true)
                }
                // Home and About add under a role instead of picking a kind and opening a draft.
                SiteRubric.Home -> AddButton("Nouvelle entrée", "+") { model.addUnderRole("home") }
                SiteRubric.About -> AddButton("Nouvelle entrée", "+") { model.addUnderRole("about") }
                else -> {}
            }
        }
        // Drawn above the panel for every rubric.
        OpenForm(model)
        when (r) {
            SiteRubric.Portfolio -> PairedPanel(model, "portfolio_piece", compact)
            SiteRubric.Blog -> PairedPanel(model, "note", compact)
            SiteRubric.Media -> MediaPanel(model, compact)
            SiteRubric.Other -> OtherPanel(model, compact)
            SiteRubric.Home -> RolePanel(model, "home", compact)
            SiteRubric.About -> RolePanel(model, "about", compact)
            SiteRubric.Settings -> SettingsPanel(model, compact)
            SiteRubric.Accounts -> {}
        }
    }
}
