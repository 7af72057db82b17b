/*
 * Draws the backup screen's tabs with Jetpack Compose: an overview with stats, the scheduling
 * policy and recent activity, a history grouped by day, an export page, and a grid of modules. The
 * composables keep no backup data of their own. They render the lists, settings and flags passed
 * in, and report every action through callbacks such as onSettingsChange, onRunBackup, onSyncCloud
 * and onDownload, so the caller owns the state and must recompose with new values. Settings edits
 * go back as whole copies of the BackupSettings last rendered. Shared pieces such as TabPadding,
 * TileShape, SectionLabel and HistoryRow keep the tabs consistent: the scrolling tabs use a
 * verticalScroll Column, while the history uses a LazyColumn with one item per day.
 */
package org.dortador.project.ui.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.db.nowMillis
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddCardTone
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddScreenHeader
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTab
import org.dortador.project.ui.TeddTabs
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTagTone
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddSurface

/**
 * Shared inner padding for the scrolling tabs. It comes after verticalScroll in each chain, so the
 * padding scrolls with the content. HistoryTab repeats the same four values as LazyColumn
 * contentPadding instead.
 */
val TabPadding = Modifier.padding(
    start  = TeddSpace.s8,
    top    = TeddSpace.s6,
    end    = TeddSpace.s8,
    bottom = TeddSpace.s12,
)

/**
 * Shows the header with its sync button, four stat tiles, the policy card, the next-sync card and
 * up to six history rows. The caller computes monthCount, hoursSince and totalKb. An infinite
 * hoursSince marks "no backup yet", and the "Dernière" tile shows it as a dash.
 */
@Composable
fun OverviewTab(
    history: List<BackupEntry>,
    lastOk: BackupEntry?,
    monthCount: Int,
    hoursSince: Double,
    totalKb: Int,
    modules: List<BackupModule>,
    settings: BackupSettings,
    cloudAvailable: Boolean,
    cloudEnabled: Boolean,
    lastSyncAt: Long?,
    onSettingsChange: (BackupSettings) -> Unit,
    onRunBackup: (BackupFormat) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .then(TabPadding),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s6),
    ) {
        // With a successful entry, the subtitle formats lastOk.dayIso through fmtDate and appends
        // its hhmm. Otherwise it says the data is only on this device.
        TeddScreenHeader(
            title = "Sauvegarde",
            subtitle = if (lastOk != null)
                "Dernière synchronisation réussie le ${fmtDate(lastOk.dayIso)} à ${lastOk.hhmm}."
            else
                "Aucune synchronisation pour l'instant. Tes données sont sur cet appareil.",
            actions = { overviewSyncButton(onRunBackup, cloudAvailable, cloudEnabled) },
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s4),
        ) {
            // The goal is two per month: 0 or 1 gives Warn, and 2 or more gives Ok.
            StatTile(
                label  = "Ce mois",
                value  = "$monthCount",
                unit   = "sur 2 visées",
                modifier = Modifier.weight(1f),
                signal = if (monthCount >= 2) Signal.Ok else Signal.Warn,
            )
            // An infinite value shows "—" with an empty unit, so StatTile drops the unit text. A
            // finite value is truncated: 25.9 shows "25" and warns because 25.9 > 24, while
            // exactly 24.0 gives no signal.
            StatTile(
                label  = "Dernière",
                value  = if (hoursSince.isInfinite()) "—" else "${hoursSince.toInt()}",
                unit   = if (hoursSince.isInfinite()) "" else "h plus tôt",
                modifier = Modifier.weight(1f),
                signal = if (hoursSince.isInfinite().not() && hoursSince > 24) Signal.Warn else Signal.None,
            )
            StatTile(
                label  = "Volume",
                value  = "$totalKb",
                unit   = "Ko",
                modifier = Modifier.weight(1f),
            )
            // Counts enabled modules against all of them, for example 3 enabled out of 5 shows "3"
            // with "sur 5".
            StatTile(
                label  = "Modules",
                value  = "${modules.count { m -> m.enabled }}",
                unit   = "sur ${modules.size}",
                modifier = Modifier.weight(1f),
            )
        }
        PolicyCard(settings = settings, onSettingsChange = onSettingsChange)
        // Receives only the scheduling fields it needs, not the whole settings object, so it has
        // no way to change them.
        NextBackupCard(
            cloudAvailable = cloudAvailable,
            cloudEnabled   = cloudEnabled,
            autoEnabled    = settings.autoBackup,
            frequency      = settings.frequency,
            lastSyncAt     = lastSyncAt,
        )
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
            SectionLabel("Activité récente")
            // With no history, a plain muted sentence replaces the rounded surface entirely.
            if (history.isEmpty()) {
                Text(
                    "Aucun cycle pour l'instant.",
                    color = TeddTokens.inkMuted,
                    style = TeddType.body,
                )
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .teddSurface(TileShape),
                ) {
                    // Keeps the first six entries in the order given. Only index 0 gets first =
                    // true, so the top row is drawn without a divider.
                    history.take(6).forEachIndexed { i, e ->
                        HistoryRow(entry = e, first = i == 0)
                    }
                }
            }
        }
    }
}

