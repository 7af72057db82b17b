package org.dortador.project.ui.skills

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valriza.db.Attachment
import com.valriza.db.Skill_resource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.db.repo.SkillResourceRepository
import org.dortador.project.resources.PickedFile
import org.dortador.project.resources.ResourceRules
import org.dortador.project.resources.TeddFilePicker
import org.dortador.project.server.ServerException
import org.dortador.project.ui.TeddDates
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.delay
import org.dortador.project.server.ServerSession

/**
 * Everything the page does, none of what it draws.
 */
class ResourcesModel(
    private val repo: SkillResourceRepository,
    val skillId: String,
    private val scope: CoroutineScope,
    private val server: () -> ResourceServer?,
) {
    /** Resources of the skill, including rows whose push failed. */
    var resources by mutableStateOf(listOf<Skill_resource>())
    /** Deleted resources that can still be restored. */
    var trash by mutableStateOf(listOf<Skill_resource>())
    /** Stored files, to tell "not sent yet" apart from "sent". */
    var files by mutableStateOf(listOf<Attachment>())

    /** One-off message after an action. */
    var notice by mutableStateOf<String?>(null)

    // --- the add dialog ---

    var adding by mutableStateOf<AddMode?>(null)
    var url by mutableStateOf("")
    var title by mutableStateOf("")
    var body by mutableStateOf("")
    var markdown by mutableStateOf(false)
    var picked by mutableStateOf<PickedFile?>(null)
    /** Problem shown in the add dialog. */
    var formError by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
    /** Server-side total, asked for only once the local one gets close to 300. */
    var serverCount by mutableStateOf<Int?>(null)

    // The title follows the content until a person changes it themselves; after
    // that it is theirs and we stop writing over it.
    private var titleEdited = false
    // The format buttons follow the shape of the text until they are pressed.
    private var formatChosen = false

    // --- rename ---

    var renaming by mutableStateOf<Skill_resource?>(null)
    var renameText by mutableStateOf("")
    var renameError by mutableStateOf<String?>(null)

    val canPickFiles: Boolean get() = TeddFilePicker.pick != null

    /** What counts against the limit on screen: rows whose push already failed do not take a seat. */
    val localCount: Int get() = resources.count { it.push_error == null }

    /**
     * The counter: the larger of the local and the server count, out of 300.
     */
    val counter: String get() = "${maxOf(localCount, serverCount ?: 0)} / 300"

    /** The list as it is drawn. */
    val items: List<ResourceItem>
        get() {
            // Keyed by owner_id, so if several attachments share an owner the last one wins. A
            // resource with no attachment counts as not uploaded.
            val uploaded = files.associate { it.owner_id to (it.status == "uploaded") }
            return resources.map { r ->
                val state = ResourceRules.stateOf(
                    origin = r.origin, indexStatus = r.index_status,
                    refreshError = r.refresh_error, pushError = r.push_error,
                    fileUploaded = uploaded[r.id] ?: false,
                )
                ResourceItem(r, state, detailOf(r, state))
            }
        }

    private fun detailOf(r: Skill_resource, state: ResourceRules.State): String? = when (state) {
        ResourceRules.State.Uploading -> "Le fichier part dès que l'appareil est connecté au serveur."
        ResourceRules.State.Refused -> ResourceRules.refusalMessage(r.push_error)
        ResourceRules.State.Failed -> ResourceRules.indexErrorMessage(r.index_error)
        // The old version stays in use; say since when.
        ResourceRules.State.RefreshFailed -> {
            // A resource that was never indexed falls back to a generic phrase instead of a date.
            val date = day(r.indexed_at) ?: "dernier passage réussi"
            "La page n'a pas pu être relue. L'assistant garde la version du $date."
        }
        ResourceRules.State.Ready -> day(r.indexed_at)?.let { "Analysée le $it." }
        ResourceRules.State.Pending, ResourceRules.State.Indexing -> null
    }

    private fun day(ms: Long?): String? = ms?.let {
        // 86,400,000 ms is one day, and integer division drops the rest, so 172,800,000 and
        // 172,800,001 both give day 2, counted from the epoch.
        val days = (it / 86_400_000L).toInt()
        TeddDates.formatShort(TeddDates.isoFromDays(days), missing = true)
    }

    // --- adding ---

    fun openAdd(mode: AddMode) {
        adding = mode
        url = ""
        title = ""
        body = ""
        markdown = false
        picked = null
        formError = null
        // Clearing both flags lets the title and format follow the content again in a new dialog.
        titleEdited = false
        formatChosen = false
        // The quota error is set before the server check, so it still shows when no server is
        // available below.
        if (localCount >= 300) {
            formError = ResourceRules.refusalMessage("quota_exceeded")
        }
        // Near the limit, ask the server for its own count.
        if (localCount > 280) {
            val client = server() ?: return
            scope.launch {
                // Any failure leaves serverCount as it was. A later count only ever adds the quota
                // error and never clears it.
                val known = runCatching { client.usage(skillId) }.getOrNull() ?: return@launch
                serverCount = known
                if (known >= 300) formError = ResourceRules.refusalMessage("quota_exceeded")
            }
        }
    }

    fun closeAdd() {
        adding = null
        formError = null
    }

    fun onUrl(value: String) {
        url = value
        if (!titleEdited) title = ResourceRules.titleForLink(value)
    }

    fun onBody(value: String) {
        body = value
        if (!titleEdited) title = ResourceRules.titleForText(value)
        // Guess the format from the text until one has been chosen.
        if (!formatChosen) markdown = ResourceRules.looksLikeMarkdown(value)
    }

    fun chooseMarkdown(value: Boolean) {
        markdown = value
        // From now on, edits to the body no longer change the format.
        formatChosen = true
    }

    fun onTitle(value: String) {
        title = value
        titleEdited = true
    }

    fun pickFile() {
        val pick = TeddFilePicker.pick ?: return
        // A picker failure or a cancelled pick leaves the current choice untouched.
        scope.launch { choose(runCatching { pick(ResourceRules.FILE_EXTENSIONS) }.getOrNull() ?: return@launch) }
    }

    /** Keep the file while it is being looked at — nothing is sent yet. */
    fun choose(file: PickedFile) {
        picked = file
        if (!titleEdited) title = ResourceRules.titleForFile(file.name)
        // Report a problem with the file right away.
        formError = ResourceRules.fileProblem(file.name, file.bytes)
            ?: if (maxOf(localCount, serverCount ?: 0) >= 300) ResourceRules.refusalMessage("quota_exceeded") else null
    }

    /** Adds the resource described by the dialog. */
    fun submit() {
        val mode = adding ?: return
        // Set busy before launching, so a second tap arriving before the coroutine starts is
        // already turned away.
        if (busy) return
        busy = true
        scope.launch {
            val result = try {
                when (mode) {
                    AddMode.Link -> repo.addLink(skillId, url, title)
                    AddMode.Text -> repo.addText(skillId, title, body, markdown)
                    // File mode with nothing picked never reaches the repository and only reports
                    // a problem.
                    AddMode.File -> picked?.let { repo.addFile(skillId, title, it) }
                        ?: SkillResourceRepository.Added.Problem("Choisis un fichier.")
                }
            } finally {
                // Runs even when the repository throws. The exception then skips the result
                // handling, and busy never stays stuck on.
                busy = false
            }
            when (result) {
                is SkillResourceRepository.Added.Done -> {
                    adding = null
                    // A file still has to reach the server before it is analysed.
                    notice = if (mode == AddMode.File) {
                        "« ${title.trim()} » est ajoutée. Le fichier part au serveur, puis l'assistant l'analyse."
                    } else {
                        "« ${title.trim()} » est ajoutée. L'assistant l'analysera sous peu."
                    }
                }
                is SkillResourceRepository.Added.Problem -> formError = result.message
            }
        }
    }

    // --- rename ---

    fun startRename(r: Skill_resource) {
        renaming = r
        renameText = r.title
        renameError = null
    }

    fun confirmRename() {
        val resource = renaming ?: return
        scope.launch {
            // A null result means the rename succeeded. Otherwise the dialog stays open with the
            // message.
            val problem = repo.rename(resource.id, renameText)
            if (problem == null) renaming = null else renameError = problem
        }
    }

    // --- order, delete, restore, retry ---

    fun moveUp(r: Skill_resource) = move(r, -1)
    fun moveDown(r: Skill_resource) = move(r, 1)

    private fun move(resource: Skill_resource, direction: Int) {
        // The list is copied before launching, so both rows handed to swap come from the same list
        // even if resources changes in the meantime.
        val current = resources
        val index = current.indexOfFirst { it.id == resource.id }
        val target = index + direction
        // The first row cannot go up and the last cannot go down. A row no longer in the list is
        // ignored.
        if (index < 0 || target !in current.indices) return
        scope.launch { repo.swap(current[index], current[target]) }
    }

    fun delete(r: Skill_resource) {
        scope.launch {
            repo.delete(r.id)
            notice = when {
                r.origin == "file" ->
                    "« ${r.title} » est supprimée. L'espace de son fichier sera libéré dans 90 jours. " +
                        "Tu peux la restaurer depuis « Récemment supprimées »."
                else ->
                    "« ${r.title} » est supprimée. Tu peux la restaurer depuis « Récemment supprimées »."
            }
        }
    }

    fun restore(r: Skill_resource) {
        // Restoring puts the resource back into the count.
        if (localCount >= 300) {
            notice = ResourceRules.refusalMessage("quota_exceeded")
            return
        }
        scope.launch {
            repo.restore(r.id)
            notice = "« ${r.title} » est restaurée. L'assistant l'analysera de nouveau."
        }
    }

    /**
     * Ask the server for another reading; without a connection there is
     * nothing to retry yet, so say so instead of failing.
     */
    fun reindex(r: Skill_resource) {
        val client = server()
        if (client == null) {
            notice = "Connecte-toi au serveur pour relancer l'analyse."
            return
        }
        scope.launch {
            notice = try {
                client.reindex(r.id)
                "L'analyse de « ${r.title} » est relancée."
            } catch (e: ServerException) {
                ResourceRules.reindexMessage(e.code)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                "Le serveur ne répond pas. Réessaie quand l'appareil est en ligne."
            }
        }
    }
}


