/*
 * Compose building blocks for a compact objectives screen: a header with a collapsible search
 * field, a progress band, a summary hero card, scrolling category and year filter rows, an
 * expandable row per objective, an empty-state card and a round add button. None of these
 * composables holds screen state. Search text, the open flags, the selected category and year, and
 * each row's expanded flag all come in as parameters, and changes go back out only through
 * callbacks, so the caller must store the new value and recompose. Category colours are stored as
 * hex strings and go through parseHexPh inside runCatching wherever they are drawn. The category
 * filter marks its "everything" choice with the id "all", and the year filter marks it with null.
 */
package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Category
import com.valriza.db.Objective
import com.valriza.db.Skill
import com.valriza.db.Task
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.ChipSize
import org.dortador.project.ui.ChipTone
import org.dortador.project.ui.TeddChip
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddFilterChip
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddLogo
import org.dortador.project.ui.TeddRing
import org.dortador.project.ui.TeddTokenProgress
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Compact objectives header: title, search toggle and the optional search field.
@Composable
fun ObjectivesCompactHeader(
    searchOpen: Boolean,
    search: String,
    onSearchToggle: () -> Unit,
    onSearchChange: (String) -> Unit,
) {
    // The background comes before statusBarsPadding, so the fill reaches under the status bar
    // while the logo, title and button start below the inset.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(TeddTokens.bg)
                .statusBarsPadding()
                .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TeddLogo(size = 32.dp)
            Spacer(Modifier.width(10.dp))
            // The weight(1f) takes all leftover width, which pins the search button to the
            // trailing edge whatever the title length.
            Text(
                text = "Objectifs",
                style =
                    TextStyle(
                        color = TeddTokens.ink,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = (-0.4).sp,
                    ),
                modifier = Modifier.weight(1f),
            )
            // The button only reports the tap; the caller must flip searchOpen for the field below
            // to appear or disappear.
            TeddIconButton(
                onClick = onSearchToggle,
                size = 38.dp,
            ) {
                TeddIcon(
                    name = "search",
                    size = 14.dp,
                    tint = TeddTokens.inkMuted,
                )
            }
        }

        // The field is composed only while searchOpen is true. The search string lives in the
        // caller, so closing the field hides the text but does not clear it.
        if (searchOpen) {
            Spacer(Modifier.height(10.dp))
            // The same rounded shape is used for clip, background and border, so the field outline
            // and fill line up.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .clip(RoundedCornerShape(TeddTokens.RSm))
                        .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.RSm))
                        .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.RSm))
                        .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TeddIcon(
                    name = "search",
                    size = 14.dp,
                    tint = TeddTokens.inkMuted,
                )
                // The field is fully controlled. It shows whatever search holds, and every edit
                // goes only to onSearchChange, so typing has no effect unless the caller writes
                // the new string back.
                BasicTextField(
                    value = search,
                    onValueChange = onSearchChange,
                    singleLine = true,
                    cursorBrush = SolidColor(TeddTokens.limeStrong),
                    textStyle =
                        TextStyle(
                            color = TeddTokens.ink,
                            fontSize = 14.sp,
                        ),
                    modifier = Modifier.weight(1f),
                    decorationBox = { inner ->
                        if (search.isEmpty()) {
                            // The placeholder is drawn before inner(), so the cursor and text
                            // layer sit over it. It is dropped as soon as search holds one
                            // character.
                            Text(
                                text = "Rechercher un objectif…",
                                style =
                                    TextStyle(
                                        color = TeddTokens.inkSubtle,
                                        fontSize = 14.sp,
                                    ),
                            )
                        }
                        inner()
                    },
                )
            }
        }
    }
}

/**
 * The bar fill comes from progressPercent alone, while current and target only feed the caption
 * text, so the caller must compute both; nothing here checks that they agree.
 */
