/*
 * Builds the Today screen as a dashboard. A header comes first, then an optional quick-capture row
 * and the deadline card, then a bento grid of tiles. All of them read one shared TodayModel, and
 * the app settings from LocalAppSettings. The header's "Tâche" button flips model.quickOpen, which
 * decides whether TodayQuickCapture is composed. Every navigation request goes out through the
 * single onNavigate callback with a Section. The tiles are private composables that receive the
 * model, or parts of it, with a bentoSpan modifier. In the grid the spans are 7+5, then 4+4+4,
 * then 12 for the optional reaction feed.
 */
package org.dortador.project.ui.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Task
import org.dortador.project.core.CoreReaction
import org.dortador.project.ui.LocalAppSettings
import org.dortador.project.ui.TeddAmount
import org.dortador.project.ui.TeddAmountSize
import org.dortador.project.ui.TeddBento
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddCardTone
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddMeta
import org.dortador.project.ui.TeddScreenHeader
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTagTone
import org.dortador.project.ui.TeddTaskItem
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.bentoSpan
import org.dortador.project.ui.nav.Section

@Composable
private fun BentoTag() {
  TeddTag(text = "Aujourd'hui", icon = "check")
}

/**
 * Écran Aujourd'hui présenté en grille de tuiles.
 */
@Composable
fun TodayBento(
    model: TodayModel,
    coreLabel: String?,
    reactions: List<CoreReaction>,
    onDismissReaction: (CoreReaction) -> Unit,
    onNavigate: (Section) -> Unit,
    deadlines: List<DeadlineReminder> = emptyList(),
    loanDeadlines: List<LoanReminder> = emptyList(),
) {
    // The settings object supplies the user name for the greeting, the hideBalance flag and
    // applyHideBalance. The finance tile's eye therefore toggles state held in settings, not in
    // this composable.
    val s = LocalAppSettings.current

    // The header, the optional capture row and the deadline card stack above the grid, with
    // TeddSpace.s6 between each of them.
    Column(
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s6),
    ) {
        // ---- En-tête ----
        TeddScreenHeader(
            overline = greetingForUser(s.userName),
            title = shortFriendlyToday() + " · " + fmtTime(),
            subtitle = todayTagline(model.pool.size),
            large = true,
            actions = {
                TeddButton("Tâche", { model.quickOpen = !model.quickOpen }, icon = "plus")
                TeddButton("Session Focus", { onNavigate(Section.Focus) },
                    kind = TeddButtonKind.Primary, icon = "play")
            },
        )

        // ---- Capture rapide dépliable ----
        if (model.quickOpen) TodayQuickCapture(model, 0.dp)

        // ---- Rappels d'échéance ----
        TodayDeadlinesCard(deadlines, { onNavigate(Section.Skills) },
            loans = loanDeadlines, onOpenFinance = { onNavigate(Section.Finance) })

        // The bento spans are grouped so that each row adds up to 12: tasks 7 plus recommendation
        // 5, then focus, finance and numbers at 4 each, then the feed alone at 12.
        TeddBento {
            // Ticking a row calls model.toggleTask with that task. The tile's "Liste du jour"
            // action goes to the Focus section.
            TodayTasksTile(model.pool, { model.toggleTask(it) }, { onNavigate(Section.Focus) }, Modifier.bentoSpan(7))

            // Both actions go to Focus, the alternate one included. A non-null coreLabel replaces
            // the minutes and context in the recommendation's eyebrow.
            TodayRecommendation(
                model.recommendation,
                onStart = { onNavigate(Section.Focus) },
                onAlternate = { onNavigate(Section.Focus) },
                modifier = Modifier.bentoSpan(5),
                coreLabel = coreLabel,
            )

            TodayFocusTile(model, { onNavigate(Section.Focus) }, Modifier.bentoSpan(4))

            // The hidden flag comes from settings, and the toggle writes back the negated value
            // through applyHideBalance.
            TodayFinanceTile(
                model = model,
                hidden = s.hideBalance,
                onToggleHidden = { s.applyHideBalance(!s.hideBalance) },
                onOpen = { onNavigate(Section.Finance) },
                modifier = Modifier.bentoSpan(4),
            )

            TodayNumbersTile(
                model = model,
                onReview = { onNavigate(Section.Focus) },
                onHabits = { onNavigate(Section.Habits) },
                modifier = Modifier.bentoSpan(4),
            )

            // ---- Retours du cœur (n'apparaît que s'il y en a) ----
            if (reactions.isNotEmpty()) {
                // The feed card is composed only when there is at least one reaction.
                // TodayReactionFeed also returns early on an empty list, so the card never shows
                // an empty body.
                TeddCard(
                    modifier = Modifier.bentoSpan(12),
                    title = "Le fil du jour",
                    icon = "inbox",
                    iconColor = TeddTokens.modInbox,
                ) {
                    TodayReactionFeed(reactions, onDismissReaction)
                }
            }
        }
    }
}

