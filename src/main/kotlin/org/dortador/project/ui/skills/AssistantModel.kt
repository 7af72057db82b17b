package org.dortador.project.ui.skills

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valriza.db.Assistant_conversation
import com.valriza.db.Assistant_message
import com.valriza.db.Skill_resource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.dortador.project.db.nowMillis
import org.dortador.project.db.repo.AssistantRepository
import org.dortador.project.server.ServerException
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import org.dortador.project.server.ServerSession

/**
 * État et décisions du compagnon : la liste des conversations, le fil ouvert
 * (selon [selectedId]) et la réponse en cours de diffusion.
 */
class AssistantModel(
    private val repo: AssistantRepository,
    val skillId: String,
    private val scope: CoroutineScope,
    /** Le serveur du compagnon, ou null hors ligne ; demandé à chaque envoi. */
    private val server: () -> AssistantServer?,
    /** Réveille le rattrapage après chaque tentative d'envoi. */
    private val requestSync: () -> Unit = {},
    /** Horloge injectable : le « en cours » rendu est calculé chez le poste. */
    private val now: () -> Long = { nowMillis() },
) {
    // --- La liste : source + recherche (le filtre reste local, du texte) ---

    var conversations by mutableStateOf<List<Assistant_conversation>>(emptyList())

    var trash by mutableStateOf<List<Assistant_conversation>>(emptyList())

    var lastAnswers by mutableStateOf(emptyMap<String, String>())

    var messages by mutableStateOf<List<Assistant_message>>(emptyList())

    var search by mutableStateOf("")

    var selectedId by mutableStateOf<String?>(null)

    var draft by mutableStateOf("")

    var live by mutableStateOf<LiveAnswer?>(null)

    var notice by mutableStateOf<String?>(null)

    /** La dernière effacée, annulable par [undo]. */
    var undoable by mutableStateOf<Assistant_conversation?>(null)

    // --- Le renommage : un dialogue, un nom de conversation en cours ------

    var renaming: Assistant_conversation? by mutableStateOf(null)

    var renameText by mutableStateOf("")

    var renameError: String? by mutableStateOf(null)

    /** La liste filtrée par le titre (seul filtre qui reste chez le téléphone). */
    val visible: List<Assistant_conversation>
        get() {
            // An empty or blank search shows every conversation.
            val q = search.trim().lowercase()
            if (q.isEmpty()) return conversations
            // A null title is matched against the default label.
            return conversations.filter {
                (it.title ?: "Nouvelle conversation").lowercase().contains(q)
            }
        }

    // Null when nothing is selected or the selected id is not in conversations.
    val selected: Assistant_conversation? get() = conversations.find { it.id == selectedId }

    /** Une réponse vivante sans statut est encore en cours. */
    val asking: Boolean
        get() = live?.let { it.status == null } ?: false

    fun titleOf(c: Assistant_conversation): String =
        c.title?.takeIf { it.isNotBlank() } ?: "Nouvelle conversation"

    /** Les bulles telles que l'écran les affiche (et le serveur les a retenues). */
    val shown: List<ShownMessage>
        get() {
            // Un message resté « streaming » plus de 5 min s'affiche comme interrompu.
            val stored = messages.map { m ->
                val stale = m.status == "streaming" && now() - m.created_at > 300_000L
                // Staleness only changes what is displayed. The stored status is left as it is.
                val status = if (stale) "interrupted" else m.status
                ShownMessage(
                    m.id,
                    m.role == "user",
                    m.content,
                    Source.parseAll(m.sources),
                    status,
                    AssistantTexts.noteFor(status, m.error_code),
                )
            }
            val vivant = live
            // A live answer that belongs to another conversation never shows in this thread.
            if (vivant == null || vivant.conversationId != selectedId) return stored
            // La réponse stockée encore en cours cède la place à la réponse vivante.
            val stockees = messages.associateBy { it.id }
            // Hide the stored answer only while it is still streaming. Once it is stored as
            // finished, the stored bubble stays and no live answer bubble is added.
            val resultat = stored.filter { !(it.id == vivant.answerId &&
                    stockees[it.id]?.status == "streaming") }.toMutableList()
            // La question vivante s'affiche tant que sa bulle stockée n'est pas là.
            val questionId = vivant.questionId
            // Show the live question while its id is unknown or its stored bubble has not loaded
            // yet. "live-question" stands in as the key until the server sends an id.
            if (questionId == null || !stockees.containsKey(questionId)) {
                resultat += ShownMessage(
                    questionId ?: "live-question", true, vivant.question, emptyList(), "complete", null,
                )
            }
            val deja = vivant.answerId?.let { stockees[it]?.status }
            // A null status means the stored answer has not loaded yet. In that case, or while it
            // still streams, the live answer is what is shown.
            if (deja == null || deja == "streaming") resultat += ShownMessage(
                vivant.answerId ?: "live-answer", false, vivant.text, vivant.sources,
                vivant.status ?: "streaming",
                when (vivant.status) {
                    "interrupted" -> "Réponse interrompue"
                    "failed" -> vivant.error
                    else -> null
                },
            )
            return resultat
        }

    fun open(id: String) {
        selectedId = id
        notice = null
    }

    fun close() {
        selectedId = null
    }

    fun newConversation() {
        scope.launch {
            val id = repo.create(skillId)
            // A null id means the repository refused to create the conversation.
            if (id == null) {
                notice = AssistantTexts.errorMessage("conversation_refused")
            } else {
                open(id)
            }
        }
    }

    fun send() {
        val id = selectedId ?: return
        val q = draft.trim()
        if (q.isEmpty() || asking) return // une seule réponse vivante
        // The limit applies to the trimmed text.
        if (q.length > 2000) {
            notice = AssistantTexts.errorMessage("invalid")
            return
        }
        val assistant = server() ?: run {
            notice = AssistantTexts.errorMessage("offline")
            return
        }
        // The draft is cleared only after the length and offline checks pass, so a refused send
        // keeps the text.
        draft = ""
        notice = null
        // Live is set before the launch, so asking is already true and a second tap on send is
        // rejected.
        live = LiveAnswer(conversationId = id, question = q)
        job = scope.launch {
            var streamed = false
            try {
                assistant.prepare(skillId, id)
                // Une conversation refusée à l'envoi vers le serveur ne reçoit pas de question.
                if (repo.get(id)?.push_error != null) {
                    // Thrown before any event arrives, so it takes the no-stream path and the
                    // question is restored to the draft.
                    throw ServerException(409, "conversation_refused", "")
                }
                assistant.ask(skillId, id, q) { event, data ->
                    streamed = true
                    onEvent(event, data)
                }
                // Flux terminé sans « done » : la réponse est interrompue.
                if (live?.status == null) update { it.copy(status = "interrupted") }
            } catch (e: CancellationException) {
                // stop : l'interruption locale est instantanée ; l'écriture
                // serveur, le rattrapage la relèvera.
                if (live?.status == null) update { it.copy(status = "interrupted") }
                // Rethrown so the cancellation reaches the coroutine. The finally block still
                // calls requestSync.
                throw e
            } catch (e: ServerException) {
                // The streamed flag is set by any event, including "message". If no event arrived,
                // the question goes back into the draft so it can be sent again, and nothing
                // partial stays on screen.
                if (!streamed) {
                    // Échec SANS rien : la question revient dans le brouillon.
                    live = null
                    draft = q
                    notice = AssistantTexts.errorMessage(e.code)
                } else {
                    // Au moins un morceau est arrivé : la réponse est interrompue
                    // et porte le message d'erreur.
                    update {
                        it.copy(status = "interrupted", error = AssistantTexts.errorMessage(e.code))
                    }
                }
            } catch (e: Throwable) {
                if (!streamed) {
                    live = null
                    draft = q
                    notice = AssistantTexts.errorMessage("unreachable")
                } else {
                    update { it.copy(status = "interrupted") }
                }
            } finally {
                requestSync()
            }
        }
    }

    // Holds only the latest send, which is the one stop() cancels.
    private var job: Job? = null

    /** Le bouton Stop : coupe le flux et marque la réponse interrompue. */
    fun stop() {
        job?.cancel()
        // Interruption is marked at once, without waiting for the cancellation to land. A complete
        // or failed answer keeps its status.
        update { if (it.status == null) it.copy(status = "interrupted") else it }
    }

    private fun update(change: (LiveAnswer) -> LiveAnswer) {
        // Does nothing when there is no live answer, so events that arrive after it is cleared are
        // dropped.
        live = live?.let(change)
    }

    /** Un événement du flux de réponse, appliqué à la réponse vivante. */
    private fun onEvent(event: String, data: String) {
        // Unparsable data gives a null payload, and every branch except done then returns without
        // a change.
        val payload = runCatching { Json.parseToJsonElement(data) }.getOrNull()
        when (event) {
            "message" -> {
                // Les ids des deux bulles persistées : la réconciliation se fait
                // par ces ids.
                val obj = payload?.jsonObject ?: return
                update {
                    it.copy(
                        questionId = obj["user_message_id"]?.jsonPrimitive?.contentOrNull,
                        answerId = obj["assistant_message_id"]?.jsonPrimitive?.contentOrNull,
                    )
                }
            }
            "sources" -> {
                val array = payload as? JsonArray ?: return
                update { it.copy(sources = Source.parseAll(array)) }
            }
            "delta" -> {
                val morceau = payload?.jsonObject?.get("text")
                    ?.jsonPrimitive?.contentOrNull ?: return
                update { it.copy(text = it.text + morceau) }
            }
            "done" -> update { it.copy(status = "complete") }
            "error" -> {
                val code = payload?.jsonObject?.get("code")
                    ?.jsonPrimitive?.contentOrNull
                update {
                    // A server-side interruption carries no error text, unlike a failure.
                    if (code == "interrupted") it.copy(status = "interrupted")
                    else it.copy(
                        status = "failed",
                        error = AssistantTexts.errorMessage(code),
                    )
                }
            }
        }
    }

    /**
     * Dès que le message stocké de la réponse n'est plus en cours, le fil
     * stocké fait foi et la réponse vivante est abandonnée.
     */
    fun settle() {
        val vivant = live ?: return
        if (vivant.status == null) return // une réponse encore en cours ne se réconcilie pas
        val stockee = messages.find { it.id == vivant.answerId }
        // While answerId is null or its message has not loaded, the live answer is kept.
        if (stockee != null && stockee.status != "streaming") live = null
    }

    // --- renommage, effacement, corbeille ---------------------------------

    fun startRename(c: Assistant_conversation) {
        renameText = c.title ?: ""
        renameError = null
        renaming = c
    }

    fun confirmRename() {
        val target = renaming ?: return
        scope.launch {
            // rename returns a problem text, or null on success. The dialog stays open when there
            // is a problem.
            when (val problem = repo.rename(target.id, renameText)) {
                null -> renaming = null
                else -> renameError = problem
            }
        }
    }

    fun delete(c: Assistant_conversation) {
        scope.launch {
            repo.delete(c.id)
            // If the deleted conversation is the open one, its thread is closed.
            if (selectedId == c.id) selectedId = null
            undoable = c
            notice = "« ${titleOf(c)} » est supprimée."
        }
    }

    // undoable is cleared right away, while the restore finishes asynchronously.
    fun undo() {
        undoable?.let { restore(it) }
        undoable = null
    }

    fun restore(c: Assistant_conversation) {
        scope.launch {
            // restore returns an error text, or null on success, in which case the success notice
            // is shown.
            notice = repo.restore(c.id) ?: "« ${titleOf(c)} » est restaurée."
        }
    }

    suspend fun resourceOf(source: Source): Skill_resource? =
        repo.resource(source.resourceId)
}


