/*
 * Three full-window dialogs make up a step-by-step craving flow, all reading and writing one
 * shared HabitsModel. The first step names the craving, either by typing or by tapping a known
 * habit, and moves on by setting model.step to CravingStep.Describing. The second step collects
 * free-text sensations, body zones and an intensity, then closes through model.record(false) for
 * "gave in" or model.record(true) for "got through". The third step shows guidance picked from
 * model.dominantZone along with global counters, and ends with model.finish. HabitTallies is
 * separate: it draws one card per habit with its counts, a rate bar and an optional daily
 * validation button.
 */
package org.dortador.project.ui.habits

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.dortador.project.ui.DecisionOption
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddConsigne
import org.dortador.project.ui.TeddDecision
import org.dortador.project.ui.TeddFilterChip
import org.dortador.project.ui.TeddFineProgress
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTagTone
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** Le composeur « J'ai une envie », affiché en Dialog.
    Étape 1 — on nomme l'envie. */
@Composable
fun CravingNamingScreen(model: HabitsModel) {
    // Turning off usePlatformDefaultWidth lets the fillMaxSize content span the whole window
    // instead of the platform's narrow dialog width. Dismissing by back press or an outside tap
    // calls model.cancel, the same action as the Annuler button below.
    Dialog(
        onDismissRequest = model::cancel,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        TeddConsigne(
            eyebrow = "J'ai une envie",
            text = "De quoi as-tu envie, là, maintenant ?",
            modifier = Modifier.fillMaxSize(),
        ) {
            // Champ libre sans icône de loupe.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(TeddTokens.RMd))
                    .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.RMd))
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The field is fully controlled by model.habit, and each keystroke is written back
                // to it. Because of this, a habit set through pickHabit also shows up here as
                // text. singleLine stops Enter from inserting a line break.
                BasicTextField(
                    value = model.habit,
                    onValueChange = { model.habit = it },
                    singleLine = true,
                    textStyle = TeddType.bodyLg.copy(color = TeddTokens.ink, fontSize = 17.sp),
                    cursorBrush = SolidColor(TeddTokens.limeStrong),
                    modifier = Modifier.fillMaxWidth(),
                    decorationBox = { inner ->
                        if (model.habit.isEmpty()) {
                            // The placeholder is drawn only while habit is empty, and it is drawn
                            // before inner() so the cursor paints on top of it.
                            Text(
                                "Sucre, écrans, cigarette…",
                                style = TeddType.bodyLg,
                                color = TeddTokens.inkSubtle,
                                fontSize = 17.sp,
                            )
                        }
                        inner()
                    },
                )
            }

            // Puces : habitudes connues (8 au plus).
            if (model.knownHabits.isNotEmpty()) {
                // The whole chip row is left out when there are no known habits, so no empty
                // spaced row takes up room.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Only the first eight entries appear, in list order; with twelve known
                    // habits, the last four are not shown. selected is always false because these
                    // chips are shortcuts that call pickHabit, not toggles.
                    model.knownHabits.take(8).forEach { h ->
                        HabitChip(label = h, selected = false, onClick = { model.pickHabit(h) })
                    }
                }
            }

            // The button stays disabled while model.canSubmit is false. Moving to the next step
            // means assigning model.step directly, not calling a model method.
            TeddButton(
                text = "Continuer",
                onClick = { model.step = CravingStep.Describing },
                kind = TeddButtonKind.Primary,
                size = TeddButtonSize.Lg,
                enabled = model.canSubmit,
                modifier = Modifier.fillMaxWidth(),
            )
            // This does the same thing as dismissing the dialog.
            TeddButton(
                text = "Annuler",
                onClick = model::cancel,
                kind = TeddButtonKind.Ghost,
                size = TeddButtonSize.Md,
            )
        }
    }
}

