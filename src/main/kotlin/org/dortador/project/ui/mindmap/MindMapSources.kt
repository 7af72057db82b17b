package org.dortador.project.ui.mindmap

/** Origines de nœuds (`source_kind`) que l'écran sait ouvrir. */
object MindMapSources {
    /**
     * Projet, objectif et jalon ouvrent leur écran ; les origines venues d'une compétence
     * (compétence, critère, étape, carte mémoire) ouvrent la compétence de la carte. Un
     * groupe ou une tâche n'a pas d'écran propre.
     */
    fun canOpen(kind: String): Boolean = kind != "group" && kind != "task"
}
