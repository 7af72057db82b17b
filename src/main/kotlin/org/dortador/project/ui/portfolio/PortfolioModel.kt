/*
 * Holds the state of the portfolio screens (competence families, competences, criteria, pieces and
 * their links) and every action on them. The composable factory keeps one model per repositories
 * object and, on each recomposition, copies the latest repository flows and core snapshot into it.
 * Actions check their input, then launch coroutines on the composition's scope that write through
 * the repositories. New rows reach the screen only when the observed flows emit again, not from
 * the action itself. Unpublishing lists the piece's online publications, withdraws each one, then
 * marks the piece draft locally. Export builds the document first, then writes it inside a
 * coroutine.
 */
package org.dortador.project.ui.portfolio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import org.dortador.project.core.LocalCoreSession
import org.dortador.project.db.TeddRepositories
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valriza.db.Competence
import com.valriza.db.Competence_criterion
import com.valriza.db.Competence_family
import com.valriza.db.Focus_session
import com.valriza.db.Parcours_step
import com.valriza.db.Portfolio_piece
import com.valriza.db.Portfolio_piece_competence
import com.valriza.db.Project
import com.valriza.db.Skill
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.core.CoreSnapshot
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.repo.PieceCompetenceRef
import org.dortador.project.portfolio.CompetenceLevel
import org.dortador.project.portfolio.PieceImage
import org.dortador.project.portfolio.PieceLink
import org.dortador.project.portfolio.aggregateLevel
import org.dortador.project.portfolio.levelDistribution
import org.dortador.project.portfolio.export.PortfolioDoc
import org.dortador.project.portfolio.export.PortfolioDocumentBuilder
import org.dortador.project.portfolio.export.PortfolioExporters
import org.dortador.project.portfolio.export.PortfolioMarkdown
import org.dortador.project.portfolio.export.SkillDocInfo
import org.dortador.project.server.ServerException
import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublication
import org.dortador.project.server.ServerSession
import org.dortador.project.sync.ServerIds
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.TeddTier
import org.dortador.project.ui.settings.serverMessage

/**
 * Pushes fresh flow values into the model on every recomposition, so callers must call it from
 * composition and not cache the model elsewhere.
 */
@Composable
fun rememberPortfolioModel(repos: TeddRepositories): PortfolioModel {
    // Coroutines launched by the model's actions are cancelled when this composable leaves the
    // composition, including writes still in flight.
    val scope = rememberCoroutineScope()
    // Keyed on repos: passing a different repositories instance creates a new model and discards
    // selection, filters and open dialogs.
    val vm = remember(repos) { PortfolioModel(repos, scope) }
    val core = LocalCoreSession.current
    // collectAsState starts from an empty list, so the first frame sees no data until each flow
    // emits.
    vm.families = repos.recueil.observeFamilies().collectAsState(emptyList()).value
    vm.competences = repos.recueil.observeCompetences().collectAsState(emptyList()).value
    vm.criteria = repos.recueil.observeCriteria().collectAsState(emptyList()).value
    vm.pieces = repos.portfolio.observePieces().collectAsState(emptyList()).value
    vm.links = repos.portfolio.observeLinks().collectAsState(emptyList()).value
    vm.skills = repos.skills.observeAll().collectAsState(emptyList()).value
    vm.projects = repos.projects.observeAll().collectAsState(emptyList()).value
    vm.steps = repos.parcours.observeAll().collectAsState(emptyList()).value
    vm.sessions = repos.focusSessions.observeAll().collectAsState(emptyList()).value
    // With no core session in the composition the snapshot is null, and hour and tier lookups fall
    // back to local focus sessions.
    vm.coreSnapshot = core?.snapshot?.collectAsState()?.value
    return vm
}


/**
 * Everything the portfolio screens read and act on, held as Compose state.
 */
