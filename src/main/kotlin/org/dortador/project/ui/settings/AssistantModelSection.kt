/*
 * Lets the user read, change, test and remove the assistant's model setting, which is stored on
 * the server and reached through a ServerSession. All form state is remembered Compose state
 * inside one composable. A LaunchedEffect fills that state from the server whenever the session
 * becomes connected. The buttons launch coroutines that save, test or delete through
 * session.authed, and one shared busy flag disables every button while a request runs. Test always
 * runs save first and tests only if the save succeeded, so the test uses the values currently
 * shown in the fields.
 */
package org.dortador.project.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.dortador.project.server.ServerAssistantModel
import org.dortador.project.server.ServerException
import org.dortador.project.server.ServerSession
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddFilterChip
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddPasswordTransformation

/**
 * Quel modèle parle pour l'assistant. Le réglage vit sur le serveur :
 * il faut que cet appareil y soit connecté pour le lire ou le changer.
 */
@Composable
fun AssistantModelSection(session: ServerSession) {
    val scope = rememberCoroutineScope()
    // Becomes true once the first fetch ends, whether it succeeded or failed; until then only a
    // waiting caption is shown.
    var loaded by remember { mutableStateOf(false) }
    // The model as the server last reported it, where null means none is set; it drives the
    // summary line, the key placeholder and the Remove button, independently of the editable
    // fields.
    var current by remember { mutableStateOf<ServerAssistantModel?>(null) }
    // The fields start from the first service's presets and are overwritten with the server's
    // values once the fetch succeeds.
    var service by remember { mutableStateOf(AssistantModelForm.services.first()) }
    var url by remember { mutableStateOf(service.url) }
    var name by remember { mutableStateOf("") }
    // Never filled from the server; it only holds a newly typed key and is emptied after each
    // successful save or removal.
    var key by remember { mutableStateOf("") }
    var window by remember { mutableStateOf(service.window.toString()) }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Switching service keeps hand-typed values: the URL is replaced when the new service has one,
    // and cleared only when it still equals some service's preset URL, so moving to a service with
    // an empty URL drops a preset address but keeps a custom one. The name is replaced only when
    // blank or still a preset example, while the window is always reset.
    fun choose(s: ModelService) {
        service = s
        if (s.url.isNotEmpty()) url = s.url else if (url
                in AssistantModelForm.services.map { it.url }
            ) url = ""
        if (name.isBlank() || name in AssistantModelForm.services.map { it.example }) name = s.example
        window = s.window.toString()
        status = null; error = null
    }

    // Returns true only when the server accepted the values; otherwise it leaves a message in
    // error and returns false, so the buttons can chain on it.
    suspend fun save(): Boolean {
        // A non-null result from check is the message to show, and nothing is sent.
        AssistantModelForm.check(url, name, window)?.let {
            error = it
            return false
        }
        return try {
            current = session.authed { api, token ->
                api.saveAssistantModel(
                    token, url.trim().trimEnd('/'), name.trim(),
                    service.kind, window.trim().toInt(),
                    key.takeIf { s -> s.isNotEmpty() },
                )
            }
            // The typed key is cleared as soon as the server has it, so it does not stay in memory
            // or on screen.
            key = ""; error = null; true
        } catch (e: ServerException) {
            error = e.serverMessage(); false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = "Le serveur est injoignable."; false
        }
    }

    // Keyed on session.connected, so the read runs again each time the connection changes; while
    // disconnected it does nothing and the UI shows the connect hint.
    LaunchedEffect(session.connected) {
        if (!session.connected) return@LaunchedEffect
        runCatching { session.authed { api, token -> api.fetchAssistantModel(token) } }
            .onSuccess { model ->
                current = model
                // A null model leaves the preset fields untouched.
                model?.let {
                    // Maps the stored URL and kind back to a known service so the matching chip
                    // shows as selected.
                    service = AssistantModelForm.serviceFor(it.url, it.kind)
                    url = it.url; name = it.name; window = it.window.toString()
                }
            }
            .onFailure { e ->
                error = (e as? ServerException)?.serverMessage() ?: "Le serveur est injoignable."
            }
        // Set on both success and failure, so a failed read still shows the form along with its
        // error.
        loaded = true
    }

    Column(Modifier.padding(TeddSpace.S2), verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
        // Column is inline, so the returns below leave the whole composable, rendering only the
        // hint or the waiting caption.
        if (!session.connected) {
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
                verticalAlignment = Alignment.Top) {
                TeddIcon("alert", size = 16.dp, tint = TeddTokens.laterite)
                Text(
                    "Le modèle se règle sur le serveur : connecte d'abord cet appareil à ton " +
                        "compte serveur, dans la section Serveur ci-dessus. Le formulaire " +
                        "apparaîtra ici.",
                    color = TeddTokens.inkMuted, style = TeddType.caption,
                )
            }
            return
        }
        if (!loaded) {
            Text("Lecture du réglage…", color = TeddTokens.inkMuted, style = TeddType.caption)
            return
        }
        // Shows the stored model's summary, or, only when current is null, the no-model warning
        // after the elvis.
        current?.let { cur ->
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3),
                verticalAlignment = Alignment.CenterVertically) {
                TeddIcon("check", size = 18.dp, tint = TeddTokens.success, strokeWidth = 2.dp)
                Column(Modifier.weight(1f)) {
                    Text(cur.name, color = TeddTokens.ink, style = TeddType.label)
                    Text(
                        cur.url + if (cur.has_key) " · clé enregistrée" else " · sans clé",
                        color = TeddTokens.inkMuted, style = TeddType.monoSm,
                    )
                }
            }
        } ?: Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
            verticalAlignment = Alignment.Top) {
            TeddIcon("alert", size = 16.dp, tint = TeddTokens.laterite)
            Text(
                "Aucun modèle : l'assistant ne peut pas répondre. Le serveur de dortaDor " +
                    "n'en héberge pas ; choisis un service en ligne avec ta clé, ou ton " +
                    "propre serveur joignable par une adresse publique.",
                color = TeddTokens.inkMuted, style = TeddType.caption,
            )
        }

        // Un bouton par service connu ; le choix préremplit les champs.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A chip counts as selected when its id matches the current service's id.
            AssistantModelForm.services.forEach { s ->
                TeddFilterChip(s.label, s.id == service.id, onClick = { choose(s) })
            }
        }

        TeddField(
            "Adresse de l'API", url, { url = it; status = null },
            keyboardType = KeyboardType.Uri,
            placeholder = if (service.id == "llama") "https://mon-serveur.exemple:9931/v1" else "https://…/v1",
        )
        TeddField(
            "Modèle", name, { name = it; status = null },
            placeholder = service.example.ifEmpty { "nom du modèle chez ce service" },
        )
        TeddField(
            if (service.needsKey) "Clé d'API" else "Clé d'API, si le serveur en demande une",
            key, { key = it; status = null }, keyboardType = KeyboardType.Password,
            visualTransformation = teddPasswordTransformation(),
            placeholder = if (current?.has_key == true) "clé enregistrée, laisser vide pour la garder"
                else "jamais affichée après l'enregistrement",
        )
        // Non-digits are dropped as the user types, so "8 192" becomes "8192".
        TeddField(
            "Fenêtre de contexte, en tokens (le --ctx-size du serveur, par place)",
            window, { window = it.filter(Char::isDigit); status = null },
            keyboardType = KeyboardType.Number,
        )

        // Picks the caption: a warning colour when the address looks local, otherwise the note
        // that the key stays on the server.
        val justHost = AssistantModelForm.looksLocal(url)
        Text(
            if (justHost)
                "Cette adresse désigne cet appareil ou ton réseau local : le serveur ne la " +
                    "joindra que s'il l'a mise dans ses hôtes admis. Pour un vrai usage, il " +
                    "faut une adresse publique ou un service en ligne."
            else "La clé est chiffrée sur le serveur et ne revient jamais ici.",
            color = if (justHost) TeddTokens.laterite else TeddTokens.inkMuted,
            style = TeddType.caption,
        )
        error?.let { Text(it, color = TeddTokens.laterite, style = TeddType.caption) }
        status?.let { Text(it, color = TeddTokens.ink, style = TeddType.caption) }

        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
            verticalAlignment = Alignment.CenterVertically) {
            // busy is raised before launching so a second click cannot start another request; the
            // status text is set only when save returns true, since error already holds the reason
            // otherwise.
            TeddButton(
                if (busy) "…" else "Enregistrer",
                onClick = {
                    busy = true
                    scope.launch {
                        if (save()) status = "Enregistré sur le serveur."
                        busy = false
                    }
                },
                kind = TeddButtonKind.Primary,
                enabled = !busy,
            )
            TeddButton(
                "Tester",
                onClick = {
                    busy = true
                    scope.launch {
                        // Ce qu'on teste, c'est ce que montrent les champs :
                        // on enregistre d'abord (une clé retapée prime sur
                        // la stockée).
                        if (save()) {
                            // The test result, or the failure message, goes into status rather
                            // than error, so it appears in the neutral colour.
                            status = try {
                                val test = session.authed { api, token ->
                                    api.testAssistantModel(token)
                                }
                                AssistantModelForm.testMessage(test.ok, test.latency_ms, test.code)
                            } catch (e: ServerException) {
                                e.serverMessage()
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                "Le serveur est injoignable."
                            }
                        }
                        busy = false
                    }
                },
                kind = TeddButtonKind.Secondary,
                enabled = !busy,
                icon = "play",
            )
            // Removal is offered only while the server reports a model.
            if (current != null) {
                TeddButton(
                    "Retirer",
                    onClick = {
                        busy = true
                        scope.launch {
                            try {
                                session.authed { api, token -> api.deleteAssistantModel(token) }
                                // The summary switches to the no-model warning, but the fields
                                // keep their values so the user can save them again.
                                current = null; key = ""
                                status = "C'est retiré."
                            } catch (e: ServerException) {
                                error = e.serverMessage()
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                error = "Le serveur est injoignable."
                            }
                            busy = false
                        }
                    },
                    kind = TeddButtonKind.Secondary, size = TeddButtonSize.Md, enabled = !busy,
                )
            }
        }
    }
}
