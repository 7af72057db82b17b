package org.dortador.project.ui.skills

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import org.dortador.project.db.repo.AssistantRepository
import org.dortador.project.server.ServerSession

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
            serverProvider = {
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