@Composable
internal fun ObjectivesCompactBand(
    progressPercent: Int,
    current: Int,
    target: Int,
    status: Color,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Text(
            text = "Avancement total des objectifs",
            style = TeddType.overline,
            modifier = Modifier.padding(bottom = 10.dp),
        )
        // The status colour passed in tints the progress bar.
        TeddTokenProgress(progressPercent, accent = status)
        Spacer(Modifier.height(8.dp))
        Text(
            text = "$current / $target compétences validées",
            style =
                TextStyle(
                    color = TeddTokens.inkMuted,
                    fontSize = 12.sp,
                ),
        )
    }
}

// Summary hero card of the objectives screen:
// a progress ring beside the active and done counts.
@Composable
fun ObjectivesCompactHero(avgProgress: Int, totalCount: Int, activeCount: Int, doneCount: Int) {
    // The card clips, fills and outlines with one large rounded shape, then pads 20dp inside so
    // the ring and text clear the border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(TeddTokens.RLg))
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.RLg))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.RLg))
            .padding(20.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
            // The ring receives avgProgress unchanged; any clamping to a percent range is left to
            // TeddRing.
            TeddRing(avgProgress, size = 84.dp, strokeWidth = 7.dp)
            // The weight(1f) gives the text column the width that remains after the fixed 84dp
            // ring and the 20dp gap.
            Column(modifier = Modifier.weight(1f)) {
                Text("CAP GÉNÉRAL", color = TeddTokens.inkMuted, style = TeddType.overline)
                Spacer(Modifier.height(4.dp))
                Text("$activeCount en cours", color = TeddTokens.ink, style = TeddType.title2)
                Spacer(Modifier.height(2.dp))
                // The plural "s" is added only when doneCount > 1, so 0 and 1 stay singular. For
                // example, doneCount 2 with totalCount 5 renders "2 terminés · 5 au total".
                Text(
                    "$doneCount terminé${if (doneCount > 1) "s" else ""} · $totalCount au total",
                    color = TeddTokens.inkMuted,
                    style = TeddType.caption,
                )
            }
        }
    }
}

// Horizontally scrolling row of category filter chips, followed by the "manage" button.
@Composable
fun ObjectivesCategoryChips(
    categories: List<Category>,
    selectedCat: String,
    countAll: Int,
    onSelect: (String) -> Unit,
    onManage: () -> Unit,
) {
    // The remembered scroll state keeps the chip row's horizontal offset across recompositions, so
    // selecting a chip does not jump the row back to the start.
    val scroll = rememberScrollState()
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(scroll).padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The first chip carries the sentinel id "all" and is the only chip with a count badge. It
        // reads as selected exactly when selectedCat equals "all".
        ObjectivesCategoryChip("Tous", countAll, "target", TeddTokens.limeStrong, selectedCat == "all") { onSelect("all") }
        categories.forEach { c ->
            // Falls back to the accent colour when the category colour can't be parsed
            val color = runCatching { Color(parseHexPh(c.color)) }.getOrElse { TeddTokens.limeStrong }
            // Category chips pass a null count, so they show no badge. Selection compares
            // selectedCat with the category id, and tapping reports that id to onSelect.
            ObjectivesCategoryChip(c.name, null, c.icon, color, selectedCat == c.id) { onSelect(c.id) }
        }
        // "Gérer" management entry
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(TeddTokens.rFull))
                .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rFull))
                .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rFull))
                .clickable(remember { MutableInteractionSource() }, null, onClick = onManage)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                TeddIcon("settings", Modifier, 12.dp, TeddTokens.inkMuted)
                Text("Gérer", fontSize = 12.sp, color = TeddTokens.inkMuted, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * A selected chip ignores its own colour: background, border at 55% alpha, icon and label all
 * switch to the lime tokens. An unselected chip tints only its icon with color.
 */
@Composable
fun ObjectivesCategoryChip(
    label: String, count: Int?, iconName: String, color: Color, selected: Boolean, onClick: () -> Unit,
) {
    // The interaction source is remembered per chip, and the indication is null, so taps give no
    // ripple or press highlight.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(TeddTokens.rFull))
            .background(if (selected) TeddTokens.limeSoft else TeddTokens.surface, RoundedCornerShape(TeddTokens.rFull))
            .border(1.dp, if (selected) TeddTokens.limeStrong.copy(alpha = 0.55f) else TeddTokens.line, RoundedCornerShape(TeddTokens.rFull))
            .clickable(source, null) { onClick() }
            .padding(horizontal = 12.dp, vertical = 7.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            TeddIcon(iconName, Modifier, 12.dp, if (selected) TeddTokens.limeStrong else color)
            Text(label, fontSize = 12.sp, color = if (selected) TeddTokens.limeStrong else TeddTokens.ink, fontWeight = FontWeight.Medium)
            // The count pill is drawn only when count is non-null. Its fully rounded 99dp
            // background is tinted by the selection state.
            if (count != null) {
                Text(
                    "$count",
                    fontSize = 10.sp,
                    color = if (selected) TeddTokens.limeStrong else TeddTokens.inkFaint,
                    modifier = Modifier
                        .background(if (selected) TeddTokens.limeMuted else TeddTokens.surfaceSunken, RoundedCornerShape(99.dp))
                        .padding(horizontal = 7.dp, vertical = 0.dp),
                )
            }
        }
    }
}

