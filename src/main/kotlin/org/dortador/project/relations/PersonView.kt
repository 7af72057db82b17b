package org.dortador.project.relations

/** Une personne avec son score, ce qu'on sait d'elle et son prochain anniversaire. */
class PersonView(
    val person: Opened<PersonData>,
    val score: RelationScore.Result,
    val knowledge: Knowledge,
    /** Jours jusqu'à l'anniversaire (annuel). */
    val birthdayIn: Int?,
) {
  /**
   * Shortcuts to the opened person's identifier and record.
   */
  val id get() = person.id
  val data get() = person.data
}
