/*
 * Stores portfolio pieces and their competence links through SQLDelight queries, and exposes both
 * tables as flows that re-run the select and emit a fresh list on the Default dispatcher after
 * each change. Writes also run on Dispatchers.Default. create and update write the piece and sync
 * its links in one transaction, so a failing link write rolls back the piece too. applyCompetences
 * matches existing link rows, soft-deleted ones included, against the wanted list, keyed by
 * competence and criterion. Deletes only mark rows, and optional text passes through clean before
 * storage.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Portfolio_piece
import com.valriza.db.Portfolio_piece_competence
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis
import org.dortador.project.portfolio.PieceImage
import org.dortador.project.portfolio.PieceLink
import org.dortador.project.portfolio.PortfolioCodecs

/** Reaktiv tilgang til `portfolio_piece`-poster og deres kompetanse-koblinger. */
class PortfolioRepository(
    private val db: TeddDatabase,
) {
    fun observePieces(): Flow<List<Portfolio_piece>> =
        db.portfolioPieceQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    fun observeLinks(): Flow<List<Portfolio_piece_competence>> =
        db.portfolioPieceCompetenceQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    /** Opprett et arbeidsstykke med kompetansekoblinger. Returnerer den nye id-en. */
    suspend fun create(
        title: String,
        subtitle: String? = null,
        body: String = "",
        links: List<PieceLink> = emptyList(),
        images: List<PieceImage> = emptyList(),
        dateStart: String? = null,
        dateEnd: String? = null,
        projectId: String? = null,
        stepId: String? = null,
        status: String = "draft",
        competences: List<PieceCompetenceRef> = emptyList(),
        id: String = newId("pp"),
    ): String = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // The new piece goes one past the highest order_index read from selectAll, or 0 when there
        // are no rows; indexes 0, 1 and 4 give 5.
        val nextOrder =
            (db.portfolioPieceQueries.selectAll().executeAsList().maxOfOrNull { it.order_index } ?: -1L) + 1L
        // The insert and the link sync commit or roll back together.
        db.transaction {
            db.portfolioPieceQueries.insert(
                id = id,
                title = title.trim(),
                subtitle = subtitle?.clean(),
                body = body,
                links = PortfolioCodecs.encodeLinks(links),
                images = PortfolioCodecs.encodeImages(images),
                date_start = dateStart?.clean(),
                date_end = dateEnd?.clean(),
                project_id = projectId?.clean(),
                step_id = stepId?.clean(),
                status = status,
                pinned = 0L,
                order_index = nextOrder,
                created_at = now,
                updated_at = now,
            )
            // The same now is passed in, so the links get the piece's timestamps.
            applyCompetences(id, competences, now)
        }
        id
    }

    /** Oppdater innhold fritt – inkludert dato, prosjekt/steg-kobling og status. */
    suspend fun update(
        id: String,
        title: String,
        subtitle: String?,
        body: String,
        links: List<PieceLink>,
        images: List<PieceImage>,
        dateStart: String?,
        dateEnd: String?,
        projectId: String?,
        stepId: String?,
        status: String,
        competences: List<PieceCompetenceRef>,
    ) = withContext(Dispatchers.Default) {
        // An unknown id returns without writing. The row is read first so that pinned and
        // order_index are written back unchanged.
        val existing = db.portfolioPieceQueries.selectById(id).executeAsOneOrNull() ?: return@withContext
        val now = nowMillis()
        db.transaction {
            db.portfolioPieceQueries.update(
                title = title.trim(),
                subtitle = subtitle?.clean(),
                body = body,
                links = PortfolioCodecs.encodeLinks(links),
                images = PortfolioCodecs.encodeImages(images),
                date_start = dateStart?.clean(),
                date_end = dateEnd?.clean(),
                project_id = projectId?.clean(),
                step_id = stepId?.clean(),
                status = status,
                pinned = existing.pinned,
                order_index = existing.order_index,
                updated_at = now,
                id = id,
            )
            applyCompetences(id, competences, now)
        }
    }

    /**
     * This is a single statement, so it needs no transaction. Only status and updated_at change.
     */
    suspend fun setStatus(id: String, status: String) {
        withContext(Dispatchers.Default) {
            db.portfolioPieceQueries.setStatus(status = status, updated_at = nowMillis(), id = id)
        }
    }

    suspend fun setPinned(id: String, pinned: Boolean) {
        withContext(Dispatchers.Default) {
            db.portfolioPieceQueries.setPinned(
                pinned = if (pinned) 1L else 0L,
                updated_at = nowMillis(),
                id = id,
            )
        }
    }

    /**
     * Each id's position in the list becomes its order_index, so [b, a] gives b=0 and a=1. Ids
     * left out keep their old index, and if an id appears twice, its last position wins.
     */
    suspend fun reorder(orderedIds: List<String>) {
        withContext(Dispatchers.Default) {
            val now = nowMillis()
            db.transaction {
                orderedIds.forEachIndexed { index, pieceId ->
                    db.portfolioPieceQueries.reorder(order_index = index.toLong(), updated_at = now, id = pieceId)
                }
            }
        }
    }

    /**
     * Marks the piece's links and then the piece itself, with one timestamp and in one
     * transaction, so both are marked or neither is.
     */
    suspend fun softDelete(id: String) {
        withContext(Dispatchers.Default) {
            val now = nowMillis()
            db.transaction {
                db.portfolioPieceCompetenceQueries.selectByPiece(id).executeAsList().forEach {
                    db.portfolioPieceCompetenceQueries.softDelete(now, now, it.id)
                }
                db.portfolioPieceQueries.softDelete(now, now, id)
            }
        }
    }

    /** Synkroniser koblingene for et arbeidsstykke mot ønsket [wanted]-liste. */
    suspend fun setCompetences(pieceId: String, wanted: List<PieceCompetenceRef>) {
        withContext(Dispatchers.Default) {
            val now = nowMillis()
            db.transaction { applyCompetences(pieceId, wanted, now) }
        }
    }

    /**
     * Every caller runs this inside db.transaction. It reads rows in any deleted state, so an old
     * link can be restored instead of inserted again.
     */
    private fun applyCompetences(pieceId: String, wanted: List<PieceCompetenceRef>, now: Long) {
        val existing = db.portfolioPieceCompetenceQueries.selectByPieceAnyState(pieceId).executeAsList()
        // A null criterion is its own key, so (c1, null) and (c1, k1) are separate links.
        fun key(competenceId: String, criterionId: String?) = competenceId to criterionId
        val wantedKeys = wanted.map { key(it.competenceId, it.criterionId) }.toSet()
        val handled = mutableSetOf<Pair<String, String?>>()

        existing.forEach { row ->
            val k = key(row.competence_id, row.criterion_id)
            when {
                // A second existing row for a key that was already matched is soft-deleted, which
                // leaves at most one live row per key.
                k in wantedKeys && k in handled -> {
                    // Dobbel rad for samme (kompetanse, kriterium) – slettes.
                    if (row.is_deleted == 0L) {
                        db.portfolioPieceCompetenceQueries.softDelete(now, now, row.id)
                    }
                }
                k in wantedKeys -> {
                    handled += k
                    // If wanted holds the same key twice, the first entry supplies the note and
                    // the order. With wanted [(c1,null),(c2,k)], the row for c2/k gets order 1.
                    val ref = wanted.first { key(it.competenceId, it.criterionId) == k }
                    val order = wanted.indexOf(ref).toLong()
                    // A wanted key whose row was soft-deleted is revived, then updated below if
                    // needed.
                    if (row.is_deleted == 1L) {
                        db.portfolioPieceCompetenceQueries.restore(now, row.id)
                    }
                    // Writes only when the cleaned note or the position differs, so unchanged
                    // links keep their updated_at.
                    if (row.note != ref.note.clean() || row.order_index != order) {
                        db.portfolioPieceCompetenceQueries.update(
                            piece_id = pieceId,
                            competence_id = ref.competenceId,
                            criterion_id = ref.criterionId,
                            note = ref.note.clean(),
                            order_index = order,
                            updated_at = now,
                            id = row.id,
                        )
                    }
                }
                else -> {
                    // Rows whose key is no longer wanted are soft-deleted, and rows that are
                    // already deleted are left alone.
                    if (row.is_deleted == 0L) {
                        db.portfolioPieceCompetenceQueries.softDelete(now, now, row.id)
                    }
                }
            }
        }

        // Inserts a row for each wanted key that matched no existing row. The handled set stops a
        // repeated key from being inserted twice, and index matches the order given by indexOf for
        // the first occurrence.
        wanted.forEachIndexed { index, ref ->
            val k = key(ref.competenceId, ref.criterionId)
            if (k !in handled) {
                handled += k
                db.portfolioPieceCompetenceQueries.insert(
                    id = newId("ppc"),
                    piece_id = pieceId,
                    competence_id = ref.competenceId,
                    criterion_id = ref.criterionId,
                    note = ref.note.clean(),
                    order_index = index.toLong(),
                    created_at = now,
                    updated_at = now,
                )
            }
        }
    }

    /**
     * Trims the value and turns a blank result into null, so " a " becomes "a" and "   " becomes
     * null.
     */
    private fun String?.clean(): String? = this?.trim()?.ifBlank { null }
}
