package org.dortador.project.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddTokens

/** Composable d'entrée : construit et mémorise le modèle depuis les repos. */
@Composable
fun SkillResourcesPanel(
    repos: TeddRepositories,
    skillId: String,
    compact: Boolean,
    /** Ouvre "Ajouter" dans le mode dont le nom correspond (voir AddMode). */
    initialAdd: String? = null,
    initialText: String? = null,
) {
    val model = rememberResourcesModel(repos.skillResources, skillId, null)
    // Applique le mode-ajout demandé (une fois par valeur de initialAdd)
    LaunchedEffect(initialAdd) {
        // Exact, case-sensitive match on the enum name; a null or unknown initialAdd opens
        // nothing.
        val mode = AddMode.entries.firstOrNull { it.name == initialAdd } ?: return@LaunchedEffect
        model.openAdd(mode)
        // Runs after openAdd, and only when a mode matched, so initialText without a valid mode is
        // ignored.
        initialText?.let { model.onBody(it) }
    }
    Box(
        Modifier.fillMaxWidth().background(TeddTokens.bg).padding(if (compact) 16.dp else 32.dp),
    ) {
        ResourcesSection(model, compact)
    }
}

/** Ghost actions « Lien / Texte / Fichier » ; « Fichier » seulement si le modèle peut choisir des fichiers. */
@Composable
private fun actions(model: ResourcesModel) {
    TeddButton(
        "Lien", { model.openAdd(AddMode.Link) },
        kind = org.dortador.project.ui.TeddButtonKind.Ghost,
        size = org.dortador.project.ui.TeddButtonSize.Sm, icon = "link",
    )
    TeddButton(
        "Texte", { model.openAdd(AddMode.Text) },
        kind = org.dortador.project.ui.TeddButtonKind.Ghost,
        size = org.dortador.project.ui.TeddButtonSize.Sm, icon = "notes",
    )
    if (model.canPickFiles) TeddButton(
        "Fichier", { model.openAdd(AddMode.File) },
        kind = org.dortador.project.ui.TeddButtonKind.Ghost,
        size = org.dortador.project.ui.TeddButtonSize.Sm, icon = "plus",
    )
}
