package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import org.dortador.project.server.ServerPublication
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.projects.MenuAction
import org.dortador.project.ui.projects.ProjectMoreMenu

// Lays out the action buttons and the overflow menu for one publication row.

@Composable
private fun RowActions(
    model: AdminModel,
    p: ServerPublication,
    editable: Boolean,
    onEdit: () -> Unit,
    extra: List<MenuAction> = emptyList()
) {
    Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S1), verticalAlignment = Alignment.CenterVertically) {
        if (editable) TeddButton("Modifier", onEdit, icon = "edit", size = TeddButtonSize.Sm, enabled = !model.busy)
        else TeddButton("Aperçu", { model.openPreview(p) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "eye")
        val more = buildList {
            // Preview is listed here only when the main button is "Modifier", so each row offers
            // preview exactly once.
            if (editable) add(MenuAction("Aperçu", "eye") { model.openPreview(p) })
            // Pages get no homepage toggle, since featuring applies only to non-page publications.
            if (!p.isPage) {
                if (p.featured) add(MenuAction("Retirer de l'accueil", "star") { model.setFeatured(p, false) })
                else add(MenuAction("Mettre sur l'accueil", "star") { model.setFeatured(p, true) })
            }
            // Taking a publication offline first asks for confirmation, while putting it back
            // online runs at once.
            if (p.online) add(MenuAction("Retirer du site", "x") { model.setConfirmUnpublish(p) })
            else add(MenuAction("Remettre en ligne", "globe") { model.republish(p) })
            // Caller-supplied actions always come after the built-in ones.
            addAll(extra)
        }
        if (more.isNotEmpty()) ProjectMoreMenu(more)
    }
}
