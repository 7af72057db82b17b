package org.dortador.project.ui.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.dortador.project.db.nowMillis
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddCardTone
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

private val TileShape = RoundedCornerShape(Radius.md)

/**
 * A card showing an uppercase label over a value with an optional unit and signal dot.
 */
@Composable
private fun StatTile(
    label: String,
    value: String,
    unit: String,
    modifier: Modifier = Modifier,
    signal: Signal? = Signal.None,
) {
    TeddCard(
        modifier = modifier,
        shape = TileShape,
        contentPadding = PaddingValues(TeddSpace.s4),
    ) {
        // Small label.
        Text(label.uppercase(), color = TeddTokens.inkMuted, style = TeddType.overline)

        // Big number + unit, optional signal dot beside it.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        ) {
            // Bottom alignment plus the 4.dp bottom padding on the unit lines up the small unit
            // with the foot of the large number.
            Row(verticalAlignment = Alignment.Bottom) {
                // The value is held to one line and ellipsised, so a long value is cut short
                // instead of making the tile taller.
                Text(
                    value,
                    color = TeddTokens.ink,
                    style = TeddType.stat,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // An empty unit draws nothing, which also drops its start padding.
                if (unit.isNotEmpty()) {
                    Text(
                        unit,
                        modifier = Modifier.padding(start = TeddSpace.s1, bottom = 4.dp),
                        color = TeddTokens.inkMuted,
                        style = TeddType.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Only an explicit null hides the dot; the default is Signal.None, so a tile drawn
            // without a signal argument still shows one.
            if (signal != null) SignalDot(signal)
        }
    }
}

@Composable
private fun PolicyCard(
    settings: BackupSettings,
    onSettingsChange: (BackupSettings) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Settings are hoisted. Each control sends a copy of the current settings with one field
    // changed, so the caller must pass the new value back or the control will not move.
    TeddCard(
        modifier = modifier.fillMaxWidth(),
        shape = TileShape,
        contentPadding = PaddingValues(TeddSpace.s5),
    ) {
        // Cloud sync on/off.
        TeddToggle(
            checked = settings.cloudSyncEnabled,
            onCheckedChange = {
                onSettingsChange(settings.copy(cloudSyncEnabled = it))
            },
            enabled = true,
            label = "Sauvegarde et synchronisation cloud",
            note = "Envoi chiffré vers un stockage privé. Le choix de ce qui part dans le nuage, " +
                "et le filet de sécurité local, sont rappelés à côté.",
        )

        Rule()

        // Auto backup on/off.
        TeddToggle(
            checked = settings.autoBackupEnabled,
            onCheckedChange = {
                onSettingsChange(settings.copy(autoBackupEnabled = it))
            },
            enabled = true,
            label = "Sauvegarde automatique",
            note = "Envoyée quand le réseau est disponible.",
        )

        Rule()
        PolicyRow("Fréquence") {
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                // Buttons follow the declaration order of BackupFrequency.entries. The one equal
                // to settings.frequency is drawn Primary and the rest Secondary.
                BackupFrequency.entries.forEach { freq ->
                    TeddButton(
                        label = freq.label,
                        onClick = {
                            onSettingsChange(
                                settings.copy(frequency = freq),
                            )
                        },
                        style = if (settings.frequency == freq) TeddButtonStyle.Primary else TeddButtonStyle.Secondary,
                    )
                }
            }
        }
    }
}

/** Label on the left, control on the right, vertically centred. */
@Composable
private fun PolicyRow(
    label: String,
    right: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all the leftover width, which pushes the control to the right
        // edge.
        Text(
            label,
            color = TeddTokens.ink,
            style = TeddType.label,
            modifier = Modifier.weight(1f),
        )
        right()
    }
}

@Composable
private fun NextBackupCard(
    cloudAvailable: Boolean,
    cloudEnabled: Boolean,
    autoEnabled: Boolean,
    frequency: BackupFrequency,
    lastSyncAt: Long?,
    modifier: Modifier = Modifier,
) {
    // nowMillis() is read during composition and nothing here schedules a refresh, so the label
    // stays as computed until the card recomposes.
    val label =
            nextScheduledLabel(
                    cloudAvailable = cloudAvailable,
                    cloudSyncEnabled = cloudEnabled,
                    autoBackup = autoEnabled,
                    frequency = frequency,
                    lastSyncAt = lastSyncAt,
                    nowMillis = nowMillis(),
            )
    // The subtitle names what is holding the schedule still, in priority order: no project at all,
    // then sync switched off, then auto backup switched off, otherwise the chosen frequency.
    val subtitle =
            when {
                // The first matching branch wins, so the order sets priority: with no cloud
                // project, the sync and auto-backup switches are not mentioned.
                !cloudAvailable -> "La planification a besoin d'un projet Supabase relié."
                !cloudEnabled -> "Active la synchronisation, dans la colonne de gauche, pour la relancer."
                !autoEnabled -> "Synchronisation automatique coupée : à toi de la lancer."
                else -> "Fréquence : ${frequency.label.lowercase()}."
            }
    TeddCard(
            modifier = modifier.fillMaxWidth(),
            shape = TileShape,
            contentPadding = PaddingValues(TeddSpace.s5),
            tone = TeddCardTone.Sunken,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
            Text(
                    text = label,
                    color = TeddTokens.ink,
                    style = TeddType.label,
            )
            Text(
                    text = subtitle,
                    color = TeddTokens.inkMuted,
                    style = TeddType.caption,
            )
        }
    }
}

/** Small uppercase label above a section. */
@Composable
private fun SectionLabel(text: String) {
    Text(
            text = text.uppercase(),
            color = TeddTokens.inkMuted,
            style = TeddType.overline,
    )
}