/**
 * Remembers a [ResourcesModel] for [skillId], kept up to date with the repository's resources, trash and
 * files. The model reaches the server through [session] only while it is connected.
 */
@Composable
fun rememberResourcesModel(
    repo: SkillResourceRepository,
    skillId: String,
    session: ServerSession?,
): ResourcesModel {
    val scope = rememberCoroutineScope()
    // Keyed on repo and skillId, so changing either builds a fresh model. A change of session
    // alone keeps the old one.
    val model = remember(repo, skillId) {
        ResourcesModel(repo, skillId, scope) {
            // Checked each time the lambda runs, so an absent or disconnected session yields null
            // rather than a server.
            session?.takeIf { it.connected }?.let { s -> SessionResourceServer(s) }
        }
    }

    // Live collections of resources, trashed resources and files.
    model.resources = remember(repo, skillId) { repo.observeBySkill(skillId) }.collectAsState(emptyList()).value
    model.trash = remember(skillId) { repo.observeTrash(skillId) }.collectAsState(emptyList()).value
    model.files = remember(repo) { repo.observeFiles() }.collectAsState(emptyList()).value

    // Ephemeral error/notice overlay — auto-dismiss after 8s so it never lingers as a permanent box.
    val notice = model.notice
    // A new notice restarts the timer, and it is cleared after the delay only if one is still set.
    LaunchedEffect(notice) { if (model.notice != null) { delay(8000); model.notice = null } }

    return model
}
