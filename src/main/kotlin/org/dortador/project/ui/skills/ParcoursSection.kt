/*
 * Draws a skill's parcours: a header with the count of done steps, an optional button to repair
 * the core, a caption of the core's minutes, then one row per step. ParcoursSection reads the
 * steps and the core from SkillsModel, and tells each StepRow whether its step is the current one.
 * StepRow reads the model's openSteps and revealed to choose between the expanded and the
 * collapsed view and to pick the highlight. Clicking a row's header calls model.toggleStep.
 * Expanded rows list the leaf tasks through TaskLine and pass onStartFocus along to it.
 */
package org.dortador.project.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Task
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * The skill's parcours: each step with its progress (done leaves, minutes against the plan), the
 * step in progress marked, its leaves to tick or to start in focus; the core's view of it, and
 * the repair that brings the core up to date.
 */
@Composable
fun ParcoursSection(st: SkillStats, model: SkillsModel, compact: Boolean, onStartFocus: (Task, Int) -> Unit) {
    val steps = model.parcoursOf(st.skill.id)
    // An empty parcours draws nothing, not even the header.
    if (steps.isEmpty()) return
    val core = model.coreParcoursOf(st.skill.id)
    // The step in progress is the first one not done.
    val current = steps.firstOrNull { !it.done }?.step?.id
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val done = steps.count { it.done }
            Text("PARCOURS · $done / ${steps.size} étapes", Modifier.weight(1f), style = TeddType.overline, color = TeddTokens.inkMuted)
            // The repair button depends only on coreSnapshot. The core caption below shows
            // whenever coreParcoursOf returns a non-null value.
            if (model.coreSnapshot != null) {
                TeddButton("Réparer dans le cœur", model::repairCoreParcours, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "refresh")
            }
        }
        core?.let {
            // Minutes are cut to Int before formatHours. The palier suffix is added only when
            // palierAtteint is set.
            Text(
                "Cœur : ${formatHours(it.minutesFaites.toInt())} / ${formatHours(it.minutesPrevues.toInt())}" +
                    (it.palierAtteint?.let { p -> " · palier $p" } ?: ""),
                style = TeddType.caption, color = TeddTokens.inkMuted,
            )
        }
        // Each row is marked current by comparing its step id with current.
        steps.forEach { s -> StepRow(s, model, s.step.id == current, compact, onStartFocus) }
    }
}

@Composable
private fun StepRow(s: ParcoursStepStats, model: SkillsModel, isCurrent: Boolean, compact: Boolean, onStartFocus: (Task, Int) -> Unit) {
    val open = s.step.id in model.openSteps
    // revealed holds a string key, and the row is tinted limeSoft only when that key equals
    // "step:" followed by this step's id.
    val revealed = model.revealed == "step:${s.step.id}"
    Column(
        Modifier.fillMaxWidth()
            .background(if (revealed) TeddTokens.limeSoft else TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rMd))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().clickable { model.toggleStep(s.step.id) },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Done steps show the check, the step in progress the play icon.
            Box(
                Modifier.size(20.dp).background(
                    when {
                        // done is tested before isCurrent, so a done step takes the ink colour
                        // whatever isCurrent says.
                        s.done -> TeddTokens.ink
                        isCurrent -> TeddTokens.lime
                        else -> TeddTokens.surface
                    },
                    CircleShape,
                ),
                contentAlignment = Alignment.Center,
            ) {
                when {
                    // The second call runs what the icon getter returns. A step that is neither
                    // done nor current gets an empty circle.
                    s.done -> ParcoursSectionSingletons.doneStepIcon()()
                    isCurrent -> ParcoursSectionSingletons.currentStepIcon()()
                }
            }
            // In compact layout the title may wrap to two lines instead of one.
            Text(
                "${s.step.code} · ${s.step.title}",
                Modifier.weight(1f),
                style = TeddType.bodyStrong, color = TeddTokens.ink, maxLines = if (compact) 2 else 1,
            )
            Text("${s.doneCount}/${s.totalCount}", style = TeddType.caption, color = TeddTokens.inkMuted)
            Text("${s.percent} %", style = TeddType.caption, color = TeddTokens.inkMuted)
        }
        // Progress against the planned minutes.
        Box(Modifier.fillMaxWidth().height(4.dp).background(TeddTokens.line, RoundedCornerShape(2.dp))) {
            // The fill width is percent over 100, so 45 % fills 0.45 of the track.
            Box(Modifier.fillMaxWidth(s.percent / 100f).height(4.dp).background(TeddTokens.limeStrong, RoundedCornerShape(2.dp)))
        }
        if (open) {
            // A null or blank summary is skipped, and only the leaves are listed.
            s.step.summary?.takeIf { it.isNotBlank() }?.let { Text(it, style = TeddType.caption, color = TeddTokens.inkMuted) }
            s.leaves.forEach { t -> TaskLine(model, t, onStartFocus) }
        } else {
            // A collapsed row shows only the next task's title, or nothing when nextTask is null.
            s.nextTask?.let { Text("Prochaine : ${it.title}", style = TeddType.caption, color = TeddTokens.inkSubtle, maxLines = 1) }
        }
    }
}