/**
 * One corner radius shared by the policy card, the next-sync card, the history surfaces and the
 * module cards.
 */
private val TileShape = RoundedCornerShape(TeddTokens.rMd)

/**
 * Card holding the scheduling controls; the actual rows are built by cardContent inside the card's
 * column scope.
 */
@Composable
private fun PolicyCard(
    settings: BackupSettings,
    onSettingsChange: (BackupSettings) -> Unit,
    modifier: Modifier = Modifier,
) {
    TeddCard(
        modifier = modifier.fillMaxWidth(),
        shape = TileShape,
        padding = PaddingValues(TeddSpace.s5),
    ) {
        cardContent(settings, onSettingsChange)
    }
}

/** Label on the left, control on the right, vertically centred. */
@Composable
private fun PolicyRow(
    label: String,
    right: @Composable () -> Unit,
) {
    // The label takes weight(1f) and soaks up all spare width, so the control on the right keeps
    // its natural size at the far edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            color = TeddTokens.ink,
            style = TeddType.label,
            modifier = Modifier.weight(1f),
        )
        right()
    }
}

/**
 * The label comes from nextScheduledLabel with nowMillis() read during composition. Nothing here
 * runs a timer, so the text only refreshes when the card recomposes.
 */
@Composable
private fun NextBackupCard(
    cloudAvailable: Boolean,
    cloudEnabled: Boolean,
    autoEnabled: Boolean,
    frequency: BackupFrequency,
    lastSyncAt: Long?,
    modifier: Modifier = Modifier,
) {
    val label =
            nextScheduledLabel(
                    cloudAvailable = cloudAvailable,
                    cloudEnabled = cloudEnabled,
                    autoEnabled = autoEnabled,
                    frequency = frequency,
                    lastSyncAt = lastSyncAt,
                    now = nowMillis(),
            )
    // The subtitle names what is holding the schedule still, in priority order: no project at all,
    // then sync switched off, then auto backup switched off, otherwise the chosen frequency.
    val subtitle =
            when {
                !cloudAvailable -> "La planification a besoin d'un projet Supabase relié."
                !cloudEnabled -> "Active la synchronisation, dans la colonne de gauche, pour la relancer."
                !autoEnabled -> "Synchronisation automatique coupée : à toi de la lancer."
                else -> "Fréquence : ${frequency.label.lowercase()}."
            }
    // The sunken tone sets this informational card apart from the editable policy card above it.
    TeddCard(
            modifier = modifier.fillMaxWidth(),
            shape = TileShape,
            padding = PaddingValues(TeddSpace.s5),
            tone = TeddCardTone.Sunken,
    ) {
        NextBackupCardContent(subtitle, label)
    }
}

