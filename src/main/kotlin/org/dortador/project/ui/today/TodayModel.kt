package org.dortador.project.ui.today

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.valriza.db.Craving_observation
import com.valriza.db.Finance_account
import com.valriza.db.Finance_transaction
import com.valriza.db.Flashcard
import com.valriza.db.Focus_session
import com.valriza.db.Loan
import com.valriza.db.Loan_payment
import com.valriza.db.Skill
import com.valriza.db.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.finance.MONTH_END
import org.dortador.project.ui.finance.MONTH_START
import org.dortador.project.ui.finance.rationalRate
import org.dortador.project.ui.pomodoro.POM_TODAY_ISO
import org.dortador.project.ui.rememberTeddSnackbarState

/**
 * État + dérivations du cockpit Accueil. Les listes (tâches, finances,
 * focus, envies, flashcards, compétences, prêts) sont tenues en état Compose ;
 * les dérivations (pools, scores, stats) passent par les helpers purs.
 */
class TodayModel(
    private val repos: TeddRepositories,
    private val scope: CoroutineScope,
    val snackbar: TeddSnackbarState,
) {
    var tasks by mutableStateOf<List<Task>>(emptyList())
    var accounts by mutableStateOf<List<Finance_account>>(emptyList())
    var txns by mutableStateOf<List<Finance_transaction>>(emptyList())
    var focusSessions by mutableStateOf<List<Focus_session>>(emptyList())
    var cravings by mutableStateOf<List<Craving_observation>>(emptyList())
    var flashcards by mutableStateOf<List<Flashcard>>(emptyList())
    var skills by mutableStateOf<List<Skill>>(emptyList())
    var loans by mutableStateOf<List<Loan>>(emptyList())
    var loanPayments by mutableStateOf<List<Loan_payment>>(emptyList())
    val weekLabels = weekdayLabelsFor7DaysEnding()

    /** Saisie rapide « Ajouter en focus du jour » ouverte ; texte du champ. */
    var quickOpen by mutableStateOf(false)
    var quickDraft by mutableStateOf("")

    /** Pool de tâches du jour. */
    val pool get() = focusPool(tasks)
    val doneToday get() = tasks.count { it.is_deleted == 0L && it.status == "done" && it.due_date == TODAY_HOME_ISO }
    /**
     * Each read recomputes the pool.
     */
    val dayScore get() = computeDayScore(pool.size, doneToday)
    val suggestion get() = pool.firstOrNull()

    /**
     * Prefers the account "acc_courant", else the first account; null when there are no accounts.
     */
    val courant get() = accounts.firstOrNull { it.id == "acc_courant" } ?: accounts.firstOrNull()
    /**
     * With no account at all, stats still use the id "acc_courant".
     */
    val monthStats get() = monthFinanceStats(txns, courant?.id ?: "acc_courant")
    val balance30 get() = balanceLastDays(30, courant, txns)
    val focusMin7 get() = focusMinutesLastDays(7, focusSessions)
    /**
     * Takes the last of the seven daily totals as today's minutes; an empty list gives 0.
     */
    val focusMinutesToday get() = focusMin7.lastOrNull() ?: 0
    /**
     * Cards due on an earlier day still count.
     */
    val cardsDue get() = flashcards.count { it.is_deleted == 0L && it.due_date <= TODAY_HOME_ISO }
    val crossingsToday get() = cravings.count {
        it.is_deleted == 0L && it.date == TODAY_HOME_ISO && it.outcome == "crossed"
    }

    /** % des transactions du mois marquées rationnelles. */
    val rationalRateMonth: Int? get() {
        // Both month bounds are inclusive; these string comparisons order dates correctly only
        // when all dates share the same ISO format.
        val m = txns.filter { it.is_deleted == 0L && it.date >= MONTH_START && it.date <= MONTH_END }
        return rationalRate(m.map { it.verdict })
    }

    /** Carte du haut : recommandation active (25 min par défaut). */
    val recommendation: Recommendation? get() {
        val s = suggestion ?: return null
        // A task without an estimate gets 25 minutes.
        return Recommendation(s, (s.estimated_minutes?.toInt() ?: 25), s.source().label)
    }

    /** Capture rapide → ajout au pomodoro du jour. */
    fun submitQuick() {
        val t = quickDraft.trim()
        if (t.isEmpty()) return
        scope.launch {
            repos.pomodoro.addQuick(POM_TODAY_ISO, t)
            snackbar.show("Ajouté au focus du jour")
        }
        // The draft is cleared right away, before the launched insert runs; the insert uses the
        // trimmed copy `t`, so clearing does not affect it. A blank draft returns early and is not
        // cleared.
        quickDraft = ""
    }

    /** Cocher/décocher depuis les cartes tâches de l'accueil. */
    fun toggleTask(task: Task) { scope.launch { repos.tasks.toggleDone(task) } }
}

/**
 * All shell-level state. The model is remembered per repositories; its collections
 * are refreshed from the repositories on every recomposition.
 */
@Composable
fun rememberTodayModel(repos: TeddRepositories): TodayModel {
    val scope = rememberCoroutineScope()
    val snackbar = rememberTeddSnackbarState()

    // Keyed on repos: recompositions reuse one model, and a different repos instance builds a new
    // one with the scope and snackbar current at that time.
    val model = remember(repos) { TodayModel(repos, scope, snackbar) }

    // The current snapshot of every repository-backed collection the shell reads.
    model.tasks = repos.tasks.observeAll().collectAsState(initial = emptyList()).value
    // Each collection reads as an empty list until its flow first emits, so empty can also mean
    // not yet loaded.
    model.accounts = repos.financeAccounts.observeAll().collectAsState(initial = emptyList()).value
    model.txns = repos.financeTxns.observeAll().collectAsState(initial = emptyList()).value
    model.focusSessions = repos.focusSessions.observeAll().collectAsState(initial = emptyList()).value
    model.cravings = repos.cravings.observeAll().collectAsState(initial = emptyList()).value
    model.flashcards = repos.flashcards.observeAll().collectAsState(initial = emptyList()).value
    model.skills = repos.skills.observeAll().collectAsState(initial = emptyList()).value
    model.loans = repos.loans.observeAll().collectAsState(initial = emptyList()).value
    model.loanPayments =
        repos.loans.observeAllPayments().collectAsState(initial = emptyList()).value
    return model
}
