/*
 * Renders the detail screen for one competence as a single Compose column. It reads what it shows
 * from PortfolioModel during composition: family, criteria, level, skill link and demonstrating
 * pieces. User actions go back through model calls such as setEditor, setConfirmDelete,
 * setEvalCriterion, moveCriterion and openPiece, and the only exception is the optional onBack
 * callback. The sections appear in a fixed order: back button, header, level card, skill-link
 * card, criteria list, then pieces. Criterion controls depend on model.canEdit, while labels,
 * colours and notes switch on model.mode.
 */
package org.dortador.project.ui.portfolio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.ReorderableColumn
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddFitText
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.rememberReorderableState
import org.dortador.project.ui.teddClickable
import com.valriza.db.Competence

/**
 * The evaluation state of one criterion, as returned by model.criterionStatus. Empty is the case
 * that gets the labelled "Évaluer" button and suppresses the connected-mode note. The other three
 * get an icon-only edit button.
 */
private enum class CriterionStatus { Empty, Below, Met, Strong }

// Detail view of a competence: its header, current level, linked skill,
// criteria and the pieces that demonstrate it.
@Composable
fun CompetenceDetail(
    c: Competence,
    model: PortfolioModel,
    compact: Boolean,
    onBack: (() -> Unit)? = null,
) {
    // family is null when family_id has no entry in familiesById. The header row then drops the
    // dot and family name but still shows the edit and delete buttons.
    val family = model.familiesById[c.family_id]
    // crits feeds the hero text "Évalué sur N critères", the "Critères · N" eyebrow and the
    // reorderable list. Because all three read the same list, the two counts always match what is
    // drawn.
    val crits = model.criteriaOf(c.id)
    val level = model.levelOf(c.id)
    val skill = model.skillLinkOf(c)
    val pieces = model.piecesDemonstrating(c.id)

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S6),
    ) {
        // When onBack is null, no navigation control is drawn and the header is the first child of
        // the column.
        if (onBack != null) {
            TeddButton("Compétences", onBack, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "chevron-left")
        }

        // Head
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
                if (family != null) {
                    FamilyDot(family.color, family.icon, 20.dp)
                    Text(family.name, color = TeddTokens.inkMuted, style = TeddType.caption)
                }
                // The weighted Spacer pushes "Modifier" and the trash button to the right edge,
                // whether or not the family dot and name are present.
                Spacer(Modifier.weight(1f))
                // The editor receives both the competence and its family_id, and the delete
                // request wraps the whole competence. Neither call is made here directly; the
                // model is told which editor or confirmation to show.
                TeddButton("Modifier", { model.setEditor(PortfolioEditor.Competence(c, c.family_id)) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "edit")
                TeddIconButton({ model.setConfirmDelete(DeleteTarget.Competence(c)) }) {
                    TeddIcon("trash", size = 16.dp, tint = TeddTokens.inkMuted)
                }
            }
            // compact only changes the starting style from title1 to title2. The 16 sp minimum and
            // the three-line limit apply in both layouts.
            TeddFitText(c.name, if (compact) TeddType.title2 else TeddType.title1, minFontSize = 16.sp, maxLines = 3)
            // takeIf turns an empty or whitespace-only description into null. For example, "   "
            // yields no paragraph at all rather than a blank text line.
            val desc = c.description?.takeIf { it.isNotBlank() }
            if (desc != null) {
                Text(desc, color = TeddTokens.inkMuted, style = TeddType.bodyLg)
            }
        }

        // Current-level hero
        TeddCard(padding = PaddingValues(TeddSpace.S5)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S5)) {
                // The same level value drives both the gauge and the label from
                // competenceLevelLabel, so the two cannot disagree.
                HeroGauge(level, RUBRIC_INK_MUTED)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    PfEyebrow("Niveau actuel", color = RUBRIC_INK_MUTED)
                    Text(
                        competenceLevelLabel(level),
                        color = RUBRIC_INK,
                        style = TeddType.title1,
                    )
                    Text(
                        "Évalué sur ${crits.size} critères",
                        color = RUBRIC_INK_MUTED,
                        style = TeddType.bodySm,
                    )
                }
            }
        }

        // The card is gated on c.skill_id, not on whether skillLinkOf resolved a skill. A
        // competence with a skill_id but a null skill still gets the card and falls back to the
        // broken-link or stored-name text.
        if (c.skill_id != null) {
            TeddCard(padding = PaddingValues(TeddSpace.S4), subtle = true) {
                Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.clip(CircleShape).background(TeddTokens.bgRuled).padding(TeddSpace.S2)) {
                        // With skill null, the icon falls back to "briefcase". The tint is danger
                        // only outside Connected mode and only when link_broken is set; in
                        // Connected mode it stays muted even for a broken link.
                        TeddIcon(
                            skill?.icon ?: "briefcase", null, size = 16.dp,
                            tint = when {
                                model.mode == PortfolioMode.Connected -> TeddTokens.inkMuted
                                c.link_broken -> TeddTokens.danger
                                else -> TeddTokens.inkMuted
                            },
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Both the eyebrow wording and its colour switch on mode: muted "Lié à une
                        // compétence TeDD" when connected, otherwise an info-coloured line naming
                        // model.schoolName.
                        PfEyebrow(
                            if (model.mode == PortfolioMode.Connected) "Lié à une compétence TeDD" else "Liée à ${model.schoolName}",
                            color = if (model.mode == PortfolioMode.Connected) TeddTokens.inkMuted else TeddTokens.info,
                        )
                        // The name is chosen in priority order: resolved skill name, then the
                        // broken-link message, then linked_skill_name, then a generic label. For
                        // example, with skill null, link_broken false and linked_skill_name null,
                        // it shows "Compétence liée".
                        Text(
                            when {
                                skill != null -> skill.name
                                c.link_broken -> "Lien cassé — compétence supprimée"
                                else -> c.linked_skill_name ?: "Compétence liée"
                            },
                            style = TeddType.headline,
                            color = TeddTokens.ink,
                        )
                    }
                }
            }
        }

        // Criteria rubric
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PfEyebrow("Critères · ${crits.size}", Modifier.weight(1f))
                // The criterion editor is opened with null in place of an existing criterion, plus
                // the owning competence id.
                TeddButton("Critère", { model.setEditor(PortfolioEditor.Criterion(null, c.id)) }, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm, icon = "plus")
            }
            // With no criteria, a hint replaces the list. rememberReorderableState is then never
            // called, because it sits only in the else branch.
            if (crits.isEmpty()) {
                Text(
                    "Découpe la compétence en critères observables, puis évalue chacun d'un clic.",
                    color = TeddTokens.inkMuted,
                    style = TeddType.body,
                )
            } else {
                // Items are keyed by crit.id. A drop reports list indices, which are forwarded
                // with the competence to model.moveCriterion.
                val reorderState = rememberReorderableState()
                ReorderableColumn(
                    crits,
                    { it.id },
                    reorderState,
                    { from, to -> model.moveCriterion(c, from, to) },
                    Modifier.fillMaxWidth(),
                ) { i, crit, drag ->
                    val status = model.criterionStatus(crit.id)
                    // Spacing between criterion cards comes from this bottom padding on each item
                    // rather than from an arrangement on ReorderableColumn.
                    Box(Modifier.padding(bottom = TeddSpace.S2)) {
                    CardW(padding = PaddingValues(TeddSpace.S3)) {
                        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
                                if (model.canEdit) {
                                    // The drag handle receives the drag value supplied by
                                    // ReorderableColumn for this item and is drawn only when
                                    // canEdit is true.
                                    ReorderHandle(drag)
                                }
                                Box(
                                    Modifier
                                        .size(22.dp)
                                        .clip(CircleShape)
                                        .background(TeddTokens.bgRuled)
                                        .semantics {
                                            // The badge shows the 1-based position i + 1, so the
                                            // first item (i = 0) reads "1" and is announced as
                                            // "Critère 1". The numbers follow list order, not the
                                            // criterion id.
                                            contentDescription = "Critère ${i + 1}"
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text("${i + 1}", color = TeddTokens.inkMuted, style = TeddType.micro.copy(fontWeight = FontWeight.Bold))
                                }
                                CriterionStatusBadge(status)
                                Spacer(Modifier.weight(1f))
                                // When canEdit is true, exactly one evaluate button appears: the
                                // labelled secondary one for Empty, and an icon-only ghost one for
                                // any other status. Both call setEvalCriterion with the same
                                // criterion.
                                if (model.canEdit && status == CriterionStatus.Empty) {
                                    TeddButton("Évaluer", { model.setEvalCriterion(crit) }, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm, icon = "rubric")
                                } else if (model.canEdit) {
                                    TeddButton("", { model.setEvalCriterion(crit) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "edit")
                                }
                                if (model.canEdit) {
                                    // The delete target takes the competence id from
                                    // crit.competence_id rather than c.id.
                                    TeddIconButton({ model.setConfirmDelete(DeleteTarget.Criterion(crit, crit.competence_id)) }) {
                                        TeddIcon("trash", size = 16.dp, tint = TeddTokens.inkMuted)
                                    }
                                }
                            }
                            Text(crit.name, color = TeddTokens.ink, style = TeddType.bodyLg)

                            // This note appears only in connected mode and only once the criterion
                            // has a status. Met shows a confirmation, and Strong shows the prompt.
                            if (model.mode == PortfolioMode.Connected && status != CriterionStatus.Empty) {
                                // A Below status passes the outer connected-mode check but matches
                                // neither branch, so no note is drawn for it.
                                if (status == CriterionStatus.Met) {
                                    TeddFitText(
                                        "✓ Ce critère est validé dans ${model.schoolName}.",
                                        TeddType.caption,
                                        maxLines = 2,
                                    )
                                } else if (status == CriterionStatus.Strong) {
                                    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
                                        Text(
                                            "Le travail a montré un niveau au-dessus. Le confirmer dans le recueil ?",
                                            color = TeddTokens.ink,
                                            style = TeddType.caption,
                                        )
                                        TeddButton(
                                            "Restager ce critère dans ${model.schoolName}", {
                                                model.showToast("Le critère repassera « à évaluer » dans ${model.schoolName}.")
                                            }, kind = TeddButtonKind.Primary, size = TeddButtonSize.Sm, icon = "rubric",
                                        )
                                    }
                                }
                            }
                        }
                    }
                    }
                }
            }
        }

        // The whole "Démontrée par" section, heading included, is omitted when no piece
        // demonstrates the competence.
        if (pieces.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S1)) {
                PfEyebrow("Démontrée par · ${pieces.size}", Modifier.padding(bottom = TeddSpace.S1))
                // Each row opens its piece by id through model.openPiece. The title takes the
                // remaining width and is cut to one ellipsized line, so the trailing chevron stays
                // visible even for long titles.
                pieces.forEach { p ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .teddClickable(onClick = { model.openPiece(p.id) })
                            .padding(horizontal = TeddSpace.S2, vertical = TeddSpace.S2),
                        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TeddIcon("cards", size = 16.dp, tint = TeddTokens.inkMuted)
                        Text(
                            p.title,
                            Modifier.weight(1f),
                            color = TeddTokens.ink,
                            style = TeddType.body,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        TeddIcon("chevron-right", size = 14.dp, tint = TeddTokens.inkSubtle)
                    }
                }
            }
        }
    }
}
