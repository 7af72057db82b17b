/*
 * Shows the end-of-run dialog while the model holds a finished run. The user can write a note, tag
 * a skill, then save, check the linked item, relaunch, open a one-minute pause, or skip. The note
 * is local state, reset for each run. The skill choice lives in the model: SkillPicker writes it
 * through tagRunSkill and reads it back from run.skillId. Every exit path calls into FocusModel
 * (saveRunNote, dismissRun, toggleItem, relaunchRun or bdnfOpen), so what closes the dialog is
 * decided there.
 */
package org.dortador.project.ui.focus

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import org.dortador.project.ui.DecisionOption
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddDecision
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddSurface

// Dialogue de fin de course : noter ce qui a été compris, ou passer.
@Composable
fun FocusRunEnd(model: FocusModel) {
    // With no finished run, nothing is drawn, so whether the dialog exists depends only on
    // model.finishedRun.
    val run = model.finishedRun ?: return
    // The state is keyed on run.rowId, so a new run starts with an empty note, while the same run
    // keeps its draft across recompositions.
    var note by remember(run.rowId) { mutableStateOf("") }
    val item = run.item
    // The title is resolved only when the run has an item; a null title drops the last segment of
    // the header.
    val titre = item?.let { model.resolveMeta(it).title }
    // Turning off the platform default width lets widthIn(max = 520.dp) decide the width.
    // Dismissing from outside calls dismissRun, which drops any typed note.
    Dialog(
        onDismissRequest = { model.dismissRun() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Modifier order matters here: the 16dp padding sits outside the surface, heightIn and
        // verticalScroll apply inside it so content scrolls under a 560dp cap, and the 22dp
        // padding scrolls with the content.
        Column(
            Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .padding(16.dp)
                .teddSurface(RoundedCornerShape(TeddTokens.rXl), 12.dp)
                .heightIn(max = 560.dp)
                .verticalScroll(rememberScrollState())
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // For example, a completed 25-minute run on an item titled "Chapitre 3" gives "COURSE
            // TERMINÉE · 25 MIN · CHAPITRE 3", because uppercase applies to the title too.
            Text(
                buildString {
                    append(
                        if (run.run.completed) "Course terminée"
                        else "Course arrêtée"
                    )
                    append(" · ${run.run.minutes} min")
                    if (titre != null) append(" · $titre")
                }.uppercase(),
                color = TeddTokens.inkMuted, style = TeddType.overline,
            )
            Text(
                "Une phrase sur ce que tu as compris ?",
                color = TeddTokens.ink, style = TeddType.quote,
            )
            // The Box supplies the sunken background and the 96dp minimum height; the text field
            // inside only fills the width.
            Box(
                Modifier.fillMaxWidth().heightIn(min = 96.dp)
                    .clip(RoundedCornerShape(TeddTokens.rSm))
                    .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm))
                    .padding(12.dp),
            ) {
                // The placeholder is drawn only when the note is exactly empty, so a single space
                // hides it. inner() then draws the editable text on top.
                BasicTextField(
                    note, { note = it },
                    Modifier.fillMaxWidth(),
                    textStyle = TeddType.bodyLg.copy(color = TeddTokens.ink, fontSize = 15.sp, lineHeight = 22.sp),
                    cursorBrush = SolidColor(TeddTokens.limeStrong),
                    decorationBox = { inner ->
                        if (note.isEmpty()) {
                            Text(
                                "Ce que tu as compris, ou ce qui bloque encore…",
                                color = TeddTokens.inkSubtle, fontSize = 15.sp, style = TeddType.bodyLg,
                            )
                        }
                        inner()
                    },
                )
            }
            // La note capture le compris ; la compétence, le travaillé.
            SkillPicker(model, run)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The count uses the trimmed text, so outer spaces are ignored. At 79 characters
                // the hint asks for more precision; at 80 it switches to "assez développé".
                Text("${note.trim().length} caractères", color = TeddTokens.inkMuted,
                    fontSize = 12.sp, style = TeddType.mono)
                Text(
                    if (note.trim().length >= 80) "  ·  assez développé pour révéler ce qui manque"
                    else "  ·  plus c'est précis, plus ça révèle ce qui manque",
                    color = TeddTokens.inkMuted, fontSize = 12.sp,
                )
            }
            // Proposé seulement si l'élément lié n'est pas encore coché.
            if (run.item?.completed == 0L) {
                // A null item makes the check false, so the choice appears only for an existing,
                // unchecked item. The relaunch label uses model.timerMinutes, not the length of
                // the run that just ended. In both branches the note is saved before the second
                // call runs.
                TeddDecision(
                    DecisionOption("Cocher l'élément", "il est fait"),
                    DecisionOption("Relancer ${model.timerMinutes} min", "même élément"),
                    onFirst = {
                        if (note.isNotBlank()) model.saveRunNote(note) else model.dismissRun()
                        model.toggleItem(run.item)
                    },
                    onSecond = {
                        if (note.isNotBlank()) model.saveRunNote(note)
                        model.relaunchRun()
                    },
                )
            }
            // « Enregistrer » n'est actif qu'avec une note ; « Passer » ferme sans note.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Because this button is disabled for a blank note, it never sends whitespace-only
                // text. The note is passed untrimmed.
                TeddButton(
                    "Enregistrer",
                    { model.saveRunNote(note) },
                    Modifier.fillMaxWidth(),
                    TeddButtonKind.Primary, TeddButtonSize.Lg,
                    enabled = note.isNotBlank(),
                )
                // Either branch hands the run back to the model before bdnfOpen is raised.
                TeddButton(
                    "Pause active d'une minute",
                    {
                        // La note éventuelle est enregistrée avant d'ouvrir la pause.
                        if (note.isNotBlank()) model.saveRunNote(note) else model.dismissRun()
                        model.bdnfOpen = true
                    },
                    Modifier.fillMaxWidth(),
                    TeddButtonKind.Secondary, TeddButtonSize.Md,
                )
                // Only dismissRun is called, so any typed note is dropped.
                TeddButton(
                    "Passer, la course compte quand même",
                    { model.dismissRun() },
                    Modifier.fillMaxWidth(),
                    TeddButtonKind.Ghost, TeddButtonSize.Md,
                )
            }
        }
    }
}

