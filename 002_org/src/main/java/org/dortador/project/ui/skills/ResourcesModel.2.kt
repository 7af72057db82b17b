package org.dortador.project.ui.skills

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.delay
import org.dortador.project.db.repo.SkillResourceRepository
import org.dortador.project.server.ServerSession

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
