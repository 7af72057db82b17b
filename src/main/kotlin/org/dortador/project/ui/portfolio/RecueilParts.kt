/*
 * Compose pieces for the competence collection of the portfolio screen: family filters, the
 * competence list and its header, a competence tile, and the competence detail with its criteria
 * and Focus link. Every composable reads a shared PortfolioModel and writes back only by assigning
 * its mutable properties (selectedFamilyId, search, editor, confirmDelete) or calling its methods
 * (reorder, setLevel, openPiece, unlinkSkill). Picking a family in FamiliesColumn or
 * FamilyChipsRow sets selectedFamilyId, which CompetencesHeader and CompetencesList read through
 * competencesOf. Create, edit and delete actions never change data here: they set model.editor to
 * a PortfolioEditor or model.confirmDelete to a DeleteTarget.
 */
package org.dortador.project.ui.portfolio

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valriza.db.Competence_family
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddFilterChip
import org.dortador.project.ui.TeddFilterRow
import org.dortador.project.ui.TeddTokens
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddType
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import com.valriza.db.Competence
import org.dortador.project.portfolio.export.PortfolioDocumentBuilder
import org.dortador.project.ui.TeddTierBadge
import org.dortador.project.ui.teddCardShadow
import org.dortador.project.ui.teddClickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import org.dortador.project.ui.ReorderableColumn
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddFitText
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.rememberReorderableState
import com.valriza.db.Competence_criterion
import org.dortador.project.portfolio.CompetenceLevel
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddEmptyState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height

// Vertical list of family filters: "all", one row per family with its competence count, and a button to add a family.
@Composable
fun FamiliesColumn(model: PortfolioModel){
    PfEyebrow("Familles", Modifier.padding(start = 10.dp, bottom = 6.dp))
    // The "all" row selects by clearing selectedFamilyId to null; its count is
    // model.competences.size taken directly, not the filtered competencesOf list.
    TeddFilterRow(
        label = "Toutes",
        selected = model.selectedFamilyId == null,
        onClick = remember(model) { { model.selectedFamilyId = null } },
        count = model.competences.size,
        leading = {
            Box(Modifier.size(8.dp).background(TeddTokens.inkSubtle, CircleShape))
        }
    )
    // Selection stores the family id. remember is keyed on both model and fam, so each row keeps a
    // stable click lambda that is replaced when the family changes. Each count scans every
    // competence, so cost grows with families times competences.
    // A long press then a drag on a family reorders the families.
    ReorderableColumn(model.families, { it.id }, rememberReorderableState(), { from, to -> model.reorderFamilies(from, to) }) { _, fam: Competence_family, handle ->
      Box(handle.padding(bottom = 2.dp)) {
        // A family with no usable colour gets TeddTokens.limeStrong, the fallback passed to
        // parseHex; the same fallback is used for chips.
        TeddFilterRow(
            label = fam.name,
            selected = model.selectedFamilyId == fam.id,
            onClick = remember(model, fam) { { model.selectedFamilyId = fam.id } },
            count = model.competences.count { it.family_id == fam.id },
            leading = {
                Box(Modifier.size(8.dp).background(parseHex(fam.color, TeddTokens.limeStrong), CircleShape))
            }
        )
      }
    }
    // PortfolioEditor.Family(null) means a new family; editing an existing one passes the family
    // instead, as in CompetencesHeader.
    TeddButton(
        "Nouvelle famille",
        { model.editor = PortfolioEditor.Family(null) },
        Modifier.padding(top = 6.dp),
        TeddButtonKind.Ghost,
        TeddButtonSize.Sm,
        icon = "plus"
    )
}
// Horizontally scrolling row of family chips, ending with a chip that opens the family editor.
@Composable
fun FamilyChipsRow(model: PortfolioModel){
    // The row scrolls horizontally instead of wrapping, so any number of families stays on one
    // line; unlike FamiliesColumn it shows no counts and cannot be reordered.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ){
        // The "all" chip passes a null colour, so it shows no dot.
        FamilyChip(
            label = "Toutes", color = null,
            on = model.selectedFamilyId == null,
            onClick = remember(model) { { model.selectedFamilyId = null } })
        model.families.forEach { fam ->
            FamilyChip(
                label = fam.name, color = parseHex(fam.color, TeddTokens.limeStrong),
                on = model.selectedFamilyId == fam.id,
                onClick = remember(model, fam) { { model.selectedFamilyId = fam.id } })
        }
        // The add chip is never shown as selected and only opens the editor for a new family.
        TeddFilterChip(
            label = "Famille",
            selected = false,
            onClick = remember(model) { { model.editor = PortfolioEditor.Family(null) } },
            icon = "plus"
        )
    }
}
/**
 * Thin wrapper that maps the family colour onto TeddFilterChip's dotColor and the on flag onto
 * selected.
 */
