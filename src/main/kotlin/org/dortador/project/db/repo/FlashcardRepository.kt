package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Flashcard
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.dortador.project.core.CoreCarte
import org.dortador.project.core.CoreFacts
import org.dortador.project.core.CoreSession
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis
import org.dortador.project.ui.TeddDates

/**
 * Cartes mémoire. Les ÉTATS (case/échéance/compteurs) d'une carte sont CALCULÉS par le cœur. Le shell :
 *   • ENREGISTRE la révision dans le journal du cœur (faits) ;
 *   • MÉMORISE l'état calculé (table) pour pouvoir l'AFFICHER.
 */
class FlashcardRepository(private val db: TeddDatabase) {
    fun observeAll(): Flow<List<Flashcard>> =
        db.flashcardQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    /**
     * Crée une carte et renvoie son identifiant. Si [id] est fourni, il est réutilisé.
     */
    suspend fun create(
        front: String,
        back: String,
        skillId: String? = null,
        note: String? = null,
        orderIndex: Long = 0,
        id: String = newId("fc"),
    ): String =
        withContext(Dispatchers.Default) {
            val now = nowMillis()
            // A new card is due today and has no review date yet.
            db.flashcardQueries.insert(
                id,
                skillId,
                front.trim(),
                back.trim(),
                note?.takeIf { it.isNotBlank() },
                1L,
                TODAY_ISO,              // due
                null,                   // last_reviewed_date
                0,
                0,
                orderIndex,
                now,
                now,
            )
            id
        }

    suspend fun update(id: String, skillId: String?, front: String, back: String, note: String?) =
        withContext(Dispatchers.Default) {
            // Same normalisation as create: both sides are trimmed and a blank note is stored as
            // null.
            db.flashcardQueries.update(skillId, front.trim(), back.trim(), note?.takeIf { it.isNotBlank() }, nowMillis(), id)
        }

    /**
     * Enregistre une révision : ajoute le FACT au journal (le cœur recalcule l'état), puis mémorise
     * l'état retourné. No-op si [core] est null. Renvoie l'état mis à jour (ou null).
     */
    suspend fun review(card: Flashcard, remembered: Boolean, core: CoreSession?, today: String = TODAY_ISO): CoreCarte? =
        withContext(Dispatchers.Default) {
            // Without a core session nothing is recorded or stored.
            val s = core ?: return@withContext null
            // The review fact goes into the core journal first. The core, not this class, computes
            // the new card state.
            val snap = s.recordAndRead("1ebb51ce-dca7-49b5-b657-401e32ca348d", CoreFacts.flashcardReviewed(card.id, card.skill_id, remembered))
            // If there is no snapshot, or no state for this card, the table is left untouched and
            // null is returned.
            val etat = snap?.revisions?.get(card.id) ?: return@withContext null
            // The table only mirrors the computed state for display. An interval of 3 days makes
            // the card due three days after today.
            db.flashcardQueries.review(
                etat.case.toLong(),
                TeddDates.addDays(today, etat.intervalleJours), // due = aujourd'hui + intervalle
                today,                                          // last_reviewed_date = révisée aujourd'hui
                etat.revisions,
                etat.oublis,
                nowMillis(),
                card.id,
            )
            etat
        }

    suspend fun softDelete(id: String) = withContext(Dispatchers.Default) {
        // One instant is passed to both timestamp arguments so they match.
        val t = nowMillis(); db.flashcardQueries.softDelete(t, t, id)
    }
}