/** Small uppercase label above a section. */
@Composable
private fun SectionLabel(text: String) {
    // Kotlin's uppercase() uses the invariant locale, so the label looks the same on every device
    // language.
    Text(
            text = text.uppercase(),
            color = TeddTokens.inkMuted,
            style = TeddType.overline,
    )
}

// Builds the history tab: groups the backup entries by day, newest day first,
// and lays them out in a lazy column.
@Composable
fun HistoryTab(history: List<BackupEntry>) {
    // Keyed on history, so regrouping only happens when a list that is not equal arrives. groupBy
    // keeps entry order within a day. The descending sort compares dayIso strings, and associate
    // keeps that order in a linked map, so the newest day comes first.
    val groups = remember(history) {
        history.groupBy { it.dayIso }
            .entries
            .sortedByDescending { it.key }
            .associate { it.key to it.value }
    }
    // A LazyColumn is used here instead of verticalScroll, so the padding goes through
    // contentPadding and the last day can still scroll clear of the bottom.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = TeddSpace.s8, top = TeddSpace.s6, end = TeddSpace.s8, bottom = TeddSpace.s12,
        ),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s5),
    ) {
        historyTabItems(history, groups)
    }
}

/**
 * Emits the header item first, then the empty state only when history is empty, then one keyed
 * item per day in the map's order. For example, 3 entries over 2 days gives "3 cycles sur 2
 * jours", and 1 entry on 1 day gives "1 cycle sur 1 jour".
 */
internal fun LazyListScope.historyTabItems(
    history: List<BackupEntry>,
    groups: Map<String, List<BackupEntry>>,
) {
    item {
        TeddScreenHeader(
            title = "Historique",
            subtitle = if (history.isEmpty()) {
                "Chaque synchronisation laisse une ligne ici."
            } else {
                "${history.size} cycle${if (history.size > 1) "s" else ""} sur ${groups.size} jour${if (groups.size > 1) "s" else ""}."
            },
        )
    }
    if (history.isEmpty()) {
        item {
            TeddEmptyState(
                icon = "clock",
                title = "Pas encore d'historique",
                message = "Lancez une première synchronisation — le journal se remplira.",
            )
        }
    }
    // Each day string is a distinct map key, which meets LazyColumn's rule that item keys be
    // unique. It also lets a day keep its item identity when new entries shift the list.
    groups.forEach { (day, entries) ->
        item(key = day) { historyDayItem(day, entries) }
    }
}

/** One day of the history: its label, date and cycle count over a tile of that day's rows. */
@Composable
internal fun historyDayItem(day: String, entries: List<BackupEntry>) {
            // The header row has the day label, the date and the cycle count, above one rounded
            // surface that stacks the day's HistoryRows.
            Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = TeddSpace.S1),
                    horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text  = fmtDayLabel(day).uppercase(),
                        color = TeddTokens.inkMuted,
                        style = TeddType.overline,
                    )
                    Text(
                        text  = fmtDate(day),
                        color = TeddTokens.inkSubtle,
                        style = TeddType.monoSm.copy(fontSize = 11.sp),
                    )
                    // This weighted spacer pushes the cycle count to the right edge of the header
                    // row.
                    Spacer(Modifier.weight(1f))
                    Text(
                        text  = "${entries.size} cycle${if (entries.size > 1) "s" else ""}",
                        color = TeddTokens.inkMuted,
                        style = TeddType.monoSm.copy(fontSize = 11.sp),
                    )
                }
                Column(
                    Modifier
                        .fillMaxWidth()
                        .teddSurface(TileShape),
                ) {
                    // The first row of each day has no divider, so the divider lines appear only
                    // between rows of the same day.
                    entries.forEachIndexed { idx, e ->
                        HistoryRow(entry = e, first = idx == 0)
                    }
                }
            }
}