/**
 * The Skill Assistant's state, built once per skill and fed from the repository's flows.
 * The server is only offered to the model while the session is connected.
 */
@Composable
fun rememberAssistantModel(
    repo: AssistantRepository,
    db: TeddDatabase,
    skillId: String,
    session: ServerSession?,
    requestSync: () -> Unit,
): AssistantModel {
    val scope = rememberCoroutineScope()
    // Keyed on repo and skill only; the server provider runs on every call, so the session's
    // connection is checked when the model asks.
    val model = remember(repo, skillId) {
        AssistantModel(
            repo = repo,
            skillId = skillId,
            scope = scope,
            server = {
                if (session != null && session.connected) SessionAssistantServer(db, session) else null
            },
            requestSync = requestSync,
        )
    }
    model.conversations = remember(repo, skillId) { repo.observeConversations(skillId) }.collectAsState(emptyList()).value
    model.trash = remember(repo, skillId) { repo.observeTrash(skillId) }.collectAsState(emptyList()).value
    val previews = remember(repo, skillId) { repo.observeLastAnswers(skillId) }.collectAsState(emptyList()).value
    model.lastAnswers = remember(previews) { previews.associate { it.conversation_id to AssistantTexts.preview(it.content) } }
    val selected = model.selectedId
    // Keyed on the selection, so switching conversation swaps the flow; no selection or no flow
    // yields an empty list.
    model.messages = remember(repo, selected) {
        if (selected != null) repo.observeMessages(selected) ?: flowOf(emptyList()) else flowOf(emptyList())
    }.collectAsState(emptyList()).value
    val answered = model.messages
    val status = model.live?.status
    // Settle again whenever the messages or the live status change.
    LaunchedEffect(answered, status) { model.settle() }
    // Undo is offered for a window, not forever — a deletion you can no longer take back should
    // not keep pretending it can.
    LaunchedEffect(model.notice) {
        // A new notice restarts this effect with a fresh 8-second window; notice and undo clear
        // together.
        if (model.notice != null) {
            delay(8000L)
            model.notice = null
            model.undoable = null
        }
    }
    return model
}