@Composable
private fun FamilyChip(label: String, color: Color?, on: Boolean, onClick: () -> Unit){
    TeddFilterChip(
        label = label,
        selected = on,
        onClick = onClick,
        dotColor = color
    )
}


// Header of the competence list: title, competence count, family actions,
// family description and, for longer lists, a search field.
@Composable
fun CompetencesHeader(model: PortfolioModel, compact: Boolean) {
    val family = model.selectedFamily
    // Rows below count the filtered list for the selected family, so the subtitle follows the
    // filter while the search field's visibility follows the total.
    val list = model.competencesOf(model.selectedFamilyId)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(start = if (compact) 0.dp else TeddSpace.s2)) {
                Text(family?.name ?: "Toutes les compétences", color = TeddTokens.ink, style = TeddType.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Only counts above one take an s: 0 gives "0 compétence", 1 gives "1 compétence",
                // 3 gives "3 compétences".
                Text(
                    "${list.size} compétence" + (if (list.size > 1) "s" else ""),
                    color = TeddTokens.inkMuted, style = TeddType.monoSm.copy(fontSize = 11.sp),
                )
            }
            // Edit and delete only apply to a concrete family, so they are hidden in the "all"
            // view where family is null.
            if (family != null) {
                TeddIconButton(onClick = { model.editor = PortfolioEditor.Family(family) }, icon = { TeddIcon("edit", color = TeddTokens.inkMuted, size = 14.dp) }, size = 28.dp)
                TeddIconButton(onClick = { model.confirmDelete = DeleteTarget.Family(family) }, icon = { TeddIcon("trash", color = TeddTokens.danger, size = 14.dp) }, size = 28.dp)
            }
            // A competence needs a family, so the create button is hidden until one exists; the
            // new competence is pre-assigned to the selected family, else the first family in the
            // list.
            if (model.families.isNotEmpty()) {
                // In compact mode the label is empty and only the plus icon remains.
                TeddButton(if (compact) "" else "Nouvelle", onClick = {
                    model.editor = PortfolioEditor.Competence(null, model.selectedFamilyId ?: model.families.firstOrNull()?.id)
                }, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm, icon = "plus")
            }
        }
        val desc = family?.description
        // A null, empty or whitespace-only description shows nothing.
        if (!desc.isNullOrBlank()) {
            Text(
                desc, color = TeddTokens.inkMuted, style = TeddType.caption,
                modifier = Modifier.padding(horizontal = if (compact) 0.dp else TeddSpace.s2),
            )
        }
        // The search field appears only once more than four competences exist in total, whatever
        // family is selected.
        if (model.competences.size > 4) {
            TeddField(label = "Recherche", value = model.search, onValueChange = { model.search = it }, placeholder = "Nom, description…")
        }
    }
}


