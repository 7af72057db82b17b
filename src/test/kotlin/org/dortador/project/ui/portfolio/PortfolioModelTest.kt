/*
 * Exercises PortfolioModel against a fresh in-memory repository set for each test instance, with
 * the model's actions launched on a private coroutine scope. Every step follows the same order:
 * call a model action, settle until the scope's launched jobs finish, then reload so the model's
 * lists match the database, because nothing here collects the repositories' flows for it. Exports
 * are checked through their outputs: the Markdown text handed to a callback, and the text PDFBox
 * reads back from a written PDF. Competence ordering and skill hours drawn from focus sessions are
 * also covered.
 */
package org.dortador.project.ui.portfolio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.db.createRepositories
import org.dortador.project.portfolio.CompetenceLevel
import org.dortador.project.portfolio.export.PortfolioExporters
import org.dortador.project.portfolio.export.writePortfolioPdf
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class PortfolioModelTest {
    private val repos = createRepositories(DatabaseDriverFactory(DatabaseDriverFactory.IN_MEMORY))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val model = PortfolioModel(repos, scope)

    /**
     * Joins each child job the scope has at the time of the call, so the database writes from the
     * model's launched actions are done before the next read.
     */
    private suspend fun settle() = scope.coroutineContext.job.children.forEach { it.join() }

    /** Reloads the lists the screen observes, as rememberPortfolioModel does. */
    private suspend fun reload() {
        model.families = repos.recueil.observeFamilies().first()
        model.competences = repos.recueil.observeCompetences().first()
        model.criteria = repos.recueil.observeCriteria().first()
        model.pieces = repos.portfolio.observePieces().first()
        model.links = repos.portfolio.observeLinks().first()
        model.skills = repos.skills.observeAll().first()
        model.sessions = repos.focusSessions.observeAll().first()
    }

    /** A family « Données », its competence « Analyse » and a criterion evaluated Autonome. */
    private suspend fun recueil() {
        model.saveFamily(null, "Données", "", "#22508A", "target")
        settle(); reload()
        // Each save is settled and reloaded before the next one because the following call takes
        // its parent id from the list that reload fills, and single() throws if that list is still
        // empty.
        model.saveCompetence(null, model.families.single().id, "Analyse", "Lire des données", null)
        settle(); reload()
        model.saveCriterion(null, model.competences.single().id, "Nettoie un jeu de données", "", 0)
        settle(); reload()
        model.setLevel(model.criteria.single(), CompetenceLevel.Autonome)
        settle(); reload()
    }

    /**
     * PortfolioExporters keeps its save hooks in shared state, so a hook set by one test is
     * cleared here to keep it out of the others.
     */
    @AfterTest
    fun reset() {
        PortfolioExporters.saveMarkdown = null
        PortfolioExporters.savePdf = null
    }

    @Test
    fun `the recueil exported to Markdown without a saver lands on the clipboard with its content`() = runBlocking {
        recueil()
        var copied: String? = null
        // With no saveMarkdown hook set, the Markdown reaches this lambda. Passing md as each
        // assertion's message prints the whole export when a check fails.
        model.export(ExportKind.Recueil, pdf = false) { copied = it }
        settle()
        val md = assertNotNull(copied)
        assertTrue("Données" in md, md)
        assertTrue("Analyse" in md, md)
        assertTrue("Nettoie un jeu de données" in md, md)
        assertTrue(CompetenceLevel.Autonome.label in md, md)
    }

    @Test
    fun `the portfolio exported to PDF writes a readable PDF`() = runBlocking {
        recueil()
        // The piece is linked to the single competence through PieceCompetenceRef, which is why
        // the PDF is also expected to contain the competence name.
        model.savePiece(
            null, "Tableau de bord", "Stage", "Un récit.", emptyList(), emptyList(), "2025-01-01", "2025-03-01",
            null, null, "published", listOf(org.dortador.project.db.repo.PieceCompetenceRef(model.competences.single().id)),
        )
        settle(); reload()
        val file = File.createTempFile("portfolio", ".pdf").apply { deleteOnExit() }
        // The hook ignores its first argument, writes the document to the temp file and returns
        // that file's path, so the test can open the same file afterwards.
        PortfolioExporters.savePdf = { _, doc -> writePortfolioPdf(doc, file); file.path }
        model.export(ExportKind.All, pdf = true) {}
        settle()
        val text = Loader.loadPDF(file).use { PDFTextStripper().getText(it) }
        assertTrue("Tableau de bord" in text, text)
        assertTrue("Analyse" in text, text)
    }

    @Test
    fun `a competence dragged within its family keeps its new place`() = runBlocking {
        recueil()
        val familyId = model.families.single().id
        model.saveCompetence(null, familyId, "Visualisation", "", null)
        settle(); reload()
        // Moves the competence at index 1, the newly added Visualisation, to index 0, so the
        // family then lists it before Analyse.
        model.reorderCompetences(familyId, 1, 0)
        settle(); reload()
        assertEquals(listOf("Visualisation", "Analyse"), model.competencesOf(familyId).map { it.name })
    }

    @Test
    fun `skill hours come from local focus sessions when the core has no snapshot`() = runBlocking {
        val skillId = repos.skills.create("Python", "#22508A", "book", "", 100, null, 0)
        repos.focusSessions.record(0, 1, 90, 0, 1, null, skillId = skillId)
        repos.focusSessions.record(2, 3, 45, 0, 1, null, skillId = skillId)
        model.saveFamily(null, "Code", "", "#22508A", "target")
        settle(); reload()
        model.saveCompetence(null, model.families.single().id, "Programmer", "", skillId)
        settle(); reload()
        val link = assertNotNull(model.skillLinkOf(model.competences.single()))
        // 2.25 is (90 + 45) / 60, the two recorded sessions combined, read through the
        // competence's link to the skill created directly in the repository.
        assertEquals(2.25, link.hours)
        assertEquals("Python", link.skill?.name)
    }
}
