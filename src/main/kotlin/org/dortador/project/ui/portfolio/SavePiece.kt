/*
 * Performs one piece save for PortfolioModel.savePiece inside its coroutine. A new piece is
 * created and selected; an existing one is updated in place. Both paths then remove stored images
 * that left the list and close the editor.
 */
package org.dortador.project.ui.portfolio

import com.valriza.db.Portfolio_piece
import org.dortador.project.db.newId
import org.dortador.project.db.repo.PieceCompetenceRef
import org.dortador.project.portfolio.PieceImage
import org.dortador.project.portfolio.PieceLink

/**
 * Saves the piece (creating it when new, updating it otherwise) with its
 * links, images and competences, then closes the editor.
 */
internal class SavePiece(
    private val existing: Portfolio_piece?,
    private val portfolioModel: PortfolioModel,
    private val title: String,
    private val subtitle: String,
    private val body: String,
    private val links: List<PieceLink>,
    private val images: List<PieceImage>,
    private val dateStart: String,
    private val dateEnd: String,
    private val projectId: String?,
    private val stepId: String?,
    private val status: String,
    private val competences: List<PieceCompetenceRef>,
    private val pieceId: String?,
) {
    /**
     * Run once per save; the model's repos are read from the model passed in.
     */
    suspend fun invoke() {
        val repos = portfolioModel.repos
        val id =
            if (existing == null) {
                // When creating, the given id is used, or a new "pp"-prefixed id; the id returned
                // by create becomes the selection.
                repos.portfolio.create(
                    title,
                    subtitle,
                    body,
                    links,
                    images,
                    dateStart,
                    dateEnd,
                    projectId,
                    stepId,
                    status,
                    competences,
                    pieceId ?: newId("pp"),
                ).also { portfolioModel.selectedPieceId = it }
            } else {
                // The update keeps the existing id and leaves the current selection as it is.
                repos.portfolio.update(
                    existing.id,
                    title,
                    subtitle,
                    body,
                    links,
                    images,
                    dateStart,
                    dateEnd,
                    projectId,
                    stepId,
                    status,
                    competences,
                )
                // The update path reuses the existing row's id for the image cleanup below.
                existing.id
            }
        // Drop stored images of this piece that are no longer in its list.
        PieceImages.pruneOrphans(repos.db, id, images)
        // Closing the editor last means a failed write above leaves the dialog open.
        portfolioModel.editor = null
    }
}