// A single competence as a tile with its level, level distribution, criteria count and skill details.
@Composable
fun CompetenceRow(
    c: Competence, model: PortfolioModel, selected: Boolean, showFamily: Boolean,
    card: Boolean = false, onClick: () -> Unit,
) {
    // Level, criteria, family and skill link are looked up once per row from the model by
    // competence id.
    val level = model.levelOf(c.id)
    val crits = model.criteriaOf(c.id)
    val fam = model.familiesById[c.family_id]
    val skill = model.skillLinkOf(c)
    // One shape is shared by the shadow, the border and the click area so their corners match.
    val rr = RoundedCornerShape(TeddTokens.rMd)
    // Compact tile: selection = filled surface + soft shadow. Card mode: surface, hairline border.
    Column(
        modifier = Modifier.fillMaxWidth()
            .then(if (selected) Modifier.teddCardShadow(rr) else Modifier)
            .then(if (card) Modifier.border(1.dp, TeddTokens.line, rr) else Modifier)
            .teddClickable(onClick, rr,
                if (!selected && !card) Color.Transparent else TeddTokens.surface,
                hover = if (!selected && !card) TeddTokens.surfaceSunken else TeddTokens.surface)
            .padding(horizontal = TeddSpace.s3, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
    ) {
        // Title row: name and optional family on the left take the free width, the level badge
        // stays at the right.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    c.name, style = TeddType.bodyStrong, color = TeddTokens.ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The family name is shown only when asked for and when familiesById holds the
                // family id; an unknown id just hides it.
                if (showFamily && fam != null) {
                    Text(fam.name, style = TeddType.caption, color = TeddTokens.inkMuted, maxLines = 1)
                }
            }
            LevelBadge(level, Modifier, true)
        }

        // Distribution across the levels.
        LevelDistributionBar(model.distributionOf(c.id), Modifier, 4.dp)

        // Criteria count and skill link.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        ) {
            // Zero criteria get their own wording; otherwise 1 gives "1 critère" and 4 gives "4
            // critères".
            val critText = when (crits.size) {
                0 -> "Aucun critère"
                else -> "${crits.size} critère${if (crits.size > 1) "s" else ""}"
            }
            Text(
                text = critText, style = TeddType.monoSm.copy(fontSize = 11.sp),
                color = TeddTokens.inkMuted, modifier = Modifier.weight(1f),
            )
            // Hours in mono plus the tier badge.
            if (skill != null) {
                // Hours use the same fmtHours formatter as the Focus card in the detail view.
                Text(
                    text = PortfolioDocumentBuilder.fmtHours(skill.hours),
                    style = TeddType.monoSm.copy(fontSize = 11.sp),
                    color = TeddTokens.inkMuted,
                )
                // The tier badge is drawn only when the link carries a tier.
                skill.tier?.let { TeddTierBadge(it) }
            }
        }
    }
}


private enum class CriterionStatus { Empty, Below, Met, Strong }