/**
 * Maps the task's parent_kind to a source label. "milestone" and "project" get their own labels,
 * and any other value, including null, falls to "Tâche libre".
 */
private fun Task.sourceName(): String = when (parent_kind) {
    "milestone" -> "Objectif"
    "project" -> "Projet"
    else -> "Tâche libre"
}

// ============================================================================
// Tuile "Tâches du jour"
// ============================================================================

@Composable
private fun TodayTasksTile(
    tasks: List<Task>,
    onToggle: (Task) -> Unit,
    onOpenFocus: () -> Unit,
    modifier: Modifier,
) {
    TeddCard(
        modifier = modifier,
        title = "Tâches du jour",
        icon = "today",
        iconColor = TeddTokens.modToday,
        action = {
            TeddButton("Liste du jour", onOpenFocus, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
        },
    ) {
        // With no tasks the tile shows only an empty-state message, with no list and no overflow
        // line.
        if (tasks.isEmpty()) {
            TeddEmptyState(
                title = "Aucune tâche pour aujourd'hui",
                message = "Ajoute une tâche, ou choisis-en une dans tes objectifs et tes projets.",
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            Column {
                // At most six rows are drawn. For example, nine tasks give six rows plus the
                // overflow caption, "et 3 de plus".
                tasks.take(6).forEach { t ->
                    val daysLeft = daysLeft(t.due_date)
                    // daysLeft drives the overdue flag: a negative count marks the row overdue,
                    // and a null count, meaning no date, never does. A blank due_date is turned
                    // into a null due label instead of being formatted.
                    TeddTaskItem(
                        title = t.title,
                        done = t.status == "done",
                        onToggle = { onToggle(t) },
                        due = t.due_date?.takeIf { it.isNotBlank() }?.let { fmtDueShort(it) },
                        isOverdue = daysLeft != null && daysLeft < 0,
                        meta = buildList {
                            // The source label is always the first meta entry. The estimate is
                            // added after it, with the "focus" icon, only when estimated_minutes
                            // is non-null.
                            add(TeddMeta(t.sourceName()))
                            t.estimated_minutes?.let { add(TeddMeta("$it min", "focus")) }
                        },
                        dotColor = if (t.priority == "high") TeddTokens.danger else null,
                    )
                }
                // The caption reports how many tasks are beyond the first six, so it counts the
                // same list that take(6) trimmed.
                if (tasks.size > 6) {
                    Text(
                        "et ${tasks.size - 6} de plus dans la liste du jour",
                        color = TeddTokens.inkMuted,
                        style = TeddType.caption,
                        modifier = Modifier.padding(start = TeddSpace.s3, top = TeddSpace.s2),
                    )
                }
            }
        }
    }
}

// ============================================================================
// Tuile "Focus du jour"
// ============================================================================

@Composable
private fun TodayFocusTile(
    model: TodayModel,
    onOpen: () -> Unit,
    modifier: Modifier,
) {
    // The "En cours" tag appears as soon as any focus minutes are recorded today
    // (focusMinutesToday > 0). Otherwise the card has no action.
    TeddCard(
        modifier = modifier,
        title = "Focus",
        icon = "focus",
        iconColor = TeddTokens.modFocus,
        action = if (model.focusMinutesToday > 0)
            ({ TeddTag(text = "En cours", tone = TeddTagTone.Brand, icon = "focus") }) else null,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Today's minutes are drawn large, with the unit caption aligned to the row's bottom.
            // The 5.dp bottom padding lifts the smaller texts toward the big numeral's baseline.
            Text(model.focusMinutesToday.toString(), color = TeddTokens.ink, style = TeddType.amountLg)
            Text(
                "min aujourd'hui",
                color = TeddTokens.inkMuted,
                style = TeddType.caption,
                modifier = Modifier.padding(bottom = 5.dp),
            )
            // The weighted spacer pushes the seven-day total to the right edge of the row.
            Spacer(Modifier.weight(1f))
            // The weekly total is the plain sum of model.focusMin7. For example, [30, 0, 45, 0, 0,
            // 20, 0] gives "95 min sur 7 jours".
            Text(
                "${model.focusMin7.sum()} min sur 7 jours",
                color = TeddTokens.inkMuted,
                style = TeddType.monoSm,
                modifier = Modifier.padding(bottom = 5.dp),
            )
        }

        // The bars use the same focusMin7 list as the total above, labelled with model.weekLabels,
        // so the bars and the sum always agree.
        FocusMinutesBars(
            minutes = model.focusMin7,
            height = 72.dp,
            labels = model.weekLabels,
        )

        TeddButton(
            "Démarrer une session",
            onOpen,
            modifier = Modifier.fillMaxWidth(),
            icon = "play",
        )
    }
}

// ============================================================================
// Tuile "Finance"
// ============================================================================

@Composable
private fun TodayFinanceTile(
    model: TodayModel,
    hidden: Boolean,
    onToggleHidden: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier,
) {
    // model.courant may be null. The tile then shows the name "Compte courant" and a balance of 0.
    val account = model.courant
    // monthStats is destructured as (income, spent), so its first component must be the income
    // figure.
    val (income, spent) = model.monthStats
    TeddCard(
        modifier = modifier,
        title = "Finance",
        icon = "finance",
        iconColor = TeddTokens.modFinance,
        tone = TeddCardTone.Sunken,
        action = {
            TeddIconButton(onClick = onToggleHidden) {
                // The eye icon reflects the current hidden state. The tap itself is handled by
                // onToggleHidden.
                TeddIcon(if (hidden) "eye-off" else "eye", size = 16.dp, tint = TeddTokens.inkMuted)
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
            Text(
                text = account?.name ?: "Compte courant",
                color = TeddTokens.inkMuted,
                style = TeddType.caption,
            )
            // While hidden, the balance is replaced by a fixed dotted placeholder, so no digits
            // are composed.
            if (hidden) {
                Text("• • • • •", color = TeddTokens.ink, style = TeddType.amountLg)
            } else {
                TeddAmount(cents = account?.balance ?: 0L, size = TeddAmountSize.Lg)
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s5),
            verticalAlignment = Alignment.Top,
        ) {
            // Income is passed with signed = true, so TeddAmount is asked to show a sign. The
            // label carries the current month's name.
            MonthFigure(
                label = "Entrées · ${currentMonthName()}",
                value = income,
                hidden = hidden,
                modifier = Modifier.weight(1f),
                signed = true,
            )
            // spent is negated before display, so outgoing money reads as a negative amount. For
            // example, spent 12_000 is shown as -12_000.
            MonthFigure(
                label = "Sorties · ${currentMonthName()}",
                value = -spent,
                hidden = hidden,
                modifier = Modifier.weight(1f),
            )
        }

        // The weighted spacer pushes the "Ouvrir Finance" button to the bottom of the card when
        // the card is taller than its content.
        Spacer(Modifier.weight(1f))
        TeddButton("Ouvrir Finance", onOpen,
            modifier = Modifier.fillMaxWidth())
    }
}

/**
 * One monthly figure: a one-line muted label above either a masked placeholder or a TeddAmount.
 * signed defaults to false, so only callers that opt in get a sign.
 */
@Composable
private fun MonthFigure(
    label: String,
    value: Long,
    hidden: Boolean,
    modifier: Modifier,
    signed: Boolean = false,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(label, color = TeddTokens.inkMuted, style = TeddType.caption, maxLines = 1)
        if (hidden) {
            Text("• • •", color = TeddTokens.ink, style = TeddType.amount)
        } else {
            TeddAmount(cents = value, signed = signed)
        }
    }
}

// ============================================================================
// Tuile "Le jour en chiffres"
// ============================================================================

@Composable
private fun TodayNumbersTile(
    model: TodayModel,
    onReview: () -> Unit,
    onHabits: () -> Unit,
    modifier: Modifier,
) {
    TeddCard(
        modifier = modifier,
        title = "Le jour en chiffres",
        icon = "trend",
        iconColor = TeddTokens.modHabits,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
            // Zero crossings are shown as a dash, not "0".
            Figure("Envies traversées", if (model.crossingsToday > 0) model.crossingsToday.toString() else "—")
            // A null rationalRateMonth shows a dash. Otherwise the value gets a percent suffix,
            // for example 72 becomes "72 %".
            Figure(
                "Décisions réfléchies ce mois",
                model.rationalRateMonth?.let { "$it %" } ?: "—",
            )
            // The due-card count follows the same rule: zero shows a dash.
            Figure("Cartes à réviser", if (model.cardsDue > 0) model.cardsDue.toString() else "—")
        }

        Spacer(Modifier.weight(1f))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        ) {
            // "Réviser" is composed only when cards are due. Without it, the weighted "J'ai une
            // envie" button is alone in the row and takes the full width.
            if (model.cardsDue > 0) {
                TeddButton("Réviser", onReview, icon = "cards", modifier = Modifier.weight(1f))
            }
            TeddButton("J'ai une envie", onHabits, kind = TeddButtonKind.Ghost,
                modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun Figure(label: String, value: String) {
    // One label and value pair. The weighted label takes all the free width, which pushes the
    // value to the right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = TeddTokens.inkMuted, style = TeddType.body, modifier = Modifier.weight(1f))
        Text(value, color = TeddTokens.ink, style = TeddType.amount)
    }
}
