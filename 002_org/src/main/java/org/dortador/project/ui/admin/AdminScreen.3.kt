package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.dortador.project.server.ServerSession
import org.dortador.project.ui.TeddConfirmDialog
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** Shows the server error, the loading state, or the panel of the selected rubric. */
@Composable
private fun AdminBody(model: AdminModel, session: ServerSession, compact: Boolean) {
    // Copied to a local so the null check below smart-casts it to String for `description`.
    val error = model.error
    // Order matters: an error wins over the loading branch, so a failed load shows Retry instead
    // of staying on "Chargement…".
    when {
        error != null -> {
            TeddEmptyState(
                title = "Le serveur n'a pas répondu comme prévu",
                modifier = Modifier.padding(top = TeddSpace.s8),
                description = error,
                illustration = "alert",
                actionLabel = "Réessayer",
                onAction = remember(model) { { model.load() } },
            )
        }
        model.accounts == null -> {
            RubricHeader(model, compact = compact)
            Text("Chargement…", color = TeddTokens.inkMuted, style = TeddType.body)
        }
        else -> when (model.rubric) {
            // Only the accounts panel receives the session.
            SiteRubric.Accounts -> AccountsPanel(model, session, compact = compact)
            else -> SiteTab(model, compact = compact)
        }
    }
}

/** Confirmation dialogs for the pending account and publication actions. */
@Composable
private fun AdminDialogs(model: AdminModel) {
    model.confirmDelete?.let { a ->
        val title = "Supprimer ce compte ?"
        val text = "${a.email} et toutes ses données seront supprimés du serveur. C'est définitif."
        // Keyed on the account too, so a newly pending account gets a fresh lambda instead of one
        // that deletes the previous account.
        val onConfirm = remember(model, a) { { model.delete(a) } }
        // Clearing the pending account is what closes the dialog, since this block only runs while
        // it is set.
        val onDismiss = remember(model) { { model.confirmDelete = null } }
        TeddConfirmDialog(
            title = title,
            text = text,
            confirmLabel = "Supprimer le compte",
            onConfirm = onConfirm,
            onDismiss = onDismiss,
        )
    }
    model.confirmRevoke?.let { a ->
        val title = "Déconnecter de partout ?"
        val text = "Tous les appareils de ${a.email} devront se reconnecter avec le mot de passe. Les données restent."
        val onConfirm = remember(model, a) { { model.revoke(a) } }
        val onDismiss = remember(model) { { model.confirmRevoke = null } }
        // Marked not dangerous, unlike deletion, since the account's data are kept.
        TeddConfirmDialog(
            title = title,
            text = text,
            confirmLabel = "Déconnecter",
            onConfirm = onConfirm,
            onDismiss = onDismiss,
            dangerous = false,
        )
    }
    if (model.confirmRemoveExamples) {
        // With no publications loaded the count is 0.
        val count = model.publications.orEmpty().count { it.example }
        val title = "Retirer les exemples ?"
        val text = "Les $count exemples encore présents seront effacés du serveur. Ce que tu as réécrit reste."
        val onConfirm = remember(model) { { model.removeExamples() } }
        val onDismiss = remember(model) { { model.confirmRemoveExamples = false } }
        TeddConfirmDialog(
            title = title,
            text = text,
            confirmLabel = "Retirer les exemples",
            onConfirm = onConfirm,
            onDismiss = onDismiss,
        )
    }
    model.confirmUnpublish?.let { p ->
        val title = "Retirer du site ?"
        val text = "« ${p.title} » ne sera plus lisible sur le site. La copie publiée est conservée."
        val onConfirm = remember(model, p) { { model.unpublish(p) } }
        val onDismiss = remember(model) { { model.confirmUnpublish = null } }
        TeddConfirmDialog(
            title = title,
            text = text,
            confirmLabel = "Retirer du site",
            onConfirm = onConfirm,
            onDismiss = onDismiss,
            dangerous = false,
        )
    }
}
