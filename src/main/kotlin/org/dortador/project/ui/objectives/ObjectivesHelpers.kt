/*
 * Formats objective dates in French, builds the list of years to filter by, and draws the
 * objectives header controls: status tabs with counts, year chips and a skill filter dropdown.
 * Dates are ISO "yyyy-MM-dd" strings compared against today's ISO date, so no date objects are
 * parsed. The composables keep no selection of their own. The caller passes the current year, tab
 * and skill plus counts, and receives each choice through a callback. It then feeds the new value
 * back in on the next recomposition. Only the dropdown's open flag is remembered locally.
 */
package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Skill
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddMenu
import org.dortador.project.ui.TeddMenuEntry
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTab
import org.dortador.project.ui.TeddTabs
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddClickable

/** Jour courant au format ISO. */
public val OBJ_TODAY_ISO: String
    get() = TODAY_ISO

/** Annee courante (2026 si la date du jour est illisible). */
public val OBJ_CURRENT_YEAR: Long
    get() = OBJ_TODAY_ISO.substring(0, 4).toLongOrNull() ?: 2026L

/** "2026-05-21" -> "21 mai" (ou "21 mai 2026" si withYear). */
public fun formatDateFr(iso: String?, withYear: Boolean = false): String? {
    // Null or blank input gives null, so callers can skip the label entirely; any other input that
    // cannot be parsed is returned unchanged rather than dropped.
    if (iso.isNullOrBlank()) return null
    // Exactly three dash-separated parts are required, so a partial date like "2026-05" has size 2
    // and comes back as typed.
    val p = iso.split("-")
    if (p.size != 3) return iso
    val y = p[0].toIntOrNull() ?: return iso
    val m = p[1].toIntOrNull() ?: return iso
    // Parsing the day to Int drops a leading zero: "2026-03-05" gives "5 mars".
    val d = p[2].toIntOrNull() ?: return iso
    // Guards the MOIS_FR lookup below, whose valid indexes are 0..11; month 13 would otherwise
    // throw.
    if (m !in 1..12) return iso
    // Trace for "2026-05-21": m = 5, so index 4 gives "mai", and the result is "21 mai", or "21
    // mai 2026" with withYear.
    val mois = MOIS_FR[m - 1]
    return if (withYear) "$d $mois $y" else "$d $mois"
}

/** Echeance depassee (ISO = ordre lexicographique = chronologique). */
public fun isOverdue(iso: String?): Boolean =
    !iso.isNullOrBlank() && iso < OBJ_TODAY_ISO

/** Annees proposees : celles des objectifs + l'annee courante, decroissantes. */
public fun availableYears(objectiveYears: Collection<Long?>): List<Long> =
    (objectiveYears.filterNotNull().toMutableSet() + OBJ_CURRENT_YEAR)
        .sortedDescending()

// ── Ligne pills annees + onglets Active/Done/All ──────────

@Composable
public fun YearAndTabsRow(
    years: List<Long>,
    selectedYear: Long?,
    onSelectYear: (Long?) -> Unit,
    selectedTab: ObjectiveTab,
    onSelectTab: (ObjectiveTab) -> Unit,
    activeCount: Int,
    doneCount: Int,
    allCount: Int,
) {
    // Tabs sit on the left, and the year chips take all remaining width through weight(1f).
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = TeddSpace.S8)
            .padding(bottom = TeddSpace.S2),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tab ids are the enum constant names, so onSelect maps an id back by name; an id matching
        // no constant is ignored and no callback fires.
        TeddTabs(
            tabs = listOf(
                TeddTab("Active", ObjectiveTab.Active.label, count = activeCount),
                TeddTab("Done", ObjectiveTab.Done.label, count = doneCount),
                TeddTab("All", ObjectiveTab.All.label, count = allCount),
            ),
            selected = selectedTab.name,
            onSelect = { id ->
                ObjectiveTab.entries.firstOrNull { it.name == id }?.let(onSelectTab)
            },
        )
        // The scroll keeps a long list of years from overflowing the row. Alignment.End pushes the
        // chips to the right edge when they fit.
        Row(
            Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(
                TeddSpace.S2, Alignment.End,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null year means no year filter, so this chip is highlighted exactly when
            // selectedYear is null.
            YearChip("Toutes les années", selectedYear == null) { onSelectYear(null) }
            // Chips follow the order of the list passed in; availableYears supplies it newest
            // first and always includes the current year.
            for (y in years) {
                YearChip(
                    label = y.toString(),
                    selected = selectedYear == y,
                    onClick = { onSelectYear(y) },
                )
            }
        }
    }
}

