/*
 * Draws a summary of the visible skills: header figures, then one bar per skill that already has
 * time, then a plain list of skills that have none. SkillsOverview sorts the skills once and
 * splits them by minutes. It passes the counts to OverviewSummary, the largest duration as a
 * shared ceiling to each OverviewBar, and the remaining skills to OverviewEmptyRow. Every row is
 * clickable and reports the skill id through the same onSelect callback.
 */
package org.dortador.project.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.tierColor
import java.util.Locale

/**
 * Colonne du nom d'une ligne de la vue d'ensemble, en [weight] : la barre
 * prend le reste, de sorte que toutes les barres partent au même x.
 */
private const val NAME_WEIGHT = 0.42f

/**
 * Vue collective des compétences visibles (`model.visible`).
 *
 * Deux strates : les compétences commencées se rangent par temps
 * décroissant puis par nom, sur un axe commun (la barre la plus longue
 * mène) ; celles qui n'ont encore aucun temps sont listées à part, sans
 * barres vides. Rien n'est affiché quand aucune compétence n'est visible.
 */
@Composable
fun SkillsOverview(
    model: SkillsModel,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The skills are sorted once, before splitting, so both filtered lists keep this order.
    // Started skills run from most time to least, with ties broken by name. Declared skills all
    // have zero minutes, so they end up in name order.
    val visible = model.visible.sortedWith(compareByDescending<SkillStats> { it.minutes }
        .thenBy { it.skill.name })
    // With no visible skill, nothing at all is emitted, not even the header figures.
    if (visible.isEmpty()) return

    val commencees = visible.filter { it.minutes > 0 }
    val declarees = visible.filter { it.minutes == 0 }
    // The total is taken over every visible skill, and zero-minute skills add nothing. For
    // example, 90 and 45 minutes give 135 / 60.0 = 2.25 hours.
    val totalHeures = visible.sumOf { it.minutes } / 60.0

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        OverviewSummary(
            total = totalHeures,
            commencees = commencees.size,
            declarees = declarees.size,
            archivees = model.archivedCount,
        )
        if (commencees.isNotEmpty()) {
            // The longest started duration becomes the common scale, so that skill's bar fills its
            // whole track. coerceAtLeast(1) keeps the divisor used in OverviewBar at one or more.
            val plafond = commencees.maxOf { it.minutes }.coerceAtLeast(1)
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = "TEMPS INVESTI",
                    color = TeddTokens.inkMuted,
                    style = TeddType.overline,
                )
                // Each bar is measured against the same plafond, so bar lengths can be compared
                // across rows.
                commencees.forEach { st -> OverviewBar(st, plafond, model, onSelect) }
            }
        }
        if (declarees.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "DÉCLARÉES, PAS ENCORE COMMENCÉES · ${declarees.size}",
                    color = TeddTokens.inkMuted,
                    style = TeddType.overline,
                )
                Text(
                    text = "Aucune heure n'y est rattachée. Une course de focus compte " +
                        "pour une compétence quand la tâche, l'objectif ou le projet lui est rattaché.",
                    color = TeddTokens.inkMuted,
                    fontSize = 13.sp,
                    style = TeddType.bodyLg,
                )
                // These rows follow the name order inherited from the sort above.
                declarees.forEach { st -> OverviewEmptyRow(st, model, onSelect) }
            }
        }
    }
}

/** Chiffres d'en-tête : heures, compétences commencées, déclarées et, s'il y en a, archivées. */
@Composable
private fun OverviewSummary(total: Double, commencees: Int, declarees: Int, archivees: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(40.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The hours are turned back into minutes for formatHours, and toInt drops any fraction.
        // For example, 2.25 hours become 135 minutes.
        SummaryNumber("heures investies", formatHours((total * 60).toInt()))
        SummaryNumber("commencées", "$commencees")
        SummaryNumber("déclarées", "$declarees")
        // The archived column appears only when at least one skill is archived, so a zero count
        // takes no space.
        if (archivees > 0) SummaryNumber("archivées", "$archivees")
    }
}

/**
 * Shows a large figure above its label. Locale.ROOT makes the uppercasing independent of the
 * device locale.
 */