// One row of the backup history: the status icon, the trigger and destination, the note,
// and the time and size on the right. Every row but the first gets a divider above it.

@Composable
fun HistoryRow(
    entry: BackupEntry,
    first: Boolean,
) {
    // This when is used as an expression, so it must cover every BackupStatus; a new status needs
    // its own branch here. Partial and Failed share the "alert" icon and differ only in colour and
    // wording.
    val (statusColor, statusIcon, statusWord) =
        when (entry.status) {
            BackupStatus.Success -> Triple(TeddTokens.success, "check", "Réussie")
            BackupStatus.Partial -> Triple(TeddTokens.warning, "alert", "Partielle")
            BackupStatus.Failed -> Triple(TeddTokens.danger, "alert", "Échouée")
        }
    Column {
        // A 1dp line drawn above every row except the first, so a stack of rows shows a divider
        // only between neighbours.
        if (!first) Box(Modifier.fillMaxWidth().height(1.dp).background(TeddTokens.line))
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = TeddSpace.s4, vertical = TeddSpace.s3),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        ) {
            TeddIcon(statusIcon, size = 18.dp, tint = statusColor, strokeWidth = 2.dp)
            // The middle column takes the remaining width, which keeps the time and size column
            // pinned to the right whatever the note length.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalAlignment = Alignment.CenterVertically) {
                    Text("$statusWord · ${entry.trigger.label}", color = TeddTokens.ink, style = TeddType.label)
                    TeddTag(entry.destination.label, tone = TeddTagTone.Outline)
                }
                // Without a note, the row has only its title line.
                entry.note?.let { Text(it, color = TeddTokens.inkMuted, style = TeddType.caption) }
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(entry.hhmm, color = TeddTokens.ink, style = TeddType.monoSm)
                // Pluralises "ligne" only above one, so 0 and 1 stay singular. The duration goes
                // through formatDuration.
                Text(
                    "${entry.tables} ligne${if (entry.tables > 1) "s" else ""} · ${formatDuration(entry.duration)} s",
                    color = TeddTokens.inkMuted,
                    style = TeddType.monoSm.copy(fontSize = 11.sp),
                )
            }
        }
    }
}

/** Seconds with one decimal and a comma as separator, e.g. "0,4"; extra digits are cut off. */
private fun formatDuration(d: Double): String {
    // Scales to tenths and truncates, so 2.37 becomes 23, which prints "2,3", and 0.04 becomes 0,
    // which prints "0,0".
    val tenths = (d * 10).toInt()
    return "${tenths / 10},${tenths % 10}"
}

/**
 * A null onDownload means downloading is not offered: both download buttons are disabled and each
 * card shows a note. Syncing depends only on cloudAvailable, since cloudEnabled is not passed to
 * this tab.
 */
@Composable
fun ExportTab(
    modules: List<BackupModule>,
    totalKb: Int,
    cloudAvailable: Boolean,
    onSyncCloud: () -> Unit,
    onDownload: ((BackupFormat) -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .then(TabPadding),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S6),
    ) {
        TeddScreenHeader(
            title = "Exporter",
            subtitle = "Un fichier de toute la base, à garder, à envoyer ou à archiver toi-même.",
        )

        // Two equal-width cards side by side. The SQL card estimates totalKb × 1.35, truncated, so
        // 100 Ko shows "≈ 135 Ko". It passes onSync = null and therefore has no sync button.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.S4),
            verticalAlignment = Alignment.Top,
        ) {
            // The download lambda forwards BackupFormat.Json. It is a safe no-op when onDownload
            // is null, but the button is disabled in that case anyway.
            ExportCard(
                format = "JSON",
                desc = "Lisible et portable. Se réimporte dans dortaDor, ou se lit depuis un script.",
                icon = "notes",
                size = totalKb,
                onDownload = { onDownload?.invoke(BackupFormat.Json) },
                onSync = onSyncCloud,
                downloadEnabled = onDownload != null,
                syncEnabled = cloudAvailable,
                modifier = Modifier.weight(1f),
            )
            // SQL output is estimated larger than JSON
            ExportCard(
                format = "SQL",
                desc = "Des instructions INSERT pour PostgreSQL, compatibles Supabase. Le schéma est à part : supabase_schema.sql.",
                icon = "list",
                size = (totalKb * 1.35).toInt(),
                onDownload = { onDownload?.invoke(BackupFormat.Sql) },
                onSync = null,
                downloadEnabled = onDownload != null,
                syncEnabled = false,
                modifier = Modifier.weight(1f),
            )
        }

        // Lists only the enabled modules, matching what the export contains.
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
            SectionLabel("Modules inclus")
            ChipFlow(modules.filter { it.enabled })
        }
    }
}

