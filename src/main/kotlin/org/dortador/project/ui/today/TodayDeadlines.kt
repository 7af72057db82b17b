/*
 * Builds the deadline reminders for the Today screen and draws them in one card. deadlineReminders
 * and loanReminders each keep only live records, turn the due date into a SkillDeadline label
 * against today, drop entries that need no reminder, and sort by label.days, lowest first.
 * TodayDeadlinesCard shows skill reminders first, then loan reminders, each as a ReminderLine row.
 */
package org.dortador.project.ui.today

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valriza.db.Loan
import com.valriza.db.Loan_payment
import com.valriza.db.Skill

import org.dortador.project.core.CoreSnapshot
import org.dortador.project.db.repo.LoanMath
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.finance.fmtMoney
import org.dortador.project.ui.skills.DeadlineTone
import org.dortador.project.ui.skills.SkillDeadline

/** Échéances à surveiller : compétences non archivées dont la date limite demande un rappel, triées par jours restants. */
fun deadlineReminders(
    skills: List<Skill>, snapshot: CoreSnapshot?, today: String,
): List<DeadlineReminder> =
    skills.filter { it.archived == 0L }
        .mapNotNull { s ->
            val lbl = SkillDeadline.label(s.deadline, today) ?: return@mapNotNull null
            // Skills with no label, or a label that needs no reminder, are left out entirely.
            if (!SkillDeadline.needsReminder(lbl)) return@mapNotNull null
            val heures = snapshot?.competenceOf(s.id)
            // hoursLeft stays null when there is no snapshot or no entry for the skill; otherwise,
            // for example, a target of 40 with 28 hours logged gives 12.
            val hoursLeft = heures?.let { s.target_hours - it.heures }
            DeadlineReminder(s, lbl, SkillDeadline.reminder(lbl, hoursLeft))
        }
        .sortedBy { it.label.days }

/** Prêts/dettes ouverts dont l'échéance demande un rappel, triés par jours restants. */
fun loanReminders(
    loans: List<Loan>, payments: List<Loan_payment>, today: String,
): List<LoanReminder> =
    loans
        .filter { it.is_deleted == 0L && it.status == "open" }
        .mapNotNull { l ->
            val lbl = SkillDeadline.label(l.due_date, today) ?: return@mapNotNull null
            // Loans are filtered like skills, so only open, undeleted loans with a reminder-worthy
            // due date remain.
            if (!SkillDeadline.needsReminder(lbl)) return@mapNotNull null
            // The remaining amount is worked out from the payment list, not from the loan row
            // alone.
            val rem = LoanMath.remaining(l, payments)
            val cur = fmtMoney(rem, l.currency, true)
            // Any direction other than "lent" is shown as money to give back.
            val sens = if (l.direction == "lent") "à recevoir" else "à rendre"
            LoanReminder(l, lbl, "${lbl.text} · $cur $sens")
        }
        .sortedBy { it.label.days }

/** Carte « Échéances » de l'Aujourd'hui (objectifs + prêts/dettes) — n'apparaît que s'il y a des rappels. */
@Composable
fun TodayDeadlinesCard(
    reminders: List<DeadlineReminder>,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    loans: List<LoanReminder> = emptyList(),
    onOpenFinance: () -> Unit = {},
) {
    // With both lists empty the card is not drawn at all.
    if (reminders.isEmpty() && loans.isEmpty()) return
    TeddCard(modifier = modifier, title = "Échéances", icon = "flag", iconColor = TeddTokens.danger) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Skill rows use onOpen and loan rows use onOpenFinance, so each row leads to its own
            // screen.
            reminders.forEach { r -> ReminderLine(r.skill.name, r.text, r.label.tone, onOpen) }
            loans.forEach { r ->
                val titre = if (r.loan.direction == "lent")
                    "Prêt à ${r.loan.counterparty}" else "Dette envers ${r.loan.counterparty}"
                ReminderLine(titre, r.text, r.label.tone, onOpenFinance)
            }
        }
    }
}

@Composable
private fun ReminderLine(name: String, text: String, tone: DeadlineTone, onOpen: () -> Unit) {
    // remember keeps the same interaction source across recompositions; with indication null the
    // click shows no visual feedback.
    val src = remember { MutableInteractionSource() }
    Row(
        Modifier.fillMaxWidth().clickable(interactionSource = src, indication = null, onClick = onOpen).padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the name whatever width is left and maxLines keeps it to one line, so
        // the status text beside it keeps its full width.
        Text(name, modifier = Modifier.weight(1f), color = TeddTokens.ink,
            fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        // Only the Past tone gets the danger colour; every other tone is muted.
        val c = if (tone == DeadlineTone.Past) TeddTokens.danger else TeddTokens.inkMuted
        Text(text, color = c, fontSize = 11.sp, style = TeddType.mono)
    }
}