// Detail view of a competence: its header, current level and its spread, the skill followed in
// Focus, the criteria (reorderable, evaluated in place) and the pieces that demonstrate it.
@Composable
fun CompetenceDetail(
    c: Competence,
    model: PortfolioModel,
    compact: Boolean,
    onBack: (() -> Unit)? = null,
) {
    val family = model.familiesById[c.family_id]
    val crits = model.criteriaOf(c.id)
    val level = model.levelOf(c.id)
    val pieces = model.piecesDemonstrating(c.id)

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(TeddSpace.s6)) {
        // The back button appears only when the caller supplies onBack.
        if (onBack != null) {
            TeddButton("Compétences", onBack, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "chevron-left")
        }
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                if (family != null) {
                    FamilyDot(family.color, family.icon, 20.dp)
                    Text(family.name, color = TeddTokens.inkMuted, style = TeddType.caption)
                }
                Spacer(Modifier.weight(1f))
                // Editing passes the competence together with its current family id to the
                // competence editor.
                TeddButton("Modifier", { model.editor = PortfolioEditor.Competence(c, c.family_id) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "edit")
                TeddIconButton({ model.confirmDelete = DeleteTarget.Competence(c) }) {
                    TeddIcon("trash", size = 16.dp, tint = TeddTokens.inkMuted)
                }
            }
            // TeddFitText may shrink the name down to 16 sp over at most three lines; compact
            // layouts start from the smaller title2 style.
            TeddFitText(c.name, if (compact) TeddType.title2 else TeddType.title1, minFontSize = 16.sp, maxLines = 3)
            c.description?.takeIf { it.isNotBlank() }?.let { Text(it, color = TeddTokens.inkMuted, style = TeddType.bodyLg) }
        }
        TeddCard { competenceDetailContent(model, c, crits, level) }
        // The Focus card appears whenever skill_id is set, even if skillLinkOf finds no skill;
        // CompetenceFocusContent handles that case.
        if (c.skill_id != null) TeddCard { CompetenceFocusContent(model.skillLinkOf(c), model, c) }

        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PfEyebrow("Critères · ${crits.size}", Modifier.weight(1f))
                // A new criterion is PortfolioEditor.Criterion(null, c.id), so it is created under
                // this competence.
                TeddButton("Critère", { model.editor = PortfolioEditor.Criterion(null, c.id) }, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm, icon = "plus")
            }
            if (crits.isEmpty()) {
                Text("Découpe la compétence en critères observables, puis évalue chacun d'un clic.", color = TeddTokens.inkMuted, style = TeddType.body)
            } else {
                // Rows are keyed by id so each keeps its identity while dragged; a drop reorders
                // the criteria of this competence.
                ReorderableColumn(crits, { it.id }, rememberReorderableState(), { from, to -> model.reorderCriteria(c.id, from, to) }, Modifier.fillMaxWidth()) { _, crit, handle ->
                    CriterionRow(crit, model, compact, handle)
                }
            }
        }

        // The "demonstrated by" section is omitted when no piece references this competence; each
        // row opens its piece by id.
        if (pieces.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
                PfEyebrow("Démontrée par · ${pieces.size}", Modifier.padding(bottom = TeddSpace.s1))
                pieces.forEach { p ->
                    Row(
                        Modifier.fillMaxWidth().teddClickable(onClick = { model.openPiece(p.id) }).padding(TeddSpace.s2),
                        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TeddIcon("cards", size = 16.dp, tint = TeddTokens.inkMuted)
                        Text(p.title, Modifier.weight(1f), color = TeddTokens.ink, style = TeddType.body, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        TeddIcon("chevron-right", size = 14.dp, tint = TeddTokens.inkSubtle)
                    }
                }
            }
        }
    }
}