/**
 * The checked state belongs to the caller, and onToggle only reports the tap. When checked, the
 * box fills with color and shows a check icon at 75% of size, tinted white unless tick is given;
 * for size 20dp the icon is 15dp. When unchecked, it is transparent with an inkFaint border.
 */
@Composable
internal fun ItemTeddCheckbox(checked: Boolean, tick: Color?, size: androidx.compose.ui.unit.Dp, onToggle: () -> Unit, color: Color = TeddTokens.limeStrong) {
    val source = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(TeddTokens.rXs)
    Box(
        modifier = Modifier
            .size(size)
            .clip(shape)
            .background(if (checked) color else Color.Transparent, shape)
            .border(1.5.dp, if (checked) color else TeddTokens.inkFaint, shape)
            .clickable(source, null) { onToggle() },
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        // Unchecked boxes compose no icon at all rather than a hidden one.
        if (checked) TeddIcon("check", Modifier, size * 0.75f, tick ?: Color.White)
    }
}

// Rangée défilante : une puce « Toutes » (aucune année) puis une puce par année.
@Composable
fun ObjectivesYearChips(
    years: List<Long>,
    selectedYear: Long?,
    onSelect: (Long?) -> Unit,
) {
    // Each call builds a fresh rememberScrollState inside the modifier chain; it is remembered at
    // this call site, so the scroll position persists while the row stays composed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keying remember on onSelect keeps the same lambda instance across recompositions, so the
        // chip can skip recomposing when its inputs are unchanged. A new onSelect yields a new
        // lambda.
        val onSelectAll = remember(onSelect) { { onSelect(null) } }
        ObjectivesYearChip(label = "Toutes", selected = selectedYear == null, onClick = onSelectAll)
        // The years are shown in list order. The same year listed twice gives two chips, and both
        // light up when that year is selected.
        years.forEach { y ->
            val onSelectYear = remember(onSelect, y) { { onSelect(y) } }
            // Long.toString gives plain digits with no grouping separators.
            ObjectivesYearChip(label = y.toString(), selected = selectedYear == y, onClick = onSelectYear)
        }
    }
}

// Chip de filtre — via le composant commun partagé (org.dortador.project.ui.TeddFilterChip).
@Composable
fun ObjectivesYearChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // All styling and selection visuals come from the shared filter chip; this wrapper only
    // forwards the three arguments.
    TeddFilterChip(label = label, selected = selected, onClick = onClick)
}

/**
 * Compact row for one objective: progress ring, category chip, title and deadline; when
 * expanded, the detail block and the edit and delete actions.
 */
