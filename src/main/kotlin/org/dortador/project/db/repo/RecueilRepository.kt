/*
 * Stores and reads a three-level hierarchy of families, competences and criteria through
 * SQLDelight queries, and runs every write on Dispatchers.Default. Reads are flows that emit the
 * whole table again each time its query is invalidated. A new row gets an order index one past the
 * current maximum within its scope, and the reorder methods rewrite those indexes from a list the
 * caller supplies, inside one transaction. Deletions share one timestamp and run inside a
 * transaction, so a family, its competences, their criteria and piece links are soft-deleted
 * together or not at all.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Competence
import com.valriza.db.Competence_criterion
import com.valriza.db.Competence_family
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

/**
 * CRUD du Recueil : familles → compétences (éventuellement rattachées à une
 * compétence externe via `skill_id`) → critères (suivi de maîtrise).
 *
 * Les suppressions sont des soft-delete en cascade explicite :
 *   - `deleteCompetence` : soft-delete des critères et des emprunts
 *     (`portfolio_piece_competence` porte un `competence_id`) avant la
 *     compétence ;
 *   - `deleteCriterion` : seuls les emprunts *à ce critère précis* sont
 *     désrattachés (`criterion_id` → NULL) avant le soft-delete du critère.
 */
class RecueilRepository(private val db: TeddDatabase) {

    // --- Lecture -----------------------------------------------------------

    fun observeFamilies(): Flow<List<Competence_family>> =
        db.competenceFamilyQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    fun observeCompetences(): Flow<List<Competence>> =
        db.competenceQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    fun observeCriteria(): Flow<List<Competence_criterion>> =
        db.competenceCriterionQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    // --- Familles ----------------------------------------------------------

    suspend fun createFamily(
        name: String,
        description: String? = null,
        color: String = "#22508A",
        icon: String = DEFAULT_ICON,
        id: String = newId("cf"),
    ): String = withContext(Dispatchers.Default) {
        // One timestamp is passed for both time arguments of the insert, so a new row starts with
        // identical values there.
        val now = nowMillis()
        // The index is the maximum over all families plus one. With no rows, maxOfOrNull gives
        // null, so -1 + 1 = 0. With existing indexes 0, 1 and 4, the new family gets 5.
        val next = (db.competenceFamilyQueries.selectAll()
            .executeAsList().maxOfOrNull { it.order_index } ?: -1L) + 1L
        db.competenceFamilyQueries.insert(
            id, name.trim(), description.clean(), color, icon, next, now, now,
        )
        id
    }

    suspend fun updateFamily(
        id: String,
        name: String,
        description: String?,
        color: String,
        icon: String,
        orderIndex: Long,
    ) = withContext(Dispatchers.Default) {
        // Every column is overwritten, including the order index, so callers must pass the current
        // values for fields they mean to keep.
        db.competenceFamilyQueries.update(
            name.trim(), description.clean(), color, icon, orderIndex, nowMillis(), id,
        )
    }

    /** Réécrit le `order_index` selon la liste d'identifiants fournie. */
    suspend fun reorderFamilies(orderedIds: List<String>) = withContext(Dispatchers.Default) {
        val now = nowMillis()
        db.transaction {
            // Positions come from the list: ["b", "a"] gives b→0 and a→1. Ids missing from the
            // list keep their old index. A repeated id is written twice, and its last position
            // wins.
            orderedIds.forEachIndexed { index, familyId ->
                db.competenceFamilyQueries.reorder(index.toLong(), now, familyId)
            }
        }
    }

    /** Cascade : soft-delete chaque compétence de la famille (et leurs critères/emprunts). */
    suspend fun deleteFamily(id: String) = withContext(Dispatchers.Default) {
        val now = nowMillis()
        db.transaction {
            // Competences are cascaded before the family row. Because this runs in the same
            // transaction, an exception rolls back the whole cascade.
            db.competenceQueries.selectByFamily(id).executeAsList().forEach {
                deleteCompetenceCascade(it.id, now)
            }
            db.competenceFamilyQueries.softDelete(now, now, id)
        }
    }

    // --- Compétences -------------------------------------------------------