// Sélecteur de compétence de la fin de course. Au-delà de SKILL_PICKER_INLINE compétences
// actives, les puces laissent place à un champ de recherche qui affiche au plus
// SKILL_PICKER_MATCHES résultats ; sans recherche, seule la compétence choisie reste visible.
private const val SKILL_PICKER_INLINE = 8
/**
 * With both limits at 8, eight active skills appear as chips, while nine switch to the search
 * field, which lists up to eight matches.
 */
private const val SKILL_PICKER_MATCHES = 8

/**
 * The highlighted chip follows run.skillId. A tap therefore shows as selected only once the model
 * has updated the FinishedRun passed in here.
 */
@Composable
private fun SkillPicker(model: FocusModel, run: FinishedRun) {
    // Only skills with archived == 0L are offered. If the run is tagged with an archived skill,
    // chosen is null and no chip is lit.
    val skills = model.skills.filter { it.archived == 0L }
    if (skills.isEmpty()) return // aucune compétence active.
    // Unlike the note, the query is not keyed on the run; it is cleared on every chip tap.
    var query by remember { mutableStateOf("") }
    val chosen = skills.firstOrNull { it.id == run.skillId }
    // Matching is a case-insensitive substring test on the trimmed query, so a spaces-only query
    // counts as empty.
    val q = query.trim().lowercase()
    // Inline si court ; champ de recherche au-delà du seuil.
    val filtering = skills.size > SKILL_PICKER_INLINE
    // Example: with 12 active skills and the query "ana" matching 10 of them, the first 8 in list
    // order are shown. With an empty query, only the chosen chip is shown, or none.
    val shown = when {
        !filtering -> skills
        q.isEmpty() -> listOfNotNull(chosen)
        else -> skills.filter { it.name.lowercase().contains(q) }.take(SKILL_PICKER_MATCHES)
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("COMPÉTENCE TRAVAILLÉE", color = TeddTokens.inkMuted, style = TeddType.overline)
        if (filtering) {
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(TeddTokens.rSm))
                    .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm))
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                BasicTextField(
                    query, { query = it },
                    Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = TeddType.body.copy(color = TeddTokens.ink, fontSize = 13.sp),
                    cursorBrush = SolidColor(TeddTokens.limeStrong),
                    decorationBox = { inner ->
                        if (query.isEmpty()) {
                            Text(
                                if (chosen != null) "Chercher pour changer de compétence…"
                                else "Chercher une compétence…",
                                color = TeddTokens.inkSubtle, fontSize = 13.sp,
                            )
                        }
                        inner()
                    },
                )
            }
        }
        // Without search, shown is never empty, since skills is non-empty. With search, an empty
        // query and no chosen skill give the first message; a query with no match gives the
        // second.
        if (shown.isEmpty()) {
            Text(
                if (q.isEmpty()) "Aucune compétence rattachée à cette course."
                else "Rien ne correspond.",
                color = TeddTokens.inkMuted, fontSize = 12.sp,
            )
        } else {
            androidx.compose.foundation.layout.FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (s in shown) {
                    val on = run.skillId == s.id
                    // Each chip keeps its own interaction source. Passing null as the indication
                    // means a tap shows no visual feedback.
                    val puceInteractions = remember { MutableInteractionSource() }
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(TeddTokens.rFull))
                            .background(
                                if (on) TeddTokens.limeStrong else TeddTokens.surfaceSunken,
                                RoundedCornerShape(TeddTokens.rFull),
                            )
                            .clickable(puceInteractions, null) {
                                // Tapping the selected chip sends null to untag it; tapping
                                // another chip replaces the tag. Clearing the query collapses the
                                // search view back to the chosen chip.
                                model.tagRunSkill(if (on) null else s.id)
                                query = ""
                            }
                            .padding(horizontal = 11.dp, vertical = 6.dp),
                    ) {
                        Text(
                            s.name,
                            color = if (on) TeddTokens.onAction else TeddTokens.ink,
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}
