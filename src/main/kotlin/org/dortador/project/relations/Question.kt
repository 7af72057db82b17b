package org.dortador.project.relations

/** Une question de la banque « apprendre à connaître » : sa clé stockée et son libellé. */
class Question(val key: String, val label: String)