/** Étape 2 — on note sensations, zones, intensité, puis l'issue de l'envie. */
@Composable
fun CravingDescribingScreen(model: HabitsModel) {
    // Dismissing this dialog also goes through model.cancel, like step 1, not through record.
    Dialog(
        onDismissRequest = model::cancel,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Étape 2 — le corps parle.
        TeddConsigne(
            eyebrow = "Envie · ${model.habit}",
            text = "Où la sens-tu, et à quel point ?",
            modifier = Modifier.fillMaxSize(),
            centered = false,
        ) {
            // Sensations libres.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 84.dp)
                    .clip(RoundedCornerShape(TeddTokens.RMd))
                    .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.RMd))
                    .padding(14.dp),
            ) {
                // This field has no singleLine, so sensations can run over several lines; the
                // surrounding box starts at 84dp tall and grows with the text.
                BasicTextField(
                    value = model.sensations,
                    onValueChange = { model.sensations = it },
                    textStyle = TeddType.bodyLg.copy(
                        color = TeddTokens.ink,
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                    ),
                    cursorBrush = SolidColor(TeddTokens.limeStrong),
                    modifier = Modifier.fillMaxWidth(),
                    decorationBox = { inner ->
                        if (model.sensations.isEmpty()) {
                            // This placeholder follows the same rule as step 1: it shows only
                            // while sensations is empty and sits under the cursor.
                            Text(
                                "Brûlure dans l'estomac, gorge nouée…",
                                style = TeddType.bodyLg,
                                color = TeddTokens.inkSubtle,
                                fontSize = 15.sp,
                            )
                        }
                        inner()
                    },
                )
            }

            // Zones du corps.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each zone chip takes its selected state from model.zones, so a tap calls
                // toggleZone and the highlight comes from the model on the next recomposition, not
                // from local state.
                BODY_ZONES.forEach { z ->
                    HabitChip(
                        label = z,
                        selected = model.zones.contains(z),
                        onClick = { model.toggleZone(z) },
                    )
                }
            }

            // Intensité, de 1 à 10.
            IntensityRow(
                value = model.intensity,
                onChange = { model.intensity = it },
            )

            // This note is static text only; nothing in this screen depends on it.
            Text(
                "Plus la description est fine, plus l'envie perd de sa force. Rien n'est noté.",
                color = TeddTokens.inkMuted,
                fontSize = 12.5.sp,
            )

            Spacer(Modifier.height(4.dp))

            // Décision : cédé ou traversé.
            TeddDecision(
                DecisionOption("J'ai cédé", "c'est un fait, pas un échec"),
                DecisionOption("J'ai traversé", "l'envie est passée"),
                { model.record(false) },
                { model.record(true) },
                Modifier.fillMaxWidth(),
            )

            // Cancel is offered next to the decision so the user can leave without recording
            // either outcome.
            TeddButton(
                text = "Annuler",
                onClick = model::cancel,
                kind = TeddButtonKind.Ghost,
                size = TeddButtonSize.Md,
            )
        }
    }
}