@Stable
class PortfolioModel(
    val repos: TeddRepositories,
    private val scope: CoroutineScope,
) {
    // ── Source data ──
    var families by mutableStateOf<List<Competence_family>>(emptyList())
    var competences by mutableStateOf<List<Competence>>(emptyList())
    var criteria by mutableStateOf<List<Competence_criterion>>(emptyList())
    var pieces by mutableStateOf<List<Portfolio_piece>>(emptyList())
    var links by mutableStateOf<List<Portfolio_piece_competence>>(emptyList())
    var skills by mutableStateOf<List<Skill>>(emptyList())
    var projects by mutableStateOf<List<Project>>(emptyList())
    var steps by mutableStateOf<List<Parcours_step>>(emptyList())
    var sessions by mutableStateOf<List<Focus_session>>(emptyList())

    /** The core snapshot, when one is available. */
    var coreSnapshot by mutableStateOf<CoreSnapshot?>(null)

    // ── Navigation and filters ──
    var tab by mutableStateOf(PortfolioTab.Recueil)
    /**
     * Selections are stored as ids and resolved on read, so a deleted row makes the matching
     * selected* property null even if the id lingers.
     */
    var selectedFamilyId by mutableStateOf<String?>(null)
    var selectedCompetenceId by mutableStateOf<String?>(null)
    var selectedPieceId by mutableStateOf<String?>(null)
    /**
     * Used only by visiblePieces.
     */
    var pieceFilter by mutableStateOf(PieceFilter.All)

    /** One search box, shared by both views. */
    var search by mutableStateOf("")

    /** What the editor dialog is editing; `null` = closed. */
    var editor by mutableStateOf<PortfolioEditor?>(null)

    /** Entity awaiting delete confirmation. */
    var confirmDelete by mutableStateOf<DeleteTarget?>(null)

    /**
     * Whether the export dialog is shown; export() closes it as soon as it starts.
     */
    var exportOpen by mutableStateOf(false)
    /**
     * Read when the portfolio document is built: true includes non-published pieces in it.
     */
    var exportDrafts by mutableStateOf(false)
    /**
     * Set while an export coroutine runs; export() returns early while it is true.
     */
    var exporting by mutableStateOf(false)

    /**
     * Shared by every action below for its confirmation or error message.
     */
    val snackbar = TeddSnackbarState()

    // ── Publication ──
    /** The signed-in server session, if any. */
    var session: ServerSession? = null

    /** The piece the publish dialog is open for; `null` = closed. */
    var publishing by mutableStateOf<Portfolio_piece?>(null)
    /**
     * Guards publishOnSite against a second submit while one is pending.
     */
    var publishBusy by mutableStateOf(false)
    /**
     * Cleared each time the publish dialog opens or a publish starts, so an old message is not
     * shown again.
     */
    var publishError by mutableStateOf<String?>(null)

    // ── Derived ──
    val familiesById: Map<String, Competence_family> get() = families.associateBy { it.id }
    val competencesById: Map<String, Competence> get() = competences.associateBy { it.id }
    val piecesById: Map<String, Portfolio_piece> get() = pieces.associateBy { it.id }

    /**
     * Null when nothing is selected or the id no longer matches a loaded row.
     */
    val selectedFamily: Competence_family? get() = selectedFamilyId?.let { familiesById[it] }
    val selectedCompetence: Competence? get() = selectedCompetenceId?.let { competencesById[it] }
    val selectedPiece: Portfolio_piece? get() = selectedPieceId?.let { piecesById[it] }

    /** Competences of a family, or of all families, that pass the search. */
    fun competencesOf(familyId: String?): List<Competence> =
        competences.filter { (familyId == null || it.family_id == familyId) && matches(it.name, it.description) }

    /**
     * Keeps list order and ignores the search box, unlike competencesOf.
     */
    fun criteriaOf(competenceId: String): List<Competence_criterion> =
        criteria.filter { it.competence_id == competenceId }

    /** Aggregated level of a competence, from its criteria. */
    fun levelOf(competenceId: String): CompetenceLevel? = aggregateLevel(criteriaOf(competenceId).map { it.level })

    /** Criteria counts by level for a competence. */
    fun distributionOf(competenceId: String): IntArray = levelDistribution(criteriaOf(competenceId).map { it.level })

    /** Aggregated level over every criterion of every competence of a family. */
    fun levelOfFamily(familyId: String): CompetenceLevel? {
        // Collects the family's competence ids into a set so the criteria filter below is a
        // membership test.
        val ids = competences.filter { it.family_id == familyId }.map { it.id }.toSet()
        // Aggregates all criteria of the family together, so a competence with many criteria
        // weighs more than one with few.
        return aggregateLevel(criteria.filter { it.competence_id in ids }.map { it.level })
    }

    /** Links of a piece that still point at a known competence, without duplicates. */
    fun linksOf(pieceId: String): List<Portfolio_piece_competence> =
        links
            .filter { it.piece_id == pieceId && competencesById.containsKey(it.competence_id) }
            .distinctBy { Triple(it.piece_id, it.competence_id, it.criterion_id) }
            .sortedBy { competencesById[it.competence_id]?.order_index ?: 0L }

    /** Pieces that demonstrate a competence (across all of its criteria). */
    fun piecesDemonstrating(competenceId: String): List<Portfolio_piece> =
        links
            .filter { it.competence_id == competenceId }
            .mapNotNull { piecesById[it.piece_id] }
            .distinctBy { it.id }

    /** The skill linked to a competence, with its hours and `TeddTier` (core snapshot first, else local sessions). */
    fun skillLinkOf(competence: Competence): SkillLink? {
        // A competence without a linked skill has no skill link at all.
        val skillId = competence.skill_id ?: return null
        // The skill row can be missing even when skill_id is set; SkillLink then carries a null
        // skill.
        val skill = skills.firstOrNull { it.id == skillId }
        // Core data for the skill, looked up by skill id in the snapshot.
        val core = coreSnapshot?.competences?.get(skillId)
        // Core hours win when present; otherwise local focus minutes are summed and divided by 60.
        // For example, 90 + 45 minutes gives 2.25 hours, and no sessions gives 0.0.
        val heures = core?.heures ?: sessions.filter { it.skill_id == skillId }.sumOf { it.focus_minutes } / 60.0
        // With no core entry, the tier comes from TeddTier.fromCore(null).
        return SkillLink(skill = skill, hours = heures, tier = TeddTier.fromCore(core?.palier))
    }

    /** Pieces the Portfolio view shows, with the active filters applied. */
    val visiblePieces: List<Portfolio_piece>
        get() =
            pieces
                .filter {
                    // The status filter runs first, then the search filter on title, subtitle and
                    // body.
                    when (pieceFilter) {
                        PieceFilter.All -> true
                        // Only the exact status "published" counts as published.
                        PieceFilter.Published -> it.status == "published"
                        // Any other status, including unknown values, is treated as a draft.
                        PieceFilter.Drafts -> it.status != "published"
                    }
                }.filter { matches(it.title, it.subtitle, it.body) }

    /**
     * Counts every piece, ignoring the filter and the search.
     */
    val publishedCount: Int get() = pieces.count { it.status == "published" }

    /**
     * Null id or unknown project both give null; the lookup is linear over projects.
     */
    fun projectName(id: String?): String? = id?.let { pid -> projects.firstOrNull { it.id == pid }?.name }

    /**
     * Formats as "code · title", the same form used for step titles in the portfolio export.
     */
    fun stepTitle(id: String?): String? = id?.let { sid -> steps.firstOrNull { it.id == sid }?.let { "${it.code} · ${it.title}" } }

    /**
     * Shared search test used by competencesOf and visiblePieces.
     */
    private fun matches(
        vararg fields: String?,
    ): Boolean {
        // The query is trimmed and lowercased, so " Kotlin " matches "kotlin basics".
        val q = search.trim().lowercase()
        // A blank search lets everything through.
        if (q.isEmpty()) return true
        // Case-insensitive substring match on any field; null fields never match.
        return fields.any { it?.lowercase()?.contains(q) == true }
    }

    // ── Families ──
    fun saveFamily(
        existing: Competence_family?,
        name: String,
        description: String,
        color: String,
        icon: String,
    ) {
        // A blank name is dropped silently and nothing is written.
        if (name.isBlank()) return
        // The write is done by saveFamilyTask on the model's scope.
        scope.launch {
            saveFamilyTask(existing, name, description, color, icon)
        }
    }

    /**
     * Selections are cleared and the dialog closed only after the repository delete returns.
     */
    fun deleteFamily(row: Competence_family) {
        scope.launch {
            repos.recueil.deleteFamily(row.id)
            // Clearing the selection stops the detail view from pointing at the removed family.
            if (selectedFamilyId == row.id) selectedFamilyId = null
            // Resolved through the competences list still in memory, which may hold the family's
            // competences until the flow updates.
            if (selectedCompetence?.family_id == row.id) selectedCompetenceId = null
            // Closes the delete confirmation once the delete is done.
            confirmDelete = null
            snackbar.show("Famille supprimée")
        }
    }

    /**
     * from and to are positions in display order, sorted by order_index and then by name.
     */
    fun reorderFamilies(
        from: Int,
        to: Int,
    ) {
        // This sort must match the order the list is shown in, or the move lands on the wrong row.
        val ordered = families.sortedWith(compareBy({ it.order_index }, { it.name })).map { it.id }.toMutableList()
        // An index out of range makes the call do nothing.
        if (from !in ordered.indices || to !in ordered.indices) return
        // Moves one id; for example [a, b, c] with from = 0 and to = 2 gives [b, c, a].
        ordered.add(to, ordered.removeAt(from))
        // The whole reordered id list is sent, so the repository can renumber every family.
        scope.launch { repos.recueil.reorderFamilies(ordered) }
    }

    // ── Competences ──
    fun saveCompetence(
        existing: Competence?,
        familyId: String,
        name: String,
        description: String,
        skillId: String?,
    ) {
        // Both a name and a family id are required; otherwise nothing happens.
        if (name.isBlank() || familyId.isBlank()) return
        scope.launch {
            saveCompetenceTask(existing, familyId, name, description, skillId)
        }
    }

    /**
     * Clears the selection when the deleted competence is selected, then closes the confirmation.
     */
    fun deleteCompetence(row: Competence) {
        scope.launch {
            repos.recueil.deleteCompetence(row.id)
            if (selectedCompetenceId == row.id) selectedCompetenceId = null
            confirmDelete = null
            snackbar.show("Compétence supprimée")
        }
    }

    /**
     * Removes the competence's skill link and confirms it in the snackbar.
     */
    fun unlinkSkill(row: Competence) {
        scope.launch {
            repos.recueil.unlinkSkill(row.id)
            snackbar.show("Compétence déliée")
        }
    }

    /**
     * from and to are positions within the family's competences in list order, with no sort or
     * search filter applied.
     */
    fun reorderCompetences(
        familyId: String,
        from: Int,
        to: Int,
    ) {
        // Only this family's ids are sent, so other families keep their order.
        val ordered = competences.filter { it.family_id == familyId }.map { it.id }.toMutableList()
        // An index out of range makes the call do nothing.
        if (from !in ordered.indices || to !in ordered.indices) return
        ordered.add(to, ordered.removeAt(from))
        // The whole reordered list of ids is written.
        scope.launch { repos.recueil.reorderCompetences(ordered) }
    }

    // ── Criteria ──
    fun saveCriterion(
        existing: Competence_criterion?,
        competenceId: String,
        label: String,
        description: String,
        level: Int,
    ) {
        // A blank label is dropped silently.
        if (label.isBlank()) return
        scope.launch {
            saveCriterionTask(existing, competenceId, label, description, level)
        }
    }

    /**
     * Changes the level and keeps the criterion's existing evaluation note.
     */
    fun setLevel(
        criterion: Competence_criterion,
        level: CompetenceLevel,
    ) {
        // Skips the write when the level is unchanged.
        if (criterion.level.toInt() == level.value) return
        scope.launch {
            // Passing the current note stops a level change from wiping it.
            repos.recueil.setLevel(criterion.id, level.value, criterion.evaluation_note)
        }
    }

    /**
     * Changes the note and rewrites the level stored in the given row alongside it.
     */
    fun setLevelNote(
        criterion: Competence_criterion,
        note: String,
    ) {
        scope.launch {
            repos.recueil.setLevel(criterion.id, criterion.level.toInt(), note)
        }
    }

    /**
     * Closes the confirmation after the delete; it shows no snackbar and clears no selection.
     */
    fun deleteCriterion(row: Competence_criterion) {
        scope.launch {
            repos.recueil.deleteCriterion(row.id)
            confirmDelete = null
        }
    }

    /**
     * from and to are positions in criteriaOf order for that competence.
     */
    fun reorderCriteria(
        competenceId: String,
        from: Int,
        to: Int,
    ) {
        // criteriaOf keeps list order, so the indices must match it.
        val ordered = criteriaOf(competenceId).map { it.id }.toMutableList()
        // An index out of range makes the call do nothing.
        if (from !in ordered.indices || to !in ordered.indices) return
        ordered.add(to, ordered.removeAt(from))
        // The whole reordered id list for the competence is written.
        scope.launch { repos.recueil.reorderCriteria(ordered) }
    }

    // ── Pieces ──
    /**
     * Create or update a piece, its metadata and its demonstrations in one
     * shot.
     */
    fun savePiece(
        existing: Portfolio_piece?,
        title: String,
        subtitle: String,
        body: String,
        links: List<PieceLink>,
        images: List<PieceImage>,
        dateStart: String,
        dateEnd: String,
        projectId: String?,
        stepId: String?,
        status: String,
        competences: List<PieceCompetenceRef>,
        newId: String? = null,
    ) {
        // With a blank title nothing is saved and the editor stays open.
        if (title.isBlank()) return
        scope.launch {
            // SavePiece receives the model itself, so it can set the selection and close the
            // editor after writing.
            SavePiece(
                existing, this@PortfolioModel, title, subtitle, body, links, images,
                dateStart, dateEnd, projectId, stepId, status, competences, newId,
            ).invoke()
        }
    }

    /**
     * A soft delete, followed by the same cleanup as the other deletes.
     */
    fun deletePiece(row: Portfolio_piece) {
        scope.launch {
            repos.portfolio.softDelete(row.id)
            if (selectedPieceId == row.id) selectedPieceId = null
            confirmDelete = null
            snackbar.show("Pièce supprimée")
        }
    }

    /**
     * Pinned is stored as a Long: 0 pins the piece, and any other value unpins it.
     */
    fun togglePinned(row: Portfolio_piece) {
        scope.launch { repos.portfolio.setPinned(row.id, row.pinned == 0L) }
    }

    /** Publie ou repasse une pièce en brouillon. */
    fun togglePublished(row: Portfolio_piece) {
        // Only the exact status "published" goes down the unpublish path; every other status opens
        // the publish dialog.
        if (row.status == "published") {
            // Dépublier retire aussi l'exposition sur le site, sinon la pièce
            // resterait visible alors qu'on la croit repassée en brouillon.
            unpublishFromSite(row)
        } else {
            // On ouvre le formulaire de publication.
            publishError = null
            // Setting publishing opens the publish dialog for this piece.
            publishing = row
        }
    }

    /** Marque localement une pièce comme publiée, ou la repasse en brouillon. */
    fun markPublished(
        row: Portfolio_piece,
        published: Boolean,
    ) {
        // Closes the publish dialog after the status write, whichever way it went.
        scope.launch {
            repos.portfolio.setStatus(row.id, if (published) "published" else "draft")
            publishing = null
            snackbar.show(if (published) "Marquée comme publiée" else "Repassée en brouillon")
        }
    }

    /** Identifiant serveur d'une pièce locale (UUID mis en minuscules, sinon identifiant dérivé). */
    internal fun serverIdOf(localId: String): String = if (ServerIds.isUuid(localId)) localId.lowercase() else ServerIds.derive(localId)

    /** Expose une pièce sur le site. */
    fun publishOnSite(
        row: Portfolio_piece,
        lang: String,
        slug: String,
    ) {
        // Without a session the call does nothing and the dialog stays as it is.
        val s = session ?: return
        // A publish already in flight blocks a new one.
        if (publishBusy) return
        // Busy is raised and the error cleared before launching, so the dialog reflects the new
        // attempt at once.
        publishBusy = true
        publishError = null
        scope.launch { publishToSite(s, row, lang, slug) }
    }

    /**
     * Une pièce se DÉPUBLIE sur le site : passer sa ligne locale en `draft`
     * ne touche pas la publication vivante du serveur, qui resterait visible.
     * On retire donc aussi la publication en ligne qui porte cette pièce.
     */
    fun unpublishFromSite(row: Portfolio_piece) {
        // The session is read once here, so the whole withdrawal uses the same session.
        val s = session
        // Without a session, or when isSupra is false, only the local status changes.
        if (s == null || !s.isSupra) {
            // Sans session serveur : rien à retirer du site.
            markPublished(row, false)
            return
        }
        // The server is asked first, then the local row is changed.
        scope.launch {
            // The local id maps to a server id: a UUID is lowercased, and any other id goes
            // through ServerIds.derive.
            val sid = serverIdOf(row.id)
            try {
                // Gets the current list of the site's publications.
                val online = s.authed(fetchOnlinePublications())
                // Each online publication whose source_id equals the piece's server id is
                // withdrawn, one call at a time.
                online.filter { it.source_id == sid && it.online }.forEach { p ->
                    s.authed(unpublishServerPublication(p))
                }
                // Runs only if the fetch and every withdrawal succeeded, so a failed server call
                // leaves the piece published locally.
                repos.portfolio.setStatus(row.id, "draft")
                // Checks the list fetched before the withdrawals: if any online match existed, the
                // message says it was removed from the site.
                snackbar.show(if (online.none { it.source_id == sid && it.online }) "Repassée en brouillon" else "Retirée du site")
            } catch (e: ServerException) {
                // Only ServerException is caught here; other exceptions are not handled in this
                // block.
                snackbar.show(serverMessage(e))
            }
        }
    }

    /**
     * from and to index the full pieces list, not visiblePieces, so a filtered view must map its
     * positions back first.
     */
    fun reorderPieces(
        from: Int,
        to: Int,
    ) {
        val ordered = pieces.map { it.id }.toMutableList()
        // An index out of range makes the call do nothing.
        if (from !in ordered.indices || to !in ordered.indices) return
        ordered.add(to, ordered.removeAt(from))
        // The whole reordered id list of pieces is written.
        scope.launch { repos.portfolio.reorder(ordered) }
    }

    // ── Cross navigation ──
    fun openPiece(id: String) {
        // Switches to the Portfolio tab before selecting, so the piece opens in its own view.
        tab = PortfolioTab.Portfolio
        selectedPieceId = id
    }

    fun openCompetence(id: String) {
        // Switches to the Recueil tab before selecting the competence.
        tab = PortfolioTab.Recueil
        selectedCompetenceId = id
        // The family is taken from the competence so the family list matches; an unknown id clears
        // it to null.
        selectedFamilyId = competencesById[id]?.family_id
    }

    // ── Export ──
    /** Whether platform PDF creation is wired, else the entry is hidden. */
    val pdfAvailable: Boolean get() = PortfolioExporters.savePdf != null

    /** Whether platform save-to-file is wired, else Markdown goes to the clipboard. */
    val markdownToFile: Boolean get() = PortfolioExporters.saveMarkdown != null

    /**
     * Built at call time from the current state; All combines both documents under one date.
     */
    fun buildDocument(kind: ExportKind): PortfolioDoc =
        when (kind) {
            ExportKind.Recueil -> recueilDoc()
            ExportKind.Portfolio -> portfolioDoc()
            ExportKind.All ->
                PortfolioDocumentBuilder.buildAll(recueilDoc(), portfolioDoc(), TODAY_ISO)
        }

    /**
     * For skillInfo, core hours win; otherwise local minutes are converted to hours, and a total
     * of 0 gives null, unlike the 0.0 from skillLinkOf.
     */
    private fun recueilDoc() =
        PortfolioDocumentBuilder.buildRecueil(
            families = families,
            competences = competences,
            criteria = criteria,
            skillInfo = { skillId ->
                val core = coreSnapshot?.competences?.get(skillId)
                val heures = core?.heures ?: sessions.filter { it.skill_id == skillId }.sumOf { it.focus_minutes }.let { if (it > 0) it / 60.0 else null }
                SkillDocInfo(hours = heures, tierLabel = TeddTier.fromCore(core?.palier)?.label)
            },
            generatedAt = TODAY_ISO,
        )

    /**
     * The draft filter follows exportDrafts at the moment the document is built.
     */
    private fun portfolioDoc() =
        PortfolioDocumentBuilder.buildPortfolio(
            pieces = pieces,
            links = links,
            competences = competences,
            criteria = criteria,
            projectNames = projects.associate { it.id to it.name },
            stepTitles =
                steps.associate {
                    // Uses the same "code · title" form as stepTitle.
                    it.id to "${it.code} · ${it.title}"
                },
            includeDrafts = exportDrafts,
            generatedAt = TODAY_ISO,
        )

    fun export(
        kind: ExportKind,
        pdf: Boolean,
        copy: (String) -> Unit,
    ) {
        // Returns while another export is running.
        if (exporting) return
        // Snapshot everything the export needs before the coroutine starts, so
        // a state change mid-write cannot tear the document.
        val doc = buildDocument(kind)
        // For example, a kind whose fileName is "portfolio" gives "portfolio-" followed by
        // TODAY_ISO.
        val baseName = "${kind.fileName}-$TODAY_ISO"
        // The dialog closes before the write starts.
        exportOpen = false
        scope.launch {
            // Set inside the coroutine and cleared in finally, whether the write succeeds or
            // throws.
            exporting = true
            try {
                if (pdf) {
                    // The writer is read once, so it cannot change between the null check and the
                    // call.
                    val write = PortfolioExporters.savePdf
                    if (write == null) {
                        snackbar.show("Le PDF n'est pas disponible sur cet appareil")
                    } else {
                        // A null result from the writer shows no message.
                        write(baseName, doc)?.let { snackbar.show("PDF écrit : $it", durationMs = 4_000) }
                    }
                } else {
                    // Markdown is rendered from the same document snapshot whether it goes to a
                    // file or to the clipboard.
                    val markdown = PortfolioMarkdown.render(doc)
                    val write = PortfolioExporters.saveMarkdown
                    if (write == null) {
                        // No file saving here: copy to the clipboard instead.
                        copy(markdown)
                        snackbar.show("Markdown copié dans le presse-papiers")
                    } else {
                        // As with PDF, a null path shows no snackbar.
                        write(baseName, markdown)?.let { snackbar.show("Markdown écrit : $it", durationMs = 4_000) }
                    }
                }
            } catch (e: Throwable) {
                // Reported through the snackbar rather than an uncaught crash.
                snackbar.show("Export impossible : ${e.message ?: e::class.simpleName}", durationMs = 4_000)
            } finally {
                // Always reset, so a failed export does not block the next one.
                exporting = false
            }
        }
    }
}

/** The server's publication list, as a call for [ServerSession.authed]. */
private fun fetchOnlinePublications(): suspend (ServerApi, String) -> List<ServerPublication> =
    { api, access -> FetchOnlinePublications().invoke(api, access) }

/** Withdraws [p] from the site, as a call for [ServerSession.authed]. */
private fun unpublishServerPublication(p: ServerPublication): suspend (ServerApi, String) -> Unit =
    { api, access -> UnpublishServerPublication(p).invoke(api, access) }
