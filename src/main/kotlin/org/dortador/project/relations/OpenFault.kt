package org.dortador.project.relations

/** Une entrée de score rattachée à la personne concernée. */
class OpenFault(val view: PersonView, val entry: RelationScore.Entry)
