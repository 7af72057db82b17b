/*
 * Shows a reflection prompt for an objective whose deadline has lapsed while it is still open. The
 * block reads the objective's saved reflections as a stream, derives the next attempt number from
 * them, and lists them newest first. Saving a reflection and changing the deadline both launch
 * repository writes on the composition's coroutine scope, so the UI updates without waiting for
 * them to finish. When a core session is present, a fact is recorded once when the lapse is shown
 * and again on each saved reflection.
 */
package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valriza.db.Objective

import kotlinx.coroutines.launch

import org.dortador.project.core.CoreFacts
import org.dortador.project.core.LocalCoreSession
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddDateField
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Once an objective is past its deadline and still not done, asks what this
 * attempt taught the learner. No penalty: the objective stays open.
 *
 * Each save records one reflection for the objective, numbered by attempt. The
 * learner can also set a fresh deadline here, or keep the objective without one.
 * Renders nothing when the objective has no deadline, is done, or hasn't lapsed yet.
 */

@Composable
fun ObjectivePastDeadlineBlock(objective: Objective, repos: TeddRepositories) {
    val deadline = objective.deadline
    // The guard returns before any state is remembered or collected, so nothing is subscribed for
    // objectives that are done, have no deadline, or for which isOverdue reports false.
    if (deadline.isNullOrBlank() || objective.status == "done" || !isOverdue(deadline)) return
    // The list starts empty until the first emission, so the header briefly reads attempt 1 even
    // when reflections already exist.
    val reflections by repos.reflections.observeByObjective(objective.id).collectAsState(emptyList())
    val core = LocalCoreSession.current
    val scope = rememberCoroutineScope()
    // Keyed on id and deadline, the fact is recorded once per lapse shown, and again if the
    // deadline changes; with no core session nothing is recorded.
    LaunchedEffect(objective.id, deadline) { core?.record("1ebb51ce-dca7-49b5-b657-401e32ca348d", CoreFacts.goalMissed(objective.id, objective.title)) }
    // Keying on objective.id drops a half-typed draft when the block is reused for another
    // objective.
    var text by remember(objective.id) { mutableStateOf("") }
    var pickingDeadline by remember(objective.id) { mutableStateOf(false) }
    // The next attempt is the highest stored attempt plus one, not the count: attempts 1 and 3
    // give 4, and an empty list gives 1.
    val attempt = (reflections.maxOfOrNull { it.attempt } ?: 0L) + 1L

    TeddCard(padding = PaddingValues(16.dp)) {
        Text(
            "ÉCHÉANCE PASSÉE · ${TeddDates.formatShort(deadline) ?: deadline} · TENTATIVE N°$attempt",
            style = TeddType.overline, color = TeddTokens.inkMuted,
        )
        Text(
            "Qu'as-tu appris de cette tentative qui servira demain ?",
            modifier = Modifier.padding(top = 8.dp, bottom = 10.dp),
            style = TeddType.bodyLg, color = TeddTokens.ink,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp)
                .clip(RoundedCornerShape(TeddTokens.RSm))
                .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.RSm))
                .padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TeddType.bodyLg.copy(color = TeddTokens.ink, fontSize = 14.sp, lineHeight = 21.sp),
                cursorBrush = SolidColor(TeddTokens.limeStrong),
                decorationBox = { inner ->
                    if (text.isEmpty()) {
                        Text(
                            "Ce que la tentative t'a appris, en une ou deux phrases…",
                            color = TeddTokens.inkSubtle, fontSize = 14.sp, style = TeddType.bodyLg,
                        )
                    }
                    inner()
                },
            )
        }
        // No attempt number is passed to the repository, so the number shown in the header is only
        // derived for display.
        fun save() {
            val t = text.trim()
            // Trimming means whitespace-only input saves nothing, which matches the button being
            // disabled for blank text.
            if (t.isEmpty()) return
            scope.launch { repos.reflections.record(objective.id, t, deadline) }
            // The core fact is recorded right away, without waiting for the database write
            // launched above, and uses the trimmed text.
            core?.record("1ebb51ce-dca7-49b5-b657-401e32ca348d", CoreFacts.growthReflection(objective.id, t))
            // Clearing the draft immediately leaves the field empty even if the write is still
            // running.
            text = ""
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button is disabled for blank text, and save() repeats the same check.
            TeddButton(
                "Enregistrer la réflexion", ::save,
                kind = TeddButtonKind.Primary, size = TeddButtonSize.Sm,
                enabled = text.isNotBlank(),
            )
            // The same button works in two steps: the first press opens the date picker, and a
            // second press keeps the objective with its deadline removed.
            TeddButton(
                if (pickingDeadline) "Garder sans échéance" else "Nouvelle échéance",
                {
                    if (pickingDeadline) {
                        // Passing null removes the deadline. If the recomposed objective then has
                        // no deadline, the whole block stops rendering.
                        scope.launch { repos.setObjectiveDeadline(objective, null) }
                        pickingDeadline = false
                    } else {
                        pickingDeadline = true
                    }
                },
                kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm,
            )
        }
        if (pickingDeadline) {
            // The value is always empty, so this field only captures a new pick. minDate stops
            // dates before today from being chosen.
            TeddDateField(
                label = null,
                value = "",
                onValueChange = { picked ->
                    if (picked.isNotBlank()) {
                        scope.launch { repos.setObjectiveDeadline(objective, picked) }
                        pickingDeadline = false
                    }
                },
                placeholder = "Choisir la nouvelle échéance",
                minDate = TeddDates.todayIso,
                modifier = Modifier.padding(top = 10.dp),
                clearable = false,
            )
        }
        if (reflections.isNotEmpty()) {
            Column(
                modifier = Modifier.padding(top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Sorting by attempt in descending order lists the latest reflection first,
                // whatever order the repository emits them in.
                reflections.sortedByDescending { it.attempt }.forEach { r ->
                    Column {
                        Text("Tentative n°${r.attempt}", style = TeddType.overline, color = TeddTokens.inkMuted)
                        Text("« ${r.text} »", style = TeddType.bodyLg, color = TeddTokens.inkMuted, fontSize = 14.sp, lineHeight = 21.sp)
                    }
                }
            }
        }
        // This note is always shown, whether or not any reflection has been saved.
        Text(
            "Aucune pénalité. L'objectif reste ouvert.",
            modifier = Modifier.padding(top = 10.dp),
            color = TeddTokens.inkMuted, fontSize = 11.5.sp,
        )
    }
}