// Card row for a single competence criterion: grip handle, label and description,
// edit/delete buttons, level picker and evaluation summary.
@Composable
private fun CriterionRow(
    crit: Competence_criterion,
    model: PortfolioModel,
    compact: Boolean,
    handle: Modifier,
) {
    // The stored level is turned into a CompetenceLevel for the picker below.
    val level = CompetenceLevel.of(crit.level)
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = TeddSpace.s2)
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rMd))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rMd))
            .padding(horizontal = TeddSpace.s3, vertical = TeddSpace.s3),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        ) {
            // Only the grip icon carries the reorder handle modifier, so dragging starts from the
            // grip rather than from the whole card, which holds buttons and the picker.
            Box(modifier = handle) {
                TeddIcon(name = "grip", size = 14.dp, color = TeddTokens.inkSubtle)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(crit.label, style = TeddType.bodyStrong, color = TeddTokens.ink)
                crit.description?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = TeddType.caption, color = TeddTokens.inkMuted)
                }
            }
            // Editing passes the criterion with its own competence_id, so the editor keeps it on
            // the same competence.
            TeddIconButton(
                onClick = { model.editor = PortfolioEditor.Criterion(crit, crit.competence_id) },
                size = 28.dp,
            ) {
                TeddIcon(name = "edit", size = 13.dp, color = TeddTokens.inkMuted)
            }
            TeddIconButton(
                onClick = { model.confirmDelete = DeleteTarget.Criterion(crit) },
                size = 28.dp,
            ) {
                TeddIcon(name = "trash", size = 13.dp, color = TeddTokens.danger)
            }
        }
        // Picking a level calls model.setLevel at once, with no editor or confirmation step;
        // compact layouts get the dense picker.
        LevelPicker(
            level = level,
            onChange = { model.setLevel(crit, it) },
            modifier = Modifier.fillMaxWidth(),
            dense = compact,
        )
        // Evaluation date and feedback note, shown when at least one is present.
        val evaluated = crit.evaluated_at
            ?.let { PortfolioDocumentBuilder.isoFromMillis(it) }
            ?.let { "évalué le " + (TeddDates.formatShort(it, true) ?: it) }
        // A blank note counts as absent, like a missing one.
        val note = crit.evaluation_note?.takeIf { it.isNotBlank() }
        // The parts are joined with " · ": both give "évalué le <date> · <note>", one alone gives
        // just that part with no separator.
        if (evaluated != null || note != null) {
            Text(
                text = listOfNotNull(evaluated, note).joinToString(" · "),
                style = TeddType.caption,
                color = TeddTokens.inkMuted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}


/**
 * Extension that returns the family's colour string as stored.
 */
private fun Competence_family.dot() = this.color

/**
 * Lists the competences of the selected family. The checks run in order: no family at all shows
 * the collection's empty state, an empty list shows a message that depends on whether a search is
 * active, and only then are rows drawn. Reordering is offered only when one family is selected and
 * the search is blank; the from and to indices given to reorderCompetences are positions in the
 * displayed list. Otherwise rows are drawn in a plain loop.
 */
@Composable
fun CompetencesList(model: PortfolioModel, compact: Boolean, onOpen: (Competence) -> Unit) {
    val list = model.competencesOf(model.selectedFamilyId)
    if (model.families.isEmpty()) { RecueilEmpty(model); return }
    if (list.isEmpty()) {
        Text(
            if (model.search.isNotBlank()) "Aucune compétence ne correspond." else "Aucune compétence ici. Ajoute la première.",
            modifier = Modifier.padding(TeddSpace.s2), color = TeddTokens.inkMuted, style = TeddType.caption,
        )
        return
    }
    // Within one family and with no search, a long press then a drag reorders the competences.
    val familyId = model.selectedFamilyId
    if (familyId != null && model.search.isBlank()) {
        ReorderableColumn(list, { it.id }, rememberReorderableState(), { from, to -> model.reorderCompetences(familyId, from, to) }, Modifier.fillMaxWidth()) { _, c, handle ->
            Box(handle.padding(bottom = TeddSpace.s1)) {
                // Selection highlight is used only outside compact mode, where tiles are drawn as
                // cards instead; the family name is hidden since every row shares it.
                CompetenceRow(c, model, !compact && c.id == model.selectedCompetenceId, showFamily = false, card = compact) { onOpen(c) }
            }
        }
        return
    }
    list.forEach { c ->
        val selected = !compact && c.id == model.selectedCompetenceId
        // The family name is shown under each tile only in the "all" view, where rows mix
        // families.
        CompetenceRow(c, model, selected, showFamily = model.selectedFamilyId == null, card = compact) { onOpen(c) }
    }
}

/** État vide du Recueil : aucune famille encore. */
@Composable
fun RecueilEmpty(model: PortfolioModel) {
    // The action opens the editor for a new family, the same target as the other "new family"
    // buttons.
    TeddEmptyState(
        title = "Un recueil vide",
        icon = "portfolio",
        body = "Commence par une famille (« Données », « Communication »…), puis décris chaque compétence en critères observables que tu évalueras sur quatre niveaux.",
        actionLabel = "Créer une famille",
        onAction = { model.editor = PortfolioEditor.Family(null) },
    )
}

// ─── Compétence (dans le carnet) ─────────────────────────────────────────────


// Content drawn inside the TeddCard of a competence detail.
@Composable
private fun ColumnScope.competenceDetailContent(
    model: PortfolioModel,
    competence: Competence,
    crits: List<Competence_criterion>,
    level: CompetenceLevel?,
) {
    // ── Niveau de la compétence ─────────────────────────────────────────────
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
            PfEyebrow("Niveau")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                // The coloured dot appears only for an evaluated level; with no level the label
                // reads "À évaluer" in the muted colour.
                if (level != null) Box(Modifier.size(10.dp).background(levelColor(level), CircleShape))
                Text(
                    text = level?.label ?: "À évaluer",
                    style = TeddType.title2,
                    color = if (level != null) TeddTokens.ink else TeddTokens.inkMuted,
                )
            }
        }
        // Décompte des critères
        Text(
            text = if (crits.isEmpty()) "aucun critère" else "${crits.size} critère${if (crits.size>1) "s" else ""}",
            style = TeddType.monoSm, color = TeddTokens.inkMuted,
        )
    }

    // ── Barre de répartition des niveaux ────────────────────────────────────
    Spacer(Modifier.height(TeddSpace.s4))
    // counts is indexed by level value, 0 to 3, matching CompetenceLevel.of(i) in the legend
    // below.
    val counts = model.distributionOf(competence.id)
    LevelDistributionBar(distribution = counts, height = 8.dp)
    // Légende compacte sous la barre
    if (crits.isNotEmpty()) {
        Spacer(Modifier.height(TeddSpace.s3))
        val counts = model.distributionOf(competence.id)
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s4)) {
            // The legend runs from level 3 down to 0 and skips empty levels: counts [0, 2, 0, 1]
            // gives "1 <level 3 label>" then "2 <level 1 label>", labels lowercased.
            for (i in 3 downTo 0) {
                if (counts[i] > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Box(Modifier.size(8.dp).background(levelColor(CompetenceLevel.of(i)), CircleShape))
                        Text(
                            "${counts[i]} ${CompetenceLevel.of(i).label.lowercase()}",
                            style = TeddType.caption, color = TeddTokens.inkMuted,
                        )
                    }
                }
            }
        }
    }

}


