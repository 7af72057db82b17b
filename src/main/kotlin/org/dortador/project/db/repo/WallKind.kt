package org.dortador.project.db.repo

/** Valeurs possibles du champ `kind` d'une fiche. */
object WallKind {
    const val QUOTE = "quote"
    const val IDEA = "idea"
}
