/*
 * Holds the state of a Leitner flashcard review session for a Compose screen and sends grading and
 * edits to the flashcard repository. rememberReviewModel builds the model once per repos/core
 * pair, and on each recomposition it pushes the latest cards and skills collected from the
 * repository flows into it. The derived lists are recomputed on every read, narrowing from live
 * cards to the skill filter, then to cards due today, then to those not yet graded. Writes run in
 * launched coroutines while the UI flags change at once, and the saved data comes back through the
 * observed flows.
 */
package org.dortador.project.ui.review

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.valriza.db.Flashcard
import com.valriza.db.Skill
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.core.CoreSession
import org.dortador.project.core.LocalCoreSession
import org.dortador.project.db.Leitner
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddDates

/**
 * État + logique de la révision Leitner. Les intervalles viennent du noyau ; la planification est
 * déléguée à `FlashcardRepository.review`.
 */
class ReviewModel(
    private val repos: TeddRepositories,
    private val scope: CoroutineScope,
    private val core: CoreSession? = null,
) {
    /** Intervalles Leitner issus du noyau ; n = nombre de boîtes. */
    val intervals: List<Int> = core?.bridge?.leitnerIntervals() ?: emptyList()
    /**
     * With no core session, intervals is empty, so boxCount is 0.
     */
    val boxCount: Int get() = intervals.size

    var cards by mutableStateOf<List<Flashcard>>(emptyList())
    var skills by mutableStateOf<List<Skill>>(emptyList())

    var skillFilter by mutableStateOf<String?>(null)
    var revealed by mutableStateOf(false)
    var creating by mutableStateOf(false)
    var editing by mutableStateOf<Flashcard?>(null)

    var seen by mutableStateOf(setOf<String>())      // cartes déjà notées dans cette session
    var lastResult by mutableStateOf<String?>(null)

    /**
     * Cards whose is_deleted is nonzero have been soft-deleted and are hidden from every derived
     * list.
     */
    private val live: List<Flashcard> get() = cards.filter { it.is_deleted == 0L }

    val filtered: List<Flashcard>
        get() = live.filter { skillFilter == null || it.skill_id == skillFilter }

    /** Cartes exigibles, ordre de révision stable. */
    val due: List<Flashcard>
        get() = filtered
            .filter { it.due_date <= TeddDates.todayIso }
            .sortedWith(compareBy({ it.due_date }, { it.order_index }))

    /**
     * current is the first due card not yet graded, so it changes as soon as an id enters seen.
     */
    val remaining: List<Flashcard> get() = due.filter { it.id !in seen }
    val current: Flashcard? get() = remaining.firstOrNull()
    val dueCount: Int get() = due.size
    val doneToday: Int get() = seen.size
    val totalCards: Int get() = filtered.size

    /**
     * Counts the filtered cards in each box from 1 to boxCount, so with 3 intervals the result is
     * [box 1, box 2, box 3] and cards outside that range are not counted.
     */
    val boxes: List<Int> get() = (1..boxCount).map { b -> filtered.count { it.box.toInt() == b } }

    fun skillName(id: String?): String? = skills.firstOrNull { it.id == id }?.name

    // ---- Session ----
    fun reveal() { revealed = true }

    fun answer(remembered: Boolean) {
        // When nothing remains to review, the answer is ignored.
        val card = current ?: return
        lastResult = null
        scope.launch {
            val e = repos.flashcards.review(card, remembered, core)
            lastResult = when {
                // A null review result produces this message instead of an interval label.
                e == null -> "Noté, mais sans noyau la prochaine date reste inconnue."
                remembered -> "Su · ${Leitner.label(e.intervalleJours)}"
                else -> "À revoir · ${Leitner.label(e.intervalleJours)}"
            }
        }
        // seen is updated right away, without waiting for the coroutine, so the next card shows
        // while the review is still being saved.
        seen = seen + card.id
        revealed = false
    }

    fun restartSession() { seen = emptySet(); revealed = false; lastResult = null }

    // ---- Édition ----
    fun save(existing: Flashcard?, front: String, back: String, skillId: String?, note: String?) {
        scope.launch {
            // The new card's order_index is the count of all loaded cards, soft-deleted ones
            // included.
            if (existing == null) repos.flashcards.create(front, back, skillId, note, cards.size.toLong())
            else repos.flashcards.update(existing.id, skillId, front, back, note)
        }
        creating = false; editing = null
    }

    fun delete(card: Flashcard) {
        scope.launch { repos.flashcards.softDelete(card.id) }
        editing = null
    }
}

/** Modèle de révisions lié à la composition, alimenté par les cartes et compétences en base. */
@Composable
fun rememberReviewModel(repos: TeddRepositories): ReviewModel {
    val scope = rememberCoroutineScope()
    val core = LocalCoreSession.current
    // The model survives recompositions and is rebuilt only when repos or core change; its scope
    // is tied to the composition.
    val model = remember(repos, core) { ReviewModel(repos, scope, core) }
    // These collected lists are assigned again on every recomposition, keeping the model in step
    // with the database.
    model.cards = repos.flashcards.observeAll().collectAsState(emptyList()).value
    model.skills = repos.skills.observeAll().collectAsState(emptyList()).value
    return model
}
