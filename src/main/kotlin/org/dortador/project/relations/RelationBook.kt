package org.dortador.project.relations

import com.valriza.db.Relation_item

/**
 * View of the relations ledger, built from rows opened with [RelationCodec].
 * Pure data + lookups. Rows that cannot be opened are skipped, as are entries
 * that refer to people who are not in the book.
 */
class RelationBook(
    /** Alphabetical by name, ignoring case. */
    val people: List<Opened<PersonData>>,
    /** Action days ascending, newest last within a day. */
    val actions: Map<String, List<Opened<ActionData>>>,
    /** Current answers only: for each person and question, the latest by creation time. */
    val answers: Map<String, List<Opened<AnswerData>>>,
    val links: List<Opened<LinkData>>
) {
    /**
     * With duplicate ids, this returns the first match in name order.
     */
    fun person(id: String): Opened<PersonData>? = people.firstOrNull { it.id == id }

    fun actionsOf(id: String): List<Opened<ActionData>> = actions[id].orEmpty()

    fun answersOf(id: String): List<Opened<AnswerData>> = answers[id].orEmpty()

    fun linksOf(id: String): List<Opened<LinkData>> =
        links.filter { it.data.fromId == id || it.data.toId == id }

    /**
     * Ids of [personId] itself and of every action, answer and link tied to that person.
     */
    fun idsWith(personId: String): List<String> =
        listOf(personId) + actionsOf(personId).map { it.id } +
            answersOf(personId).map { it.id } + linksOf(personId).map { it.id }

    companion object {
        val Empty = RelationBook(emptyList(), emptyMap(), emptyMap(), emptyList())

        @Suppress("UNCHECKED_CAST")
        fun open(key: String, rows: List<Relation_item>): RelationBook {
            // Rows whose payload RelationCodec cannot open are dropped silently here.
            val opened = rows.mapNotNull { row ->
                RelationCodec.open(key, row.payload)?.let { Opened(row.id, it, row.created_at) }
            }
            // The sort is stable, so names that differ only in case keep their row order.
            val people = opened.filter { it.data is PersonData }.map { it as Opened<PersonData> }
                .sortedBy { it.data.name.lowercase() }
            val known = people.map { it.id }.toSet()
            // Sorting before groupBy matters: groupBy keeps encounter order, so each person's list
            // ends up ordered by day, then by creation time. Entries for unknown people are
            // dropped before grouping.
            val actions = opened.filter { it.data is ActionData }.map { it as Opened<ActionData> }
                .filter { it.data.personId in known }
                .sortedWith(compareBy({ it.data.day }, { it.createdAt }))
                .groupBy { it.data.personId }
            // Each group is non-empty, so maxBy cannot throw. On equal creation times, the first
            // row in input order wins. Questions keep the order they first appear in the rows.
            val answers = opened.filter { it.data is AnswerData }.map { it as Opened<AnswerData> }
                .filter { it.data.personId in known }
                .groupBy { it.data.personId }
                .mapValues { (_, list) ->
                    list.groupBy { it.data.question }
                        .map { (_, sameQuestion) -> sameQuestion.maxBy { it.createdAt } }
                }
            // A link is kept only when both ends are known people. Otherwise linksOf would return
            // entries whose other side person() cannot find.
            val links = opened.filter { it.data is LinkData }.map { it as Opened<LinkData> }
                .filter { it.data.fromId in known && it.data.toId in known }
            return RelationBook(people, actions, answers, links)
        }
    }
}