/** Étape 3 — guidance somatique + compteurs. */
@Composable
fun CravingGuidanceScreen(model: HabitsModel) {
    // title and hint come from somaticGuidance(model.dominantZone) and are worked out before the
    // Dialog, so the eyebrow and the instruction always belong to the same zone.
    val (title, hint) = somaticGuidance(model.dominantZone)
    // Here dismissal calls model.finish rather than cancel, so a back press or outside tap ends
    // this step exactly like the Terminer button.
    Dialog(
        onDismissRequest = model::finish,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        TeddConsigne(
            eyebrow = title,
            text = hint,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Cercle de respiration.
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .clip(CircleShape)
                    .background(TeddTokens.limeSoft, CircleShape)
                    .border(2.dp, TeddTokens.limeStrong, CircleShape),
            )
            // The circle above is a fixed 120dp disc with no animation, so the breathing rhythm is
            // given only by this text.
            Text("inspire 4 · expire 6", style = TeddType.monoSm, color = TeddTokens.inkMuted)

            Spacer(Modifier.height(6.dp))

            // Compteurs globaux.
            Row(
                horizontalArrangement = Arrangement.spacedBy(28.dp),
            ) {
                // These are global totals read from the model, not the per-habit figures that
                // HabitTallies shows.
                TallyNumber(label = "observations", value = "${model.totalObservations}")
                TallyNumber(label = "traversées", value = "${model.totalCrossings}")
            }

            TeddButton(
                text = "Terminer",
                onClick = model::finish,
                kind = TeddButtonKind.Primary,
                size = TeddButtonSize.Lg,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Compteurs par habitude : observations, traversées, journées tenues.
 */
@Composable
fun HabitTallies(
    tallies: List<HabitTally>,
    modifier: Modifier = Modifier,
    /** Indique si l'habitude a déjà été tenue aujourd'hui. */
    validatedToday: (String) -> Boolean = { false },
    /** Valide la journée pour une habitude ; null masque le bouton. */
    onValidate: ((String) -> Unit)? = null,
) {
    // An empty list draws nothing at all, not even the "PAR HABITUDE" heading.
    if (tallies.isEmpty()) return
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("PAR HABITUDE", style = TeddType.overline, color = TeddTokens.inkMuted)
        tallies.forEach { t ->
            val done = validatedToday(t.habit)
            // Each tally gets its own card, and done is read once per card from validatedToday.
            TeddCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only the first character is upper-cased, and only for display, so "sucre"
                    // shows as "Sucre". The callbacks still receive the unchanged t.habit.
                    Text(
                        t.habit.replaceFirstChar { it.uppercase() },
                        style = TeddType.title2,
                        color = TeddTokens.ink,
                        modifier = Modifier.weight(1f),
                    )
                    // The default validatedToday always returns false, so a caller that does not
                    // pass one never sees this tag.
                    if (done) {
                        TeddTag(
                            text = "Tenue aujourd'hui",
                            tone = TeddTagTone.Success,
                            icon = "check",
                        )
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                ) {
                    // The three counters share the row equally, each at weight 1.
                    TallyNumber(
                        label = "observées",
                        value = "${t.observations}",
                        modifier = Modifier.weight(1f),
                    )
                    TallyNumber(
                        label = "traversées",
                        value = "${t.crossings}",
                        modifier = Modifier.weight(1f),
                    )
                    TallyNumber(
                        label = "journées tenues",
                        value = "${t.validations}",
                        modifier = Modifier.weight(1f),
                    )
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "DÉSENCHANTEMENT ESTIMÉ",
                            style = TeddType.overline,
                            color = TeddTokens.inkMuted,
                            modifier = Modifier.weight(1f),
                        )
                        // crossingRate is shown as-is with a percent sign, so the caller supplies
                        // it already on a 0–100 scale.
                        Text("${t.crossingRate} %", style = TeddType.mono, color = TeddTokens.inkMuted, fontSize = 12.sp)
                    }
                    // Dividing by 100f turns the percentage into the 0..1 fraction the bar
                    // expects; for example, a rate of 40 gives 0.4.
                    TeddFineProgress(fraction = t.crossingRate / 100f, height = 8.dp)
                }
                // The button appears only when the caller passed onValidate and the habit is not
                // yet validated today. Once validatedToday turns true, the tag above takes the
                // button's place.
                if (onValidate != null && !done) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp),
                    ) {
                        TeddButton(
                            text = "J'ai tenu aujourd'hui",
                            onClick = { onValidate(t.habit) },
                            kind = TeddButtonKind.Secondary,
                            size = TeddButtonSize.Md,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
}

/**
 * TallyNumber shows a pre-formatted value in large numerals above its label, which is upper-cased
 * for display. The caller's modifier is passed through so it can set weights.
 */
@Composable
private fun TallyNumber(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            value,
            style = TeddType.numeral.copy(fontSize = 24.sp, lineHeight = 28.sp),
            color = TeddTokens.ink,
        )
        Text(
            label.uppercase(),
            style = TeddType.overline,
            color = TeddTokens.inkMuted,
        )
    }
}

/**
 * HabitChip only forwards to TeddFilterChip, which keeps chip styling in one place for both the
 * known-habit chips and the zone chips.
 */
@Composable
private fun HabitChip(label: String, selected: Boolean, onClick: () -> Unit) {
    TeddFilterChip(label = label, selected = selected, onClick = onClick)
}

/**
 * IntensityRow draws ten pills numbered 1 to 10; pill k is filled when k is at most value, and
 * tapping it calls onChange(k). Tapping the seventh pill sets 7, so the first seven fill. The
 * pills cannot set a value below 1; a value of 0 leaves every pill unfilled, while the number on
 * the right still shows 0.
 */
@Composable
private fun IntensityRow(value: Int, onChange: (Int) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each pill has weight 1, so the ten pills share the width left of the number equally.
        // indication = null removes the press ripple, and each pill remembers its own interaction
        // source.
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (1..10).forEach { k ->
                // Pilules d'intensité.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(22.dp)
                        .clip(CircleShape)
                        .background(if (k <= value) TeddTokens.limeStrong else TeddTokens.surfaceSunken, CircleShape)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { onChange(k) },
                        ),
                )
            }
        }
        // The number on the right echoes value as given, even when it falls outside 1..10.
        Text(
            "$value",
            style = TeddType.numeral.copy(fontSize = 22.sp, lineHeight = 26.sp),
            color = TeddTokens.ink,
        )
    }
}
