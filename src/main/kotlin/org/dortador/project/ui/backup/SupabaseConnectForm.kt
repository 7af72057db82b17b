/*
 * Renders a card for linking a Supabase project through a `SupabaseConnector`, switching between a
 * connected summary and an entry form according to `connector.isConnected`. The form keeps its
 * address, key, reveal toggle, busy flag, error text and success flash in remembered local state.
 * Pressing the main button launches `connector.connect` on the composition's coroutine scope; a
 * null result counts as success and any string is shown as the error. A keyed effect clears the
 * success flash after a delay, and another refills an empty address when the connector's URL
 * changes.
 */
package org.dortador.project.ui.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.settings.SupabaseConnector

/**
 * Formulaire de connexion d'un projet Supabase (adresse du projet + clé anon).
 *
 * Le champ adresse est pré-rempli depuis `connector.currentUrl` ; la clé anon est saisie par
 * l'utilisateur.
 */
@Composable
fun SupabaseConnectForm(
    connector: SupabaseConnector,
    modifier: Modifier = Modifier,
) {
    // Coroutines launched from this scope are cancelled when the form leaves composition, so a
    // pending connect is abandoned along with it.
    val scope = rememberCoroutineScope()
    // `remember` has no key, so `currentUrl` is read only once here; later changes reach the field
    // only through the `LaunchedEffect` on `connector.currentUrl` below.
    var url by remember { mutableStateOf(connector.currentUrl) }
    var anonKey by remember { mutableStateOf("") }
    var revealKey by remember { mutableStateOf(false) }
    var inFlight by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var successFlash by remember { mutableStateOf(false) }
    // Read again on every recomposition rather than remembered, so the branch shown follows the
    // connector's own state.
    val connected = connector.isConnected

    // Le retour visuel de succès disparaît après 2,5 s.
    LaunchedEffect(successFlash) {
        // The effect restarts whenever `successFlash` changes; the run started by the reset to
        // false passes this check and ends at once.
        if (successFlash) {
            delay(2500)
            successFlash = false
        }
    }

    // Re-remplit le champ adresse vide avec l'URL du connecteur quand celle-ci change (hors connexion).
    LaunchedEffect(connector.currentUrl) {
        // Fills the field only while it is blank and no project is linked, so text the user has
        // typed is never overwritten.
        if (!connected && url.isBlank()) url = connector.currentUrl
    }

    // Title, icon and colour all follow the same `connected` flag.
    TeddCard(
        title = if (connected) "Connecté à Supabase" else "Relier un projet Supabase",
        icon = if (connected) "check" else "globe",
        iconColor = if (connected) TeddTokens.success else TeddTokens.inkMuted,
        modifier = modifier.fillMaxWidth(),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s4)) {
            if (connected) {
                // État connecté : pill de confirmation + actions "Changer d'identifiants" / "Déconnecter".
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm))
                        .padding(horizontal = TeddSpace.s3, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text("PROJET", style = TeddType.overline, color = TeddTokens.inkMuted)
                    // Shows the connector's URL, not the local `url` field, which may have been
                    // edited or cleared.
                    Text(connector.currentUrl, style = TeddType.monoSm, color = TeddTokens.ink)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                    TeddButton(
                        label = "Changer d'identifiants",
                        onClick = { connector.disconnect(); anonKey = ""; errorMessage = null },
                        kind = TeddButtonKind.Secondary,
                    )
                    TeddButton(
                        label = "Déconnecter",
                        onClick = { connector.disconnect(); url = ""; anonKey = ""; errorMessage = null },
                        kind = TeddButtonKind.Danger,
                    )
                }
            } else {
                TeddField(
                    label = "Adresse du projet",
                    value = url,
                    onValueChange = { url = it; errorMessage = null },
                    placeholder = "https://xxxxx.supabase.co",
                )

                TeddField(
                    label = "Clé anon (publique)",
                    value = anonKey,
                    onValueChange = { anonKey = it; errorMessage = null },
                    placeholder = "eyJhbGciOiJIUzI1NiIs…",
                    visualTransformation = if (revealKey) VisualTransformation.None else PasswordVisualTransformation(),
                    trailing = {
                        TeddIconButton(
                            onClick = { revealKey = !revealKey },
                            size = 28.dp,
                        ) {
                            TeddIcon(
                                name = if (revealKey) "eye-off" else "eye",
                                size = 16.dp,
                                color = TeddTokens.inkMuted,
                            )
                        }
                    },
                )

                // Erreur : alerte sur fond `dangerSoft`.
                errorMessage?.let { err ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(TeddTokens.dangerSoft, RoundedCornerShape(TeddTokens.rSm))
                            .padding(horizontal = TeddSpace.s3, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TeddIcon(name = "alert", size = 16.dp, color = TeddTokens.danger)
                        Text(err, style = TeddType.caption, color = TeddTokens.danger)
                    }
                }

                TeddButton(
                    label = when {
                        inFlight -> "Connexion…"
                        successFlash -> "Connecté"
                        else -> "Tester et connecter"
                    },
                    onClick = {
                        errorMessage = null
                        inFlight = true
                        scope.launch {
                            // Both values are trimmed before sending, so stray spaces from pasting
                            // are not passed to the connector.
                            val err = connector.connect(url.trim(), anonKey.trim())
                            inFlight = false
                            // On success the key is wiped from memory and the flash starts; on
                            // failure the returned text is shown in the alert row above.
                            if (err == null) { successFlash = true; anonKey = "" } else errorMessage = err
                        }
                    },
                    kind = TeddButtonKind.Primary,
                    enabled = url.startsWith("http") && anonKey.length >= 20 && !inFlight,
                    icon = if (successFlash) "check" else null,
                    modifier = Modifier.fillMaxWidth(),
                )

                // The hint appears only in the entry form, not in the connected view.
                Text(
                    text = "La clé anon est faite pour les applications clientes. " +
                        "Si plusieurs personnes partagent le projet, protège les tables par des règles Row Level Security.",
                    style = TeddType.caption,
                    color = TeddTokens.inkMuted,
                )
            }
        }
    }
}
