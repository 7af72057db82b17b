package org.dortador.project.ui.habits

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import org.dortador.project.core.LocalCoreSession
import org.dortador.project.db.TeddRepositories

/** Zones du corps. */
val BODY_ZONES = listOf("gorge", "poitrine", "ventre", "mains", "chaleur", "tête")

/** Crée et mémorise le modèle de l'écran habitudes, alimenté par les observations enregistrées. */
@Composable
fun rememberHabitsModel(repos: TeddRepositories): HabitsModel {
    // The scope is tied to this composition, so work launched by the model is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val core = LocalCoreSession.current
    // Keyed on repos and core, so a change to either builds a fresh model, and the old one stops
    // receiving observations.
    val model =
        remember(repos, core) { HabitsModel(repos, scope, core) }
    // Runs on every recomposition and pushes the latest list. Until the flow's first emission the
    // model sees an empty list, not null.
    model.setObservations(repos.cravings.observeAll().collectAsState(initial = emptyList()).value)
    return model
}

/**
 * Guidance somatique : un titre et une indication selon la zone du corps ;
 * indication générale si la zone est absente ou inconnue.
 */
fun somaticGuidance(zone: String?): Pair<String, String> = when (zone) {
    "ventre" -> "Creux abdominal · faim apparente" to
            "Pose ton attention au creux du ventre. Regarde la sensation comme une vague : elle monte, elle atteint un sommet, elle redescend."
    "tête" -> "Rumination · pensée qui insiste" to
            "Nomme la pensée à voix basse : « voilà l'envie qui parle ». Reviens au poids de ton corps sur le siège, trois fois de suite."
    "gorge" -> "Contraction laryngée · pulsion de déglutition" to
            "Pose ta conscience sur ta gorge. Sens la tension comme un objet physique. Laisse ta salive descendre lentement, sans forcer."
    "mains" -> "Agitation périphérique · besoin de saisir" to
            "Ouvre les mains, paumes vers le haut. Sens le fourmillement dans les doigts. Ne serre rien pendant trois respirations."
    "poitrine" -> "Serrement thoracique · souffle court" to
            "Pose une main sur ta poitrine. Observe où le serrement commence et où il s'arrête. Laisse l'air entrer sous la main, sans l'aider."
    "chaleur" -> "Montée thermique · afflux" to
            "Repère où la chaleur est la plus forte. Suis son bord, comme on suit le contour d'une tache. Elle change de forme quand on la regarde."
    else -> "Observer, sans agir" to
            "Assieds-toi. Cherche où l'envie se sent dans le corps, exactement. Décris-la en silence pendant trois respirations : elle change toute seule."
}
