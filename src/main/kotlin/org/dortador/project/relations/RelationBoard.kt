/*
 * Builds a one-day snapshot of relationships. For each person in the book it creates one view from
 * their score, the knowledge drawn from their answers, and the days left to their birthday. It
 * then derives totals and several filtered, sorted and truncated lists from those same views. A
 * person can therefore appear in several lists at once.
 */
package org.dortador.project.relations

/**
 * Доска связей в разрезе: рейтинг, тренды, круги, открытые ошибки.
 *
 * Снимок строится из книги отношений и даты дня.
 */
class RelationBoard(
    val views: List<PersonView>,
    /** Сумма оценок всех людей. */
    val total: Double,
    /** Сумма трендов всех людей. */
    val trend: Double,
    /** Полнота «я о них знаю»: сколько известно из того, что можно. */
    val knowledge: Float,
    val toContact: List<PersonView>,
    val birthdays: List<PersonView>,
    val rising: List<PersonView>,
    val cooling: List<PersonView>,
    val neglected: List<PersonView>,
    val circles: List<CircleStat>,
    /** Кого стоит изучить. */
    val toKnow: List<PersonView>,
    val faults: List<OpenFault>,
) {
    /**
     * Linear search that returns the first view with a matching id, or null when none matches.
     */
    fun view(id: String): PersonView? = views.firstOrNull { it.id == id }

    companion object {
        /** Окно дня рождения на доске, в днях. */
        const val BIRTHDAY_WINDOW = 30

        /**
         * today is only passed on to RelationScore.of and RelationDates.daysToBirthday.
         */
        fun of(book: RelationBook, today: String): RelationBoard {
            val views = book.people.map { p ->
                val answers = book.answersOf(p.id)
                PersonView(
                    p,
                    RelationScore.of(p, book.actionsOf(p.id), answers, today),
                    knowledgeOf(answers),
                    RelationDates.daysToBirthday(p.data.birthday, today),
                )
            }

            // Knowledge is pooled across people rather than averaged per person: 3 of 4 known plus
            // 1 of 16 gives 4/20 = 0.2, not the mean of about 0.41.
            val known = views.sumOf { it.knowledge.known }
            val askable = views.sumOf { it.knowledge.total }

            // Rising and cooling keep at most three trends strictly beyond ±0.05. Faults keep the
            // five negative, unrepaired journal entries with the latest action day.
            return RelationBoard(
                views = views,
                total = views.sumOf { it.score.note },
                trend = views.sumOf { it.score.trend },
                knowledge = if (askable == 0) 0f else known.toFloat() / askable,
                // большая доля просрочки важнее самого значения
                toContact = views.filter { it.score.overdue }
                    .sortedWith(
                        compareByDescending<PersonView> {
                            // Silence is compared to each person's rhythm, so 20 silent days
                            // against a 10-day rhythm (2.0) outranks 30 against 30 (1.0); equal
                            // ratios go to higher importance.
                            it.score.silenceDays.toDouble() / it.data.rhythmDays
                        }.thenByDescending { it.data.importance },
                    ),
                birthdays = views
                    .filter { it.birthdayIn != null && it.birthdayIn <= BIRTHDAY_WINDOW }
                    .sortedBy { it.birthdayIn },
                rising = views.filter { it.score.trend > 0.05 }
                    .sortedByDescending { it.score.trend }.take(3),
                cooling = views.filter { it.score.trend < -0.05 }
                    .sortedBy { it.score.trend }.take(3),
                neglected = views
                    .filter {
                        // Keeps importance 4 or more with any warning sign: cooling, overdue, or a
                        // tier among the first two in declaration order.
                        it.data.importance >= 4 &&
                            (it.score.trend < -0.05 || it.score.overdue || it.score.tier.ordinal <= 1)
                    }
                    .sortedWith(compareByDescending<PersonView> { it.data.importance }.thenBy { it.score.note })
                    .take(4),
                circles = Circle.entries
                    .mapNotNull { c ->
                        val inside = views.filter { Circle.of(it.data.circle) == c }
                        // Empty circles are dropped, which also keeps the average below from
                        // dividing by zero.
                        if (inside.isEmpty()) {
                            null
                        } else {
                            // Average is the members' mean note, e.g. notes 2, 4 and 9 give 15 / 3
                            // = 5.
                            CircleStat(c, inside.size, inside.sumOf { it.score.note } / inside.size)
                        }
                    }
                    .sortedByDescending { it.average },
                // важные и мало известные — кого стоит изучить, начиная с наименее известных
                toKnow = views
                    .filter { it.data.importance >= 3 && it.knowledge.ratio < 0.5f }
                    .sortedWith(compareByDescending<PersonView> { it.data.importance }.thenBy { it.knowledge.ratio })
                    .take(4),
                faults = views.flatMap { v ->
                    v.score.journal
                        .filter { it.points < 0 && !it.repaired }
                        .map { OpenFault(v, it) }
                }.sortedByDescending { it.entry.action.data.day }
                    .take(5),
            )
        }
    }
}
