package org.dortador.project.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.dortador.project.db.nowMillis
import org.dortador.project.server.ServerAccount
import org.dortador.project.ui.projects.MenuAction
import org.dortador.project.ui.projects.ProjectMoreMenu

// Teintes calmes et lisibles pour le badge de rôle.
private val AdminRed = Color(0xFF7F1D1D)

private val AdminRedTint = Color(0xFFFDECEC)

private val EmailBlue = Color(0xFF1D4ED8)

private val ViewerGreen = Color(0xFF166534)

private val ViewerGreenTint = Color(0xFFE8F5EB)

private val Ink25 = Color(0xFF42484A)

/**
 * Any role other than the two listed, including an unknown one, is labelled as a viewer.
 */
private fun roleBadge(role: String): Pair<String, Pair<Color, Color>> =
    when (role) {
        "supra_user" -> Pair("Super utilisateur", AdminRed to AdminRedTint)
        "member" -> Pair("Membre", SyncBlue to BluePrimary50)
        else -> Pair("Lecteur", ViewerGreen to ViewerGreenTint)
    }

private fun platformLabel(p: String): String =
    when (p) {
        "desktop" -> "ordinateur"
        "android" -> "téléphone"
        "web" -> "navigateur"
        "ios" -> "iPhone"
        "wear" -> "montre"
        else -> p
    }

private fun lastActivity(lastSeenMs: Long?): String {
    if (lastSeenMs == null) return "jamais synchronisé"
    // A future timestamp gives a negative gap, which still reads as active just now. Integer
    // division truncates, so 119 minutes shows "1 h".
    val ago = nowMillis() - lastSeenMs
    val min = ago / 60_000
    return when {
        min < 2 -> "actif à l'instant"
        min < 60 -> "actif il y a $min min"
        min < 24 * 60 -> "actif il y a ${min / 60} h"
        // Between 24 and 48 hours shows "yesterday"; 72 hours shows 3 days.
        min < 48 * 60 -> "actif hier"
        else -> "actif il y a ${min / (24 * 60)} jours"
    }
}

/**
 * Menu d'actions d'un compte dans l'administration, sur le modèle « ⋯ » des
 * projets (changer le quota toujours ; révoquer toujours ; supprimer seulement
 * pour un compte qui n'est pas super-utilisateur et qui n'est pas soi-même).
 */
@Composable
private fun AccountMenu(a: ServerAccount, isSelf: Boolean, model: AdminModel) {
    val supra = a.role == "supra_user"
    ProjectMoreMenu(
        buildList {
            add(
                MenuAction("Changer le quota", "edit", {
                    // Opening the quota form clears create mode and any earlier form error.
                    model.quotaOf = a
                    model.creating = false
                    model.formError = null
                }),
            )
            add(MenuAction("Déconnecter de partout", "lock", { model.confirmRevoke = a }))
            // Delete is never offered for a super user or for your own account.
            if (!supra && !isSelf)
                add(MenuAction("Supprimer le compte", "trash", { model.confirmDelete = a }, true))
        },
    )
}