    suspend fun createCompetence(
        familyId: String,
        name: String,
        description: String? = null,
        skillId: String? = null,
        id: String = newId("cp"),
    ): String = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // The index is scoped to the family, because only that family's competences are read, so
        // each family numbers its competences from 0 on its own.
        val next = (db.competenceQueries.selectByFamily(familyId)
            .executeAsList().maxOfOrNull { it.order_index } ?: -1L) + 1L
        // skillId goes through clean, so a blank value is stored as null, meaning no link.
        db.competenceQueries.insert(
            id, familyId, skillId.clean(), name.trim(), description.clean(), next, now, now,
        )
        id
    }

    suspend fun updateCompetence(
        id: String,
        familyId: String,
        name: String,
        description: String?,
        skillId: String?,
        orderIndex: Long,
    ) = withContext(Dispatchers.Default) {
        db.competenceQueries.update(
            familyId, skillId.clean(), name.trim(), description.clean(), orderIndex, nowMillis(), id,
        )
    }

    /** Retire le rattachement `skill_id`, sans supprimer la compétence. */
    suspend fun unlinkSkill(id: String) = withContext(Dispatchers.Default) {
        // An unknown id yields null, and nothing is written. Otherwise every column is copied back
        // unchanged except the skill id, which becomes null.
        db.competenceQueries.selectById(id).executeAsOneOrNull()?.let { competence ->
            db.competenceQueries.update(
                competence.family_id, null, competence.name, competence.description,
                competence.order_index, nowMillis(), id,
            )
        }
    }

    /**
     * Same numbering as reorderFamilies, applied to competence ids.
     */
    suspend fun reorderCompetences(orderedIds: List<String>) = withContext(Dispatchers.Default) {
        val now = nowMillis()
        db.transaction {
            orderedIds.forEachIndexed { index, competenceId ->
                db.competenceQueries.reorder(index.toLong(), now, competenceId)
            }
        }
    }

    /**
     * Cascade : soft-delete les critères de la compétence et les emprunts
     * de pièces à cette compétence, puis la compétence elle-même.
     */
    suspend fun deleteCompetence(id: String) = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // The cascade helper opens no transaction of its own, so callers wrap it. deleteFamily
        // runs it inside its larger transaction.
        db.transaction { deleteCompetenceCascade(id, now) }
    }

    /**
     * Order of steps: criteria first, then the piece links that carry this competence_id, then the
     * competence itself, all with the caller's timestamp.
     */
    private fun deleteCompetenceCascade(id: String, now: Long) {
        db.competenceCriterionQueries.selectByCompetence(id).executeAsList()
            .forEach { db.competenceCriterionQueries.softDelete(now, now, it.id) }
        db.portfolioPieceCompetenceQueries.selectByCompetence(id).executeAsList()
            .forEach { db.portfolioPieceCompetenceQueries.softDelete(now, now, it.id) }
        db.competenceQueries.softDelete(now, now, id)
    }

    // --- Critères ----------------------------------------------------------

    suspend fun createCriterion(
        competenceId: String,
        label: String,
        description: String? = null,
        level: Int = 0,
        id: String = newId("cc"),
    ): String = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // The index is scoped to the competence, computed from its own criteria only.
        val next = (db.competenceCriterionQueries.selectByCompetence(competenceId)
            .executeAsList().maxOfOrNull { it.order_index } ?: -1L) + 1L
        // The level is clamped, so 5 is stored as 3 and -1 as 0. The evaluation time is set only
        // when the raw level is above 0, and the evaluation note starts as null.
        db.competenceCriterionQueries.insert(
            id, competenceId, label.trim(), description.clean(),
            level.toLong().coerceIn(0, 3), if (level > 0) now else null, null, next, now, now,
        )
        id
    }

    suspend fun updateCriterion(
        id: String,
        label: String,
        description: String?,
    ) = withContext(Dispatchers.Default) {
        // Only the label and description change. Level, evaluation time, note, order and parent
        // are copied from the stored row. An unknown id is a no-op.
        db.competenceCriterionQueries.selectById(id).executeAsOneOrNull()?.let { criterion ->
            db.competenceCriterionQueries.update(
                criterion.competence_id, label.trim(), description.clean(),
                criterion.level, criterion.evaluated_at, criterion.evaluation_note,
                criterion.order_index, nowMillis(), id,
            )
        }
    }

    /** Fixe le niveau (borné à 0..3) et horodate l'évaluation. */
    suspend fun setLevel(id: String, level: Int, note: String? = null) =
        withContext(Dispatchers.Default) {
            val now = nowMillis()
            // Unlike createCriterion, the evaluation time is stamped here even when the level is
            // 0.
            db.competenceCriterionQueries.setLevel(
                level.toLong().coerceIn(0, 3), now, note.clean(), now, id,
            )
        }

    suspend fun reorderCriteria(orderedIds: List<String>) = withContext(Dispatchers.Default) {
        val now = nowMillis()
        db.transaction {
            orderedIds.forEachIndexed { index, criterionId ->
                db.competenceCriterionQueries.reorder(index.toLong(), now, criterionId)
            }
        }
    }

    /**
     * Supprime un critère : les pièces empruntées *à ce seul critère* (via
     * `criterion_id`, pas tous les emprunts de la compétence) sont
     * désrattachées (`criterion_id` → NULL en conservant `competence_id`),
     * puis le critère est soft-deleté.
     */
    suspend fun deleteCriterion(id: String) = withContext(Dispatchers.Default) {
        val now = nowMillis()
        db.transaction {
            // All links are loaded and filtered in memory by criterion_id. Matching links keep
            // their piece, competence, note and order, with only the criterion cleared, so they
            // are not deleted.
            db.portfolioPieceCompetenceQueries.selectAll().executeAsList()
                .filter { it.criterion_id == id }
                .forEach { link ->
                    db.portfolioPieceCompetenceQueries.update(
                        link.piece_id, link.competence_id, null, link.note,
                        link.order_index, now, link.id,
                    )
                }
            db.competenceCriterionQueries.softDelete(now, now, id)
        }
    }

    /**
     * null stays null, "  x " becomes "x", and a whitespace-only string becomes null.
     */
    private fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotBlank() }

    companion object {
        /**
         * The icon createFamily uses when the caller gives none.
         */
        private const val DEFAULT_ICON = "book"
    }
}