@Composable
fun ObjectivesCompactRow(
    objective: Objective,
    category: Category?,
    expanded: Boolean,
    repos: TeddRepositories,
    onToggleExpand: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onToggleTask: (Task) -> Unit,
    onSendToPomodoro: (Task) -> Unit,
    skill: Skill? = null,
    onOpenSkill: ((skillSlug: String) -> Unit)? = null,
) {
    // The colour is null when there is no category or its hex string fails to parse. Unlike the
    // filter chips, no lime fallback is applied here; the ring gets a null accent and the chip dot
    // falls back to inkMuted.
    val categoryColor = category?.let { runCatching { Color(parseHexPh(it.color)) }.getOrNull() }

    // The clip keeps the sunken expanded body inside the card's rounded corners. In the header,
    // the ring value is clamped with toInt().coerceIn(0, 100); for example, progress 112.7 becomes
    // 112 and then 100, and -3 becomes 0.
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.rMd))
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rMd))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rMd)),
    ) {
        // ── Row header (always visible, clickable to toggle expand) ─────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onToggleExpand() }
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Mini progress ring.
            TeddRing(
                value = objective.progress.toInt().coerceIn(0, 100),
                size = 46.dp,
                strokeWidth = 4.dp,
                accent = categoryColor,
            )
            // Title + category chip + deadline.
            Column(modifier = Modifier.weight(1f)) {
                // The category chip and the 3dp gap below it are composed only when a category
                // exists, so rows without one start directly with the title.
                if (category != null) {
                    TeddChip(
                        text = category.name,
                        color = categoryColor,
                        tone = ChipTone.Soft,
                        size = ChipSize.Sm,
                        leadingIcon = {
                            Box(
                                Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(categoryColor ?: TeddTokens.inkMuted),
                            )
                        },
                    )
                    Spacer(Modifier.height(3.dp))
                }
                // The title is cut off after two lines using Text's default overflow, so the row
                // height stays bounded.
                Text(
                    text = objective.title,
                    color = TeddTokens.ink,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                )
                // The date line appears only for non-null, non-blank deadlines. If formatShort
                // returns null, the Elvis operator renders an empty string, while the 2dp spacer
                // is still added.
                if (!objective.deadline.isNullOrBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = TeddDates.formatShort(objective.deadline, true) ?: "",
                        color = TeddTokens.inkMuted,
                        fontSize = 11.sp,
                    )
                }
            }
            // Chevron rotating with expand state.
            Box(
                modifier = Modifier.size(24.dp).rotate(if (expanded) 90f else 0f),
                contentAlignment = Alignment.Center,
            ) {
                // The enclosing Box rotates by 90° when expanded, which turns this chevron
                // together with the expand state.
                TeddIcon("chevron", size = 14.dp, color = TeddTokens.inkMuted)
            }
        }

        // ── Expandable body ─────────────────────────────────────────────────
        if (expanded) {
            // The body is composed only while expanded, so collapsing a row removes
            // ObjectiveExpandedBlock and whatever it reads from repos from composition.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(TeddTokens.surfaceSunken)
                    .border(1.dp, TeddTokens.line, RoundedCornerShape(0.dp))
                    .padding(12.dp),
            ) {
                // The task and pomodoro callbacks, skill and onOpenSkill pass straight through.
                // This row does not use them itself.
                ObjectiveExpandedBlock(
                    objective = objective,
                    repos = repos,
                    onToggleTask = onToggleTask,
                    onSendToPomodoro = onSendToPomodoro,
                    skill = skill,
                    onOpenSkill = onOpenSkill,
                )
            }
            // Edit and delete actions.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The weighted spacer pushes both actions to the trailing edge.
                Spacer(Modifier.weight(1f))
                // Tapping calls onEdit directly; the row itself does not collapse.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(TeddTokens.rSm))
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onEdit() }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TeddIcon(name = "edit", size = 13.dp, color = TeddTokens.limeStrong)
                        Text("Modifier", color = TeddTokens.limeStrong, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // onDelete runs immediately on tap; this composable shows no confirmation step.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(TeddTokens.rSm))
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onDelete() }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TeddIcon(name = "trash", size = 13.dp, color = TeddTokens.danger)
                        Text("Supprimer", color = TeddTokens.danger, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

// Empty-state card for the objectives list.
@Composable
fun ObjectivesCompactEmpty(hasSearch: Boolean, onNew: () -> Unit) {
    // hasSearch decides the heading and hint text. It also decides whether the create button
    // appears, so a search that matches nothing never offers to create an objective.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 40.dp)
            .clip(RoundedCornerShape(TeddTokens.RMd)).background(TeddTokens.SurfaceSunken, RoundedCornerShape(TeddTokens.RMd))
            .border(1.dp, TeddTokens.Line, RoundedCornerShape(TeddTokens.RMd)).padding(28.dp)
    ) {
        // The 48dp tile uses the soft gradient behind a 24dp target icon, centred.
        Box(modifier = Modifier.size(48.dp).clip(RoundedCornerShape(TeddTokens.RMd)).background(TeddTokens.SignatureGradientSoft, RoundedCornerShape(TeddTokens.RMd)),
            contentAlignment = Alignment.Center) { TeddIcon("target", size = 24.dp, tint = TeddTokens.LimeStrong) }
        Spacer(Modifier.height(12.dp))
        Text(if (hasSearch) "Rien ne correspond." else "Aucun objectif", fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold, color = TeddTokens.Ink)
        Spacer(Modifier.height(4.dp))
        Text(if (hasSearch) "Essaie un autre mot-clé." else "Pose ton premier objectif.", fontSize = 12.sp,
            color = TeddTokens.InkMuted)
        // The button and its 16dp gap are added only for a truly empty list, not for a search with
        // no results.
        if (!hasSearch) {
            Spacer(Modifier.height(16.dp))
            // The interaction source is remembered inside the branch, so it is created again each
            // time the button re-enters composition.
            val src = remember { MutableInteractionSource() }
            Row(Modifier.clip(RoundedCornerShape(TeddTokens.RSm)).background(TeddTokens.SignatureGradient, RoundedCornerShape(TeddTokens.RSm))
                .clickable(interactionSource = src, indication = null, onClick = onNew)
                .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TeddIcon("plus", size = 14.dp, tint = TeddTokens.OnAction, stroke = 2.2.dp)
                Text("Nouvel objectif", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = TeddTokens.OnAction) }
        }
    }
}

