package org.dortador.project.parcours

/** Une micro-tâche d'une tâche du parcours : titre, durée en minutes et type. */
data class ParcoursMicroPlan(val title: String, val minutes: Int, val kind: String)