/**
 * Pill chip for one year. A selected chip keeps the same limeSoft colour on hover, so hovering
 * does not change its look; an unselected chip is transparent with an outline.
 */
@Composable
private fun YearChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // One shape is shared by the click fill and the border, so the outline follows the same
    // rounded edge as the hover fill.
    val shape = RoundedCornerShape(TeddTokens.rFull)
    val bg = if (selected) TeddTokens.limeSoft else Color.Transparent
    // A selected chip gets no border. The bare Modifier adds nothing to the chain, leaving only
    // the tinted fill.
    Box(
        Modifier.teddClickable(
            onClick = onClick,
            shape = shape,
            fill = bg,
            hover = if (selected) TeddTokens.limeSoft else TeddTokens.surfaceSunken,
        )
            .then(
                if (selected) Modifier
                else Modifier.border(1.dp, TeddTokens.line, shape)
            )
            .height(28.dp)
            .padding(horizontal = TeddSpace.S3),
        contentAlignment = Alignment.Center,
    ) {
        // FontWeight(520) sits between Medium (500) and SemiBold (600). maxLines = 1 keeps the
        // 28dp-high chip from wrapping.
        Text(
            label,
            style = TeddType.caption.copy(fontWeight = FontWeight(520)),
            color = if (selected) TeddTokens.ink else TeddTokens.inkMuted,
            maxLines = 1,
        )
    }
}

/**
 * Compact pill showing a label followed by its count. It has no ripple because indication is null,
 * and only the selected state gets a surface background.
 */
@Composable
private fun TabPill(
    label: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The remembered MutableInteractionSource survives recomposition, so press state is not
    // recreated on every frame.
    Row(
        Modifier.height(24.dp).clip(RoundedCornerShape(TeddTokens.rXs))
            .background(
                if (selected) TeddTokens.surface else Color.Transparent,
                RoundedCornerShape(TeddTokens.rXs),
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null, onClick = onClick,
            )
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            color = if (selected) TeddTokens.ink else TeddTokens.inkMuted,
            fontSize = 11.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
        // The count stays one step lighter than the label in both states: inkMuted when selected,
        // inkSubtle otherwise.
        Text(
            "$count",
            color = if (selected) TeddTokens.inkMuted else TeddTokens.inkSubtle,
            fontSize = 11.sp,
        )
    }
}

// ── Chips competences selection (uniquement les utiles) ──────────────

/**
 * Chips competences pour FILTRER les objectifs. Seules les competences non
 * archivees liees a >= 1 objectif, ou actuellement selectionnees, sont
 * proposees ; rien n'est affiche s'il n'y en a aucune.
 */
