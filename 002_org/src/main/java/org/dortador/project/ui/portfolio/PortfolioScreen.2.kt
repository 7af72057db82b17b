package org.dortador.project.ui.portfolio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.dortador.project.ui.TeddTab
import org.dortador.project.ui.TeddTabs
import org.dortador.project.ui.projects.ProjectsConfirmDelete

@Composable
private fun PortfolioDialogs(model: PortfolioModel) {
    // The publishing dialog is independent of the editor and delete confirmation and can appear
    // alongside them.
    model.publishing?.let { p -> PublishPieceDialog(p, model) }

    // The editor is a single nullable value, so at most one editor dialog is shown at a time.
    when (val e = model.editor) {
        is PortfolioEditor.Family -> FamilyEditorDialog(e.existing, model)
        is PortfolioEditor.Competence -> CompetenceEditorDialog(e.existing, e.familyId, model)
        is PortfolioEditor.Criterion -> CriterionEditorDialog(e.existing, e.competenceId, model)
        is PortfolioEditor.Piece -> PieceEditorDialog(e.existing, model)
        null -> Unit
    }

    model.confirmDelete?.let { target ->
        val (title, text) = when (target) {
            is DeleteTarget.Family ->
                "Supprimer la famille ?" to
                    "Ses compétences, leurs critères et les rattachements de pièces partent avec elle."
            is DeleteTarget.Competence ->
                "Supprimer la compétence ?" to
                    "Ses critères et les rattachements de pièces partent avec elle."
            is DeleteTarget.Criterion ->
                "Supprimer le critère ?" to
                    "Les pièces qui le visaient restent rattachées à la compétence entière."
            is DeleteTarget.Piece ->
                "Supprimer la pièce ?" to "Son récit et ses rattachements sont supprimés."
        }
        // The question shows the target's name, while the explanation states what the delete
        // removes.
        ProjectsConfirmDelete(
            title = title,
            question = target.name,
            explanation = text,
            onDismiss = { model.confirmDelete = null },
            onConfirm = {
                when (target) {
                    is DeleteTarget.Family -> model.deleteFamily(target.row)
                    is DeleteTarget.Competence -> model.deleteCompetence(target.row)
                    is DeleteTarget.Criterion -> model.deleteCriterion(target.row)
                    is DeleteTarget.Piece -> model.deletePiece(target.row)
                }
            },
        )
    }
}

/* -------------------------------------------------------------------------- *
 *  Onglets
 * -------------------------------------------------------------------------- */

@Composable
private fun PortfolioTabs(
    tab: PortfolioTab,
    onChange: (PortfolioTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    TeddTabs(
        tabs = PortfolioTab.entries.map { TeddTab(it.name, it.label) },
        selected = tab.name,
        onSelect = remember(onChange) { { it: String -> onChange(PortfolioTab.valueOf(it)) } },
        modifier = modifier,
    )
}