// ———— FAB (60dp, gradient, plus) ————
@Composable
fun FabAdd(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Caller modifiers come first in the chain, so placement such as alignment or offset applies
    // outside the fixed 60dp clipped circle.
    val src = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .size(60.dp)
            .clip(CircleShape)
            .background(TeddTokens.signatureGradient, CircleShape)
            .clickable(interactionSource = src, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { TeddIcon("plus", size = 22.dp, tint = TeddTokens.onAction, strokeWidth = 2.4.dp) }
}

/** Parse "#RRGGBB" → ARGB Long pour Color(Long). */
fun parseHexPh(hex: String): Long {
    // trimStart removes every leading '#', so "#" and "##" prefixes are both accepted.
    val h = hex.trimStart('#')
    // toLong(16) throws NumberFormatException on any non-hex character, which is why callers wrap
    // this in runCatching.
    val rgb = h.toLong(16)
    // The OR forces the alpha byte to FF, so the result is always opaque. For example, "#1A2B3C"
    // gives 0x1A2B3C and then 0xFF1A2B3C, and an eight-digit "#80FFFFFF" also comes out as
    // 0xFFFFFFFF.
    return 0xFF000000L or rgb
}

/**
 * This helper draws a "Filtrer…" placeholder while search is empty, then the field content,
 * following the same layering as the header's decorationBox.
 */
@Composable
private fun ObjectivesCompactHeaderContent(
    search: String,
    inner: @Composable () -> Unit,
) {
    // Placeholder affiché tant que la recherche est vide.
    if (search.isEmpty()) {
        Text("Filtrer…", color = TeddTokens.inkMuted, fontSize = 14.sp)
    }
    // inner() comes last, so the text and cursor draw over the placeholder.
    inner()
}

@Composable
private fun ObjectivesCompactRowIcon(category: Category, color: Color?) {
    // The icon tint falls back to limeStrong when color is null, and the icon is drawn small at
    // 10dp with a 2dp stroke.
    TeddIcon(category.icon, size = 10.dp, tint = color ?: TeddTokens.limeStrong, strokeWidth = 2.dp)
}