@Composable
public fun ObjectivesSkillChips(
    skills: List<Skill>,
    selectedSkill: String?,
    countFor: (skillId: String) -> Int,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
    /** "ouvrir la competence ->" (null = pas de raccourci). */
    onOpenSkill: ((String) -> Unit)? = null,
) {
    // Une ligne : menu deroulant des competences + lien "ouvrir la competence".
    val utiles = skills.filter { s ->
        s.archived == 0L && (countFor(s.id) > 0 || s.id == selectedSkill)
    }
    // Renders nothing when no skill qualifies, meaning no active skill has objectives and none is
    // selected.
    if (utiles.isEmpty()) return
    // Null both when no skill is selected and when the selected id belongs to an archived skill.
    // In that second case the button reads as "toutes" even though selectedSkill is still set.
    val selected = utiles.firstOrNull { it.id == selectedSkill }
    // The only state held here is whether the menu is shown: the button sets it true and the
    // menu's onDismiss sets it false.
    var open by remember { mutableStateOf(false) }
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            // The outline takes the selected skill's colour, and falls back to the neutral line
            // colour when nothing is selected.
            Row(
                Modifier.height(32.dp).clip(RoundedCornerShape(TeddTokens.rSm))
                    .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
                    .border(
                        1.dp,
                        selected?.let { skillColor(it) } ?: TeddTokens.line,
                        RoundedCornerShape(TeddTokens.rSm),
                    )
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { open = true },
                    )
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                selected?.let { SkillDot(skillColor(it)) }
                // Shows the name with its objective count, for example "Kotlin · 3".
                Text(
                    if (selected == null)
                        "Compétence : toutes"
                    else
                        "${selected.name} · ${countFor(selected.id)}",
                    color = if (selected == null) TeddTokens.inkMuted else TeddTokens.ink,
                    fontSize = 12.sp,
                    fontWeight = if (selected == null) FontWeight.Medium else FontWeight.SemiBold,
                    maxLines = 1,
                )
                // The chevron icon is turned a quarter turn inside a fixed 10dp box, so the
                // rotation does not change the button's layout.
                Box(Modifier.size(10.dp).rotate(90f)) {
                    TeddIcon("chevron", size = 10.dp, tint = TeddTokens.inkMuted)
                }
            }
            // The entries are rebuilt on each recomposition from utiles, so checks and counts
            // follow the current selection.
            TeddMenu(
                open = open,
                onDismiss = { open = false },
                entries = buildList {
                    // The first entry clears the filter by passing null.
                    add(
                        TeddMenuEntry(
                            "Toutes",
                            onClick = { onSelect(null) },
                            checked = selectedSkill == null,
                        )
                    )
                    // Choosing the skill that is already selected passes null, so the entry works
                    // as a toggle.
                    for (sk in utiles) {
                        // The colour is resolved once per skill and captured by the leading slot.
                        val color = skillColor(sk)
                        add(
                            TeddMenuEntry(
                                sk.name,
                                onClick = {
                                    onSelect(
                                        if (selectedSkill == sk.id) null
                                        else sk.id
                                    )
                                },
                                checked = selectedSkill == sk.id,
                                leading = { SkillDot(color) },
                                hint = "${countFor(sk.id)}",
                            )
                        )
                    }
                },
                width = 420.dp,
                placeholder = "Chercher une compétence…",
            )
        }
        // The shortcut needs both a selected skill and a handler. It can appear even when that
        // skill was filtered out as archived, as long as another skill keeps the row visible.
        if (selectedSkill != null && onOpenSkill != null) {
            SkillChip(
                "ouvrir la compétence →",
                selected = false,
                color = TeddTokens.limeStrong,
                onClick = { onOpenSkill(selectedSkill) },
            )
        }
    }
}

/**
 * Example: "#4CAF50" becomes "FF4CAF50", which parses as 0xFF4CAF50, a fully opaque colour. A
 * value that is not hex makes toLong throw, and runCatching turns that into limeStrong.
 */
@Composable
private fun skillColor(sk: Skill): Color =
    runCatching { Color(("FF" + sk.color.trimStart('#')).toLong(16)) }
        .getOrDefault(TeddTokens.limeStrong)

/**
 * An 8dp dot clipped to a full radius, so it is drawn as a circle.
 */
@Composable
private fun SkillDot(color: Color) {
    Box(
        Modifier.size(8.dp).clip(RoundedCornerShape(TeddTokens.rFull))
            .background(color)
    )
}

@Composable
private fun SkillChip(
    label: String, selected: Boolean, color: Color, onClick: () -> Unit,
) {
    // A selected chip gets a 14% alpha tint of its colour with coloured text. Unselected, it uses
    // the sunken surface with muted text, which is how the "ouvrir la compétence" link is drawn.
    Box(
        Modifier.clip(RoundedCornerShape(TeddTokens.rFull))
            .background(
                if (selected) color.copy(alpha = 0.14f) else TeddTokens.surfaceSunken,
                RoundedCornerShape(TeddTokens.rFull),
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null, onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(
            label,
            color = if (selected) color else TeddTokens.inkMuted,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

/**
 * Abbreviated French month names indexed by month minus one; the list must keep exactly 12 entries
 * to match the 1..12 check in formatDateFr.
 */
private val MOIS_FR = listOf(
    "janv.", "févr.", "mars", "avr.", "mai", "juin",
    "juil.", "août", "sept.", "oct.", "nov.", "déc.",
)
