package org.dortador.project.ui.review

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import org.dortador.project.core.CoreSession
import org.dortador.project.core.LocalCoreSession
import org.dortador.project.db.TeddRepositories

/** Espace de révisions : cartes et compétences. */
class ReviewModel internal constructor(
    private val repos: TeddRepositories,
    private val scope: CoroutineScope,
    private val core: CoreSession?,
) {
    var cards by mutableStateOf<List<Flashcard>>(emptyList())
    var skills by mutableStateOf<List<Skill>>(emptyList())
}

/** Modèle de révisions lié à la composition, alimenté par les cartes et compétences en base. */
@Composable
fun rememberReviewModel(repos: TeddRepositories): ReviewModel {
    val scope = rememberCoroutineScope()
    val core = LocalCoreSession.current
    // The scope comes from the first composition. The model is rebuilt only when repos or core
    // changes, so its old state is dropped.
    val model = remember(repos, core) { ReviewModel(repos, scope, core) }
    // This runs on every recomposition. Both lists stay empty until each flow emits for the first
    // time.
    model.cards = repos.flashcards.observeAll().collectAsState(emptyList()).value
    model.skills = repos.skills.observeAll().collectAsState(emptyList()).value
    return model
}