@Composable
private fun SummaryNumber(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = value,
            color = TeddTokens.ink,
            style = TeddType.numeral.copy(fontSize = 26.sp, lineHeight = 30.sp),
        )
        Text(text = label.uppercase(Locale.ROOT), color = TeddTokens.inkMuted, style = TeddType.overline)
    }
}

/**
 * Lays out one started skill on a row: the name in the NAME_WEIGHT share, the track in the rest,
 * and a fixed 72 dp hours column. Because the columns line up, every bar starts and ends at the
 * same x.
 */
@Composable
private fun OverviewBar(st: SkillStats, plafond: Int, model: SkillsModel, onSelect: (String) -> Unit) {
    // The fill takes the tier's colour when the skill has a tier, and limeStrong when the tier is
    // null.
    val accent = st.tier?.let { tierColor(it) } ?: TeddTokens.limeStrong
    // The fill ratio is the skill's minutes over the ceiling. For example, 45 of 90 minutes gives
    // 0.5, and coerceIn keeps the value between 0 and 1.
    val fraction = (st.minutes / plafond.toFloat()).coerceIn(0f, 1f)
    // The interaction source is remembered across recompositions, and indication = null draws no
    // press feedback. The click lambda is rebuilt only when st or onSelect changes.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.rSm))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = remember(st, onSelect) { { onSelect(st.skill.id) } },
            )
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = st.skill.name,
            modifier = Modifier.weight(NAME_WEIGHT).padding(end = 14.dp),
            color = TeddTokens.ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        // Piste de fond, remplie selon la part du plafond ; la couleur suit le palier.
        Box(
            modifier = Modifier
                .weight(1f - NAME_WEIGHT)
                .height(14.dp)
                .clip(RoundedCornerShape(TeddTokens.rXs))
                .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rXs)),
        ) {
            // The inner box takes the fraction of the track's width and paints it in the accent
            // colour over the sunken background.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction)
                    .height(14.dp)
                    .clip(RoundedCornerShape(TeddTokens.rXs))
                    .background(accent, RoundedCornerShape(TeddTokens.rXs)),
            )
        }
        // The fixed width keeps the right edge of every track aligned, whatever the length of the
        // hours text.
        Text(
            text = formatHours(st.minutes),
            modifier = Modifier.width(72.dp).padding(start = 12.dp),
            color = TeddTokens.inkMuted,
            fontSize = 11.5.sp,
            style = TeddType.mono,
        )
    }
}

/** Ligne d'une compétence déclarée, sans temps enregistré. */
@Composable
private fun OverviewEmptyRow(st: SkillStats, model: SkillsModel, onSelect: (String) -> Unit) {
    // Lays out one skill that has no time yet: the name takes all remaining width, followed by
    // optional tags, the target hours and an optional deadline. The click handling is the same as
    // in OverviewBar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.rSm))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = remember(st, onSelect) { { onSelect(st.skill.id) } },
            )
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = st.skill.name,
            modifier = Modifier.weight(1f).padding(end = 12.dp),
            color = TeddTokens.inkMuted,
            fontSize = 12.5.sp,
            maxLines = 1,
        )
        // The tags are joined with " · ", and no text is emitted when the skill has none.
        val tags = model.tagsOf(st.skill)
        if (tags.isNotEmpty()) {
            Text(
                text = tags.joinToString(" · "),
                modifier = Modifier.padding(end = 12.dp),
                color = TeddTokens.inkSubtle,
                fontSize = 11.sp,
            )
        }
        // target_hours is printed as stored, with no formatting.
        Text(
            text = "cible ${st.skill.target_hours} h",
            color = TeddTokens.inkSubtle,
            fontSize = 11.sp,
            style = TeddType.mono,
        )
        // Échéance, seulement si la compétence en a une.
        SkillDeadline.label(st.skill.deadline)?.let { libelle ->
            Text(
                text = " · ",
                color = TeddTokens.inkSubtle,
                fontSize = 11.sp,
                style = TeddType.mono,
            )
            // The separator and DeadlineText appear only when SkillDeadline.label returns a
            // non-null label.
            DeadlineText(libelle)
        }
    }
}