/**
 * Card for one format: the title and icon come from format and icon, and the body holds the
 * description and actions.
 */
@Composable
private fun ExportCard(
    format: String,
    desc: String,
    icon: String,
    size: Int,
    onDownload: () -> Unit,
    onSync: (() -> Unit)?,
    downloadEnabled: Boolean,
    syncEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // The card header shows the format with its icon; the estimated size sits in the action slot.
    TeddCard(
        modifier = modifier,
        title = format,
        icon = icon,
        action = { exportCardSize(size) },
    ) {
        // Both cards share the same body builder; whether the sync button appears depends only on
        // onSync being non-null.
        exportCardBody(desc, downloadEnabled, onDownload, onSync, syncEnabled)
    }
}

@Composable
private fun ChipFlow(modules: List<BackupModule>) {
    // Chips wrap onto new lines when the width runs out, with the same spacing between rows as
    // between chips.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
    ) {
        chipFlowContent(modules)
    }
}

@Composable
private fun ModuleChip(module: BackupModule) {
    // The chip text is the module name followed by its size in Ko.
    TeddTag("${module.name} · ${module.sizeKb} Ko", icon = module.icon)
}

@Composable
internal fun exportCardSize(size: Int) {
    // The "≈" marks this as an estimate passed in by the caller, not a measured file size.
    Text(
        "≈ $size Ko",
        style = TeddType.monoSm,
        color = TeddTokens.inkMuted,
    )
}

@Composable
internal fun ColumnScope.exportCardBody(
    desc: String,
    downloadEnabled: Boolean,
    onDownload: () -> Unit,
    onSync: (() -> Unit)?,
    syncEnabled: Boolean,
) {
    // The fixed 66dp height keeps the two side-by-side cards' button rows level, whatever the
    // description length.
    Text(desc, style = TeddType.body, color = TeddTokens.inkMuted,
        modifier = Modifier.height(66.dp))
    Row(
        Modifier.padding(top = TeddSpace.s4),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        verticalAlignment = Alignment.Top,
    ) {
        TeddButton(
            label = "Télécharger",
            onClick = onDownload,
            kind = TeddButtonKind.Primary,
            enabled = downloadEnabled,
            icon = "arrow-down",
        )
        // The button is left out entirely, not just disabled, when no sync action is given.
        if (onSync != null) {
            TeddButton(
                label = "Synchroniser",
                onClick = onSync,
                kind = TeddButtonKind.Secondary,
                enabled = syncEnabled,
                icon = "repeat",
            )
        }
    }
    // Explains a disabled download button, which happens when no download callback was supplied.
    if (!downloadEnabled) {
        Text(
            "Le téléchargement n'est pas disponible sur cette plateforme.",
            style = TeddType.caption,
            color = TeddTokens.inkMuted,
            modifier = Modifier.padding(top = TeddSpace.s2),
        )
    }
}

@Composable
internal fun FlowRowScope.chipFlowContent(
    modules: List<BackupModule>,
) {
    // One chip per module, in list order.
    modules.forEach { module -> ModuleChip(module) }
}

