/*
 * Renders a Compose panel showing what the core bridge has done, or a local-mode notice when the
 * session has no bridge. Six local state holders are handed to CoreDiagnosticsRefresh, which runs
 * off the main thread each time the bridge or a manual refresh counter changes. The panel reads
 * those holders along with the session's sync, reaction and recommendation values. It then draws a
 * status header, key counters, the current recommendation and recent JSON facts. Two private
 * helpers handle layout: CoreNumber for a single counter and CoreJsonCard for height-capped,
 * sideways-scrolling JSON text.
 */
package org.dortador.project.core

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Panneau de diagnostic du noyau : rend visible ce que le pont noyau a
 * réellement fait (faits écrits, rejoués, synchronisation, recommandation,
 * derniers faits), ou signale le mode local quand le noyau est absent.
 */
@Composable
fun CoreDiagnosticsPanel(modifier: Modifier = Modifier) {
    val session = LocalCoreSession.current
    val bridge = session?.bridge
    // The holders are kept apart from their delegated reads so the holders themselves can be
    // passed to CoreDiagnosticsRefresh. In the shown code nothing else writes them, so every
    // counter shows 0 and the texts stay empty until a refresh has run.
    val eventsState = remember { mutableStateOf(0L) }
    val appliedState = remember { mutableStateOf(0L) }
    val projectionState = remember { mutableStateOf("") }
    val logState = remember { mutableStateOf(emptyList<String>()) }
    val eventsStored by eventsState
    val appliedCount by appliedState
    val lastProjection by projectionState
    val projectionLog by logState
    // Null at least when there is no session. The published and received counters then fall back
    // to a dash.
    val lastSync = session?.lastSync?.collectAsState()?.value
    val learnedState = remember { mutableStateOf(0L) }
    val versionState = remember { mutableStateOf("") }
    val learnedContexts by learnedState
    val coreVersion by versionState
    // Changed only by the Refresh button. Because it is a key of the effect below, each increment
    // reruns the refresh even if the bridge is unchanged.
    var refreshTick by remember { mutableStateOf(0) }

    // A change to either key cancels any refresh still running for the old keys and starts a new
    // one. With no bridge the effect exits at once and leaves the states at their initial values.
    LaunchedEffect(bridge, refreshTick) {
        if (bridge == null) return@LaunchedEffect
        // The refresh object is built and immediately invoked on Dispatchers.Default, so its work
        // stays off the main thread.
        withContext(Dispatchers.Default) {
            CoreDiagnosticsRefresh(
                bridge, appliedState, eventsState, projectionState, logState, learnedState, versionState,
            )()
        }
    }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // ── en-tête : état du pont ──
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(9.dp).clip(CircleShape).background(
                    if (bridge != null) TeddTokens.success else TeddTokens.inkSubtle, CircleShape,
                ),
            )
            // The label depends on the version string. A blank string, such as the initial value
            // before a refresh, gives the generic loaded label. Exactly 3.26.0 shows that version
            // alone. Any other value, for example 3.25.1, shows both the core version and the
            // application version.
            Text(
                when {
                    bridge == null -> "Noyau absent, mode local"
                    coreVersion.isBlank() -> "Noyau Rust chargé"
                    coreVersion == "3.26.0" -> "Noyau Rust $coreVersion"
                    else -> "Noyau $coreVersion · application 3.26.0"
                },
                style = TeddType.heading,
                color = TeddTokens.ink,
                modifier = Modifier.weight(1f),
            )
            // The button only appears with a bridge, since the effect does nothing without one.
            if (bridge != null) {
                TeddButton(
                    "Rafraîchir",
                    onClick = { refreshTick += 1 },
                    kind = TeddButtonKind.Secondary,
                    size = TeddButtonSize.Sm,
                )
            }
        }

        if (bridge == null) {
            Text(
                "La bibliothèque native n'a pas été trouvée. Tout fonctionne en local : aucune donnée n'est " +
                    "perdue, seuls le fil des réactions et la recommandation de l'agent restent silencieux.",
                style = TeddType.bodyLg,
                color = TeddTokens.inkMuted,
            )
        } else {
            // ── chiffres clés ──
            Row(horizontalArrangement = Arrangement.spacedBy(26.dp), verticalAlignment = Alignment.Top) {
                CoreNumber("faits écrits", eventsStored.toString())
                CoreNumber("rejoués", appliedCount.toString())
                // Both sync counters read the same last sync result, so they appear or fall back
                // to a dash together.
                CoreNumber("publiés", lastSync?.let { it.pushedLocalOffset.toString() } ?: "—")
                CoreNumber("reçus", lastSync?.let { it.lastGlobalOffset.toString() } ?: "—")
                CoreNumber("situations apprises", learnedContexts.toString())
                // Read from the session's current value during composition, not from the refreshed
                // states, so this counter does not depend on the Refresh button.
                CoreNumber("réactions", session.reactions.value.size.toString())
            }

            // ── recommandation courante ──
            session.recommendation.value?.let { rec ->
                TeddCard(Modifier.fillMaxWidth(), padding = PaddingValues(14.dp)) {
                    Text("CE QUE L'AGENT RECOMMANDE", style = TeddType.overline, color = TeddTokens.inkMuted)
                    Text(rec.label, style = TeddType.bodyLg, color = TeddTokens.ink, modifier = Modifier.padding(top = 4.dp))
                    Text(
                        rec.action + " · " + rec.minutes + " min",
                        style = TeddType.mono,
                        fontSize = 12.sp,
                        color = TeddTokens.inkMuted,
                    )
                }
            }

            // ── instantané et derniers faits appliqués ──
            if (lastProjection.isNotBlank()) {
                // Skipped while the snapshot text is blank, which includes the time before the
                // first refresh fills it.
                CoreJsonCard("INSTANTANÉ DE PROJECTION", lastProjection)
            }
            if (projectionLog.isNotEmpty()) {
                Text("DERNIERS FAITS", style = TeddType.overline, color = TeddTokens.inkMuted)
                // Shows at most the five last entries of the log, last one first. With eight
                // entries, entries 8, 7, 6, 5 and 4 are shown in that order.
                projectionLog.takeLast(5).reversed().forEach { CoreJsonCard(null, it) }
            } else {
                Text(
                    "Aucun fait pour l'instant. Lance une course de focus, observe une envie, ou crée un " +
                        "objectif : chaque geste écrit une ligne ici.",
                    style = TeddType.bodyLg,
                    color = TeddTokens.inkMuted,
                )
            }
        }
    }
}

@Composable
private fun CoreNumber(label: String, value: String) {
    Column {
        // The numeral style is copied with a 22 sp size so counters stand out above their
        // uppercased labels.
        Text(value, style = TeddType.numeral.copy(fontSize = 22.sp, lineHeight = 26.sp), color = TeddTokens.ink)
        Text(label.uppercase(), style = TeddType.overline, color = TeddTokens.inkMuted)
    }
}

@Composable
private fun CoreJsonCard(title: String?, json: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(TeddTokens.surfaceSunken, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A null title, as used for log entries, leaves only the JSON body.
        if (title != null) Text(title, style = TeddType.overline, color = TeddTokens.inkMuted)
        // Height is capped at 120 dp and only horizontal scrolling is added. Long JSON lines
        // scroll sideways, while text beyond the cap does not make the card taller.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 120.dp)
                .horizontalScroll(rememberScrollState()),
        ) {
            Text(json, style = TeddType.mono, fontSize = 11.5.sp, color = TeddTokens.inkMuted)
        }
    }
}
