/*
 * Turns server refusal codes into readable French messages and draws the settings panel that links
 * this device to a server account. The refusal mapping covers known codes, groups the three
 * session-ending codes under one message, and otherwise uses the exception's own message or a
 * generic sentence. The panel reads session.connected to show either the account summary with a
 * sign-out button, or a form with sign-in and sign-up buttons. One busy flag and one error string,
 * remembered across recompositions, are shared by all buttons: a click sets busy and runs the
 * session call in the composition's coroutine scope.
 */
package org.dortador.project.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.dortador.project.server.ServerException
import org.dortador.project.server.ServerSession
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTagTone
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddPasswordTransformation

/** Message lisible d'un refus du serveur, d'après son code ; à défaut, le
 *  message de l'exception, ou une phrase générique. */
fun serverMessage(e: ServerException): String = when (e.code) {
    "invalid_credentials" -> "E-mail ou mot de passe incorrect."
    "too_many_attempts" -> "Trop d'essais. Réessaie dans un quart d'heure."
    "email_taken" -> "Un compte existe déjà pour cette adresse."
    "forbidden" -> "Cette action est réservée au supra_user."
    "admin_unavailable" -> "La gestion des comptes n'est pas configurée sur ce serveur."
    "session_revoked", "device_revoked", "not_connected" ->
        "La session a été fermée. Reconnecte-toi au serveur."
    else -> e.message ?: "Le serveur a refusé."
}

/** [serverMessage] of this refusal. */
@JvmName("serverMessageOf")
fun ServerException.serverMessage(): String = serverMessage(this)

/**
 * La connexion optionnelle au serveur : cet appareil peut se relier à une
 * instance Tedd pour y retrouver ses données — sans elle, tout reste local.
 */
@Composable
fun ServerSection(session: ServerSession) {
    // Coroutines launched from this scope are cancelled when the section leaves the composition,
    // so a pending sign-in stops with it.
    val scope = rememberCoroutineScope()
    // Disables every button and swaps their labels while a call runs, so a second click cannot
    // start a concurrent call.
    var busy by remember { mutableStateOf(false) }
    // Null hides the message row; only a caught ServerException sets it, and editing any field
    // clears it.
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.padding(TeddSpace.s2),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
    ) {
        // The branch is picked from session.connected at composition time, so the form and the
        // summary never show together.
        if (session.connected) {
            // État connecté : le compte, l'adresse du serveur, et le signe du supra_user.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
            ) {
                TeddIcon("check", size = 18.dp, tint = TeddTokens.success, strokeWidth = 2.dp)
                Column(Modifier.weight(1f)) {
                    // A blank e-mail falls back to the label "Connecté"; for example, an e-mail of
                    // "  " shows "Connecté".
                    Text(session.email.ifBlank { "Connecté" }, color = TeddTokens.ink, style = TeddType.label)
                    Text(session.url, color = TeddTokens.inkMuted, style = TeddType.monoSm)
                }
                // The tag and the back-office hint below both key on isSupra, so they appear or
                // disappear together.
                if (session.isSupra) TeddTag("supra_user", tone = TeddTagTone.Public, icon = "globe")
            }
            if (session.isSupra) {
                Text(
                    "Tu tiens le back-office du site : il est dans la barre latérale.",
                    color = TeddTokens.inkMuted, style = TeddType.caption,
                )
            }
            // busy returns to false only after signOut returns.
            TeddButton(
                if (busy) "Déconnexion…" else "Se déconnecter du serveur",
                onClick = {
                    busy = true
                    scope.launch { session.signOut(); busy = false }
                },
                kind = TeddButtonKind.Secondary,
                enabled = !busy,
            )
        } else {
            // This state is remembered inside the disconnected branch, so leaving the branch drops
            // it. url and email start from the session's values.
            var url by remember { mutableStateOf(session.url) }
            var email by remember { mutableStateOf(session.email) }
            // The password never comes from the session and always starts empty.
            var password by remember { mutableStateOf("") }
            // Sans compte, les données restent sur cet appareil : on le dit avant de
            // demander les identifiants.
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                TeddIcon("alert", size = 16.dp, tint = TeddTokens.laterite)
                Text(
                    "Cet appareil n'est pas relié au serveur : tes données restent ici. " +
                        "Crée ton compte, ou connecte celui que tu as déjà, pour les retrouver " +
                        "sur ton téléphone et ton ordinateur.",
                    color = TeddTokens.inkMuted, style = TeddType.caption,
                )
            }
            // When the session's address is fixed, the field is hidden and url keeps the session's
            // value unchanged.
            if (!session.urlFixed) {
                TeddField(
                    "Adresse du serveur", url,
                    onValueChange = { url = it; error = null },
                    placeholder = "https://tedd.exemple.org",
                )
            }
            TeddField(
                "E-mail", email,
                onValueChange = { email = it; error = null },
                placeholder = "toi@exemple.org",
            )
            TeddField(
                "Mot de passe", password,
                onValueChange = { password = it; error = null },
                visualTransformation = teddPasswordTransformation(),
            )
            // The row renders only when error is non-null, with the message passed in as it.
            error?.let {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                    TeddIcon("alert", size = 16.dp, tint = TeddTokens.danger)
                    Text(it, color = TeddTokens.danger, style = TeddType.caption)
                }
            }

            // Enabled only when not busy, url and email are non-blank and password is non-empty. A
            // password of one space passes this check, while an e-mail of spaces does not.
            TeddButton(
                if (busy) "Connexion…" else "Se connecter",
                onClick = {
                    busy = true; error = null
                    scope.launch {
                        try {
                            session.signIn(url, email, password)
                            // Cleared only on success; after a refusal the typed password stays so
                            // the user can retry.
                            password = ""
                        } catch (err: ServerException) {
                            // Exceptions other than ServerException are not caught here, but the
                            // finally block still resets busy.
                            error = serverMessage(err)
                        } finally { busy = false }
                    }
                },
                kind = TeddButtonKind.Primary,
                enabled = !busy && url.isNotBlank() && email.isNotBlank() && password.isNotEmpty(),
            )
            // Uses the same enabling rule as sign-in, so both buttons switch on and off together.
            TeddButton(
                if (busy) "Création…" else "Créer mon compte sur le serveur",
                onClick = {
                    busy = true; error = null
                    scope.launch {
                        try {
                            session.signUp(url, email, password)
                            // As with sign-in, the password is cleared only when signUp returns
                            // normally.
                            password = ""
                        } catch (err: ServerException) {
                            // signup_closed is handled here because serverMessage has no case for
                            // it and would otherwise show the exception's raw message.
                            error = when (err.code) {
                                // Inscriptions fermées : dire quoi faire à la place.
                                "signup_closed" -> "Les inscriptions sont fermées : demande ton compte à l'administrateur du serveur, puis connecte-toi."
                                else -> serverMessage(err)
                            }
                        } finally { busy = false }
                    }
                },
                kind = TeddButtonKind.Secondary,
                enabled = !busy && url.isNotBlank() && email.isNotBlank() && password.isNotEmpty(),
            )
        }
    }
}