/**
 * Onglet « Modules inclus » : les modules de la sauvegarde, par rangées de trois.
 */
@Composable
fun ModulesTab(modules: List<BackupModule>) {
    // These totals are recomputed on every composition; they cover all modules passed in, enabled
    // or not.
    val totalRows = modules.sumOf { it.rowCount }
    val totalKb = modules.sumOf { it.sizeKb }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .then(TabPadding),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S6),
    ) {
        // For example, a total of 1 row reads "1 ligne" and 0 reads "0 ligne", because only counts
        // above one get the plural.
        TeddScreenHeader(
            title = "Modules inclus",
            subtitle = "Ce que contient la base, module par module : " +
                "$totalRows ligne${if (totalRows > 1) "s" else ""}, " +
                "environ $totalKb Ko. Tout part et revient ensemble à " +
                "chaque synchronisation.",
        )
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S4)) {
            // chunked(3) splits 7 modules into rows of 3, 3 and 1, and the last row then gets two
            // weighted spacers.
            modules.chunked(3).forEach { rowModules ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(TeddSpace.S4),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowModules.forEach { m ->
                        ModuleCard(m, modifier = Modifier.weight(1f))
                    }
                    // Fill an incomplete last row so the cards keep the same width
                    repeat(3 - rowModules.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * A module counts as having data only when its rowCount is above zero. Otherwise its card is muted
 * and reads "vide".
 */
@Composable
private fun ModuleCard(module: BackupModule, modifier: Modifier = Modifier) = TeddCard(
    modifier = modifier,
    shape = TileShape,
    padding = PaddingValues(TeddSpace.S4),
) { moduleCardContent(module, hasData = module.rowCount > 0) }

// Header sync button of the overview; only enabled when the cloud is both available and enabled.
@Composable
private fun RowScope.overviewSyncButton(
    onRunBackup: (BackupFormat) -> Unit,
    cloudAvailable: Boolean,
    cloudEnabled: Boolean,
) = TeddButton(
    text = "Synchroniser",
    onClick = { onRunBackup(BackupFormat.Json) },
    kind = TeddButtonKind.Primary,
    enabled = cloudAvailable && cloudEnabled,
    icon = "repeat",
)

// Module card — icon kept tinted for filled, ink-subtle for empty.
@Composable
private fun ColumnScope.moduleCardContent(m: BackupModule, hasData: Boolean) {
    // A 36dp sunken square holding the module icon, tinted with the module colour only when it has
    // rows.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
        Box(
            Modifier.size(36.dp).background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.RSm)),
            contentAlignment = Alignment.Center,
        ) { TeddIcon(m.icon, size = 18.dp, tint = if (hasData) m.color else TeddTokens.inkSubtle) }
        Column(Modifier.weight(1f)) {
            // Long names stay on one line and end in an ellipsis, so every card keeps the same
            // height.
            Text(m.name, style = TeddType.bodyStrong, color = if (hasData) TeddTokens.ink else TeddTokens.inkMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                if (hasData) "${m.rowCount} ligne${if (m.rowCount > 1) "s" else ""} · ${m.sizeKb} Ko" else "vide",
                style = TeddType.monoSm.copy(fontSize = 11.sp), color = TeddTokens.inkMuted,
            )
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Stat tile
// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun StatTile(
    label: String,
    value: String,
    unit: String,
    modifier: Modifier = Modifier,
    signal: Signal = Signal.None,
) {
    // Tile with an overline label and an optional signal glyph above a large value and a small
    // unit.
    TeddCard(modifier = modifier) {
        // OVERLINE label with an optional small status glyph in the corner.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                label.uppercase(),
                style = TeddType.overline,
                color = TeddTokens.inkMuted,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // Ok draws a green check, Warn an amber alert, and None draws nothing, leaving the
            // label the full width.
            when (signal) {
                Signal.Ok -> TeddIcon("check", size = 14.dp, tint = TeddTokens.success, strokeWidth = 2.dp)
                Signal.Warn -> TeddIcon("alert", size = 14.dp, tint = TeddTokens.warning)
                Signal.None -> {}
            }
        }
        Spacer(Modifier.height(TeddSpace.s2))
        // Bottom alignment sets the small unit on the large value's baseline area; the 5dp bottom
        // padding lifts it to sit level with the number's base.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(value, style = TeddType.title1, color = TeddTokens.ink)
            // An empty unit skips the text altogether, as the "Dernière" tile does when there has
            // been no backup.
            if (unit.isNotEmpty()) {
                Text(
                    unit,
                    style = TeddType.caption,
                    color = TeddTokens.inkMuted,
                    maxLines = 1,
                    modifier = Modifier.padding(bottom = 5.dp),
                )
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Auto-backup toggle
// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun AutoBackupToggle(settings: BackupSettings, onSettingsChange: (BackupSettings) -> Unit) {
    // The new settings are a copy of the rendered settings with autoBackup flipped. Because
    // remember is keyed on settings, a fresh instance rebuilds the lambda, so the copy never
    // carries stale frequency values.
    ToggleSwitch(
        on = settings.autoBackup,
        onChange = remember(onSettingsChange, settings) {
            { onSettingsChange(settings.copy(autoBackup = !settings.autoBackup)) }
        },
    )
}

/** Applies the backup frequency picked by its key. */
private fun onFrequencySelected(
    settings: BackupSettings,
    onSettingsChange: (BackupSettings) -> Unit,
): (String) -> Unit = { key ->
    onSettingsChange(settings.copy(frequency = BackupFrequency.fromKey(key)))
}

// Content of the policy card: automatic sync row, frequency tabs and explanatory text.
@Composable
private fun ColumnScope.cardContent(settings: BackupSettings, onSettingsChange: (BackupSettings) -> Unit) {
    // Heading and spacing come before the rows; the column below spaces the toggle row and the
    // frequency row evenly.
    SectionLabel("Planification")
    Spacer(Modifier.height(TeddSpace.S4))
    Column(
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S4),
        horizontalAlignment = Alignment.Start,
    ) {
        PolicyRow("Synchronisation automatique") {
            AutoBackupToggle(settings, onSettingsChange)
        }
        // Frequency stays editable while automatic sync is off. Changing it keeps autoBackup as it
        // is.
        PolicyRow("Fréquence") {
            // The tabs follow BackupFrequency.entries in declaration order and are identified by
            // key. The selected tab reflects settings.frequency.key, and a choice maps back
            // through BackupFrequency.fromKey.
            TeddTabs(
                tabs = BackupFrequency.entries.map { TeddTab(it.key, it.label) },
                selected = settings.frequency.key,
                onSelect = onFrequencySelected(settings, onSettingsChange),
            )
        }
    }
    Spacer(Modifier.height(TeddSpace.S4))
    // Reminds the user that scheduling depends on sync being active, and points to the Exporter
    // tab for a local copy.
    Text(
        text = "La planification ne tourne que si la synchronisation est active. " +
            "La base locale, elle, est toujours là : l'onglet Exporter en sort une copie quand tu veux.",
        style = TeddType.caption,
        color = TeddTokens.inkMuted,
    )
}

// Content of the next-backup card: the next sync label and its value, beside a muted subtitle.
@Composable
private fun ColumnScope.NextBackupCardContent(subtitle: String, label: String) {
    // The two weighted children split the width evenly: the label and value on the left, the muted
    // subtitle on the right.
    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s4),
    ) {
        // The heading sits above the next-sync text computed by nextScheduledLabel.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
            SectionLabel("Prochaine synchronisation")
            Text(label, color = TeddTokens.ink, style = TeddType.title2)
        }
        Text(subtitle, modifier = Modifier.weight(1f), color = TeddTokens.inkMuted, style = TeddType.caption)
    }
}