// Card content showing the competence followed in Focus: its name, hours and tier,
// or an unlink action when the followed competence was deleted.
@Composable
private fun ColumnScope.CompetenceFocusContent(
    skill: SkillLink?,
    model: PortfolioModel,
    c: Competence,
) {
    // The heading is always shown; the content below depends on whether the linked skill still
    // resolves.
    PfEyebrow("Compétence suivie dans Focus")
    Spacer(Modifier.height(6.dp))
    when {
        // skill.skill is non-null in this branch, which lets its name be read directly.
        skill?.skill != null -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(skill.skill.name, style = TeddType.bodyStrong, color = TeddTokens.ink, modifier = Modifier.weight(1f))
            Text(
                PortfolioDocumentBuilder.fmtHours(skill.hours) + " de focus",
                style = TeddType.monoSm,
                color = TeddTokens.inkMuted,
            )
            skill.tier?.let { TeddTierBadge(it) }
        }
        else -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        ) {
            Text(
                "La compétence suivie a été supprimée.",
                style = TeddType.body,
                color = TeddTokens.inkMuted,
                modifier = Modifier.weight(1f),
            )
            // remember is keyed on model and c so the unlink lambda is replaced when the card
            // shows another competence; unlinkSkill receives the whole competence.
            TeddButton(
                text = "Délier",
                onClick = remember(model, c) { { model.unlinkSkill(c) } },
                kind = TeddButtonKind.Ghost,
                size = TeddButtonSize.Sm,
            )
        }
    }
}
