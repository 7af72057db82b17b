package org.dortador.project.relations

/** Nature d'une action : bonne, mauvaise, ou réparation. */
enum class ActionNature { Good, Bad, Repair }
