package org.dortador.project.relations

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.dortador.project.ui.TeddDates

/**
 * The score of one relationship, computed only from this person's own actions and
 * answers.
 *
 *  - Gains: Good actions (more when they fit), with diminishing repetition of the
 *    same type within a day; each answer counts [ANSWER_POINTS].
 *  - Faults: Bad actions, deducted immediately; the note never drops below zero.
 *  - Repairs: half the weight of the repaired fault.
 *  - Wear by gaps: the first missed rhythm period costs nothing, each further one
 *    costs more (triangular: 1, 3, 6 ... points); capped by the current note.
 *
 * Everything derives from the stored ActionData/AnswerData; there is no stored score.
 * Dates are counted in days, same-day order by entry time.
 */
object RelationScore {

    const val ANSWER_POINTS = 1.0
    const val REPAIR_SHARE = 0.5
    const val REPEAT_FACTOR = 0.5

    /** Gain multiplier for an action that fits. */
    const val FIT_BONUS = 1.5

    /** Season window of the trend, in days. */
    const val TREND_DAYS = 30

    /** Wear from a gap, triangular: the first missed rhythm period is free, each
     *  further one costs more (1, 3, 6 ...). */
    fun erosion(gapDays: Int, rhythmDays: Int): Double {
        // A rhythm of zero or less turns wear off and avoids dividing by zero; a gap of zero, or a
        // negative one, costs nothing.
        if (rhythmDays <= 0 || gapDays <= 0) return 0.0
        // Whole missed periods minus the free one. With a rhythm of 7, a gap of 21 gives 2 and
        // wear 3, and a gap of 13 gives 0.
        val weeks = gapDays / rhythmDays - 1
        return weeks.coerceAtLeast(0).let { it * (it + 1) / 2.0 }
    }

    /** A dated event, ordered by day, then by entry time. */
    private sealed class Event(val day: Int, val order: Long) {
        class Act(day: Int, val action: Opened<ActionData>) : Event(day, action.createdAt)
        class Learned(day: Int, order: Long) : Event(day, order)
    }

    /** State at `until`; wear is counted from the relationship's first day. */
    private class Run(
        val note: Double, val gains: Double, val faults: Double, val erosion: Double,
        val lastContactDay: Int?, val tail: Double, val entries: List<Entry>,
    )

    private fun run(
        person: PersonData,
        actions: List<Opened<ActionData>>,
        answers: List<Opened<AnswerData>>,
        until: Int,
        firstDay: Int,
    ): Run {
        val events = ArrayList<Event>()
        actions.forEach { a ->
            TeddDates.daysFromIso(a.data.day)?.let { events.add(Event.Act(it, a)) }
        }
        // Each answer counts as a gain, ordered by its entry time.
        answers.forEach { q ->
            TeddDates.daysFromIso(q.data.day)?.let { events.add(Event.Learned(it, q.createdAt)) }
        }
        /**
         * Later events are dropped so a run can replay the note as of a past day.
         */
        val ordered = events
            .filter { it.day <= until }
            .sortedWith(compareBy({ it.day }, { it.order }))

        val byId = actions.associateBy { it.id }
        val repairedIds = actions
            .filter { ActionType.of(it.data.type).nature == ActionNature.Repair }
            .mapNotNull { it.data.repairs }
            .toSet()
        val seen = LinkedHashSet<Pair<Any?, Int>>() // (type key, day): repeats on the same day count less

        var note = 0.0; var gains = 0.0; var faults = 0.0; var eroded = 0.0
        val entries = ArrayList<Entry>()
        var lastContactDay: Int = firstDay
        var contacted = false

        fun wear(to: Int): Double {
            // The gap is always measured from the last contact, so wear settled at one contact is
            // not counted again. Bad actions never move that day. The cap keeps the note at zero
            // or above.
            val erode = min(note, erosion(to - lastContactDay, person.rhythmDays))
            note -= erode
            eroded += erode
            return erode
        }

        for (event in ordered) {
            when (event) {
                is Event.Learned -> { note += ANSWER_POINTS; gains += ANSWER_POINTS }
                is Event.Act -> {
                    val type = ActionType.of(event.action.data.type)
                    when (type.nature) {
                        // BAD is a fault, not a contact: never negative overall,
                        // deducted immediately — the rhythm does NOT start over.
                        ActionNature.Bad -> {
                            // Only what the note can absorb is deducted, but faults records the
                            // full weight. A note of 1 with a fault weighing 3 ends at 0 with
                            // faults 3.
                            val loss = min(note, type.weight); note -= loss; faults += type.weight
                            // Flagged when any Repair action names this fault, whenever that
                            // repair happened.
                            entries.add(Entry(event.action, -type.weight, event.action.id in repairedIds))
                        }
                        // Repair and Good are contacts: wear up to this day is settled first.
                        ActionNature.Repair, ActionNature.Good -> {
                            // Wear is applied before the new points, so it is capped by the note
                            // as it stood before this contact.
                            wear(event.day)
                            lastContactDay = max(lastContactDay, event.day)
                            contacted = true
                            val c = if (type.nature == ActionNature.Repair) {
                                // half the weight of the repaired fault, zero if it is unknown
                                val fault = event.action.data.repairs?.let { byId[it] }
                                // A repair naming an id not in the list, or naming nothing, earns
                                // zero.
                                val faultWeight = fault?.let { ActionType.of(it.data.type).weight } ?: 0.0
                                faultWeight * REPAIR_SHARE
                            } else {
                                var pts = type.weight * (if (event.action.data.fits) FIT_BONUS else 1.0)
                                // A second or later action of the same type on the same day earns
                                // half, without halving again. Weight 2 that fits gives 3, and a
                                // repeat gives 1.5.
                                if (!seen.add(type.key to event.day)) pts *= REPEAT_FACTOR
                                pts
                            }
                            note += c; gains += c
                            entries.add(Entry(event.action, c, false))
                        }
                    }
                }
            }
        }
        /**
         * The wear since the last contact up to `until`, or since firstDay when there was no
         * contact. This is also the result's currentErosion.
         */
        val tail = wear(until)
        return Run(
            note, gains, faults, eroded, if (contacted) lastContactDay else null, tail, entries,
        )
    }

    /** One journal row: a gain or a fault; the points carry its sign. */
    class Entry(val action: Opened<ActionData>, val points: Double, val repaired: Boolean)

    class Result(
        val note: Double, val gains: Double, val faults: Double, val erosion: Double,
        /** Note change over [TREND_DAYS] days — "the last season". */
        val trend: Double,
        val silenceDays: Int, val lastContact: String?, val overdue: Boolean,
        /** Wear from the last contact up to today. */
        val currentErosion: Double,
        /** All gains and faults of this person's actions, newest first. */
        val journal: List<Entry>,
    ) {
        val tier: Tier get() = Tier.of(note)
        val tierProgress: Float
            get() {
                val next = tier.next ?: return 1f
                // Fraction of the way from this tier's minimum to the next one's. With minimums 10
                // and 20 and a note of 15, it gives 0.5. The top tier always reports 1.
                return ((note - tier.min) / (next.min - tier.min)).toFloat().coerceIn(0f, 1f)
            }
    }

    fun of(
        person: Opened<PersonData>,
        actions: List<Opened<ActionData>>,
        answers: List<Opened<AnswerData>>,
        today: String,
    ): Result {
        // An unparsable `today` is treated as day 0.
        val now = TeddDates.daysFromIso(today) ?: 0
        val born = TeddDates.daysFromIso(person.data.since) ?: now
        // Wear starts no later than the earliest dated action, even if `since` is later. Answers
        // do not move it.
        val firstDay = min(born, actions.mapNotNull { TeddDates.daysFromIso(it.data.day) }.minOrNull() ?: born)
        val current = run(person.data, actions, answers, now, firstDay)
        val seasonStart = now - TREND_DAYS
        val seasonStartNote =
            if (seasonStart < firstDay) 0.0 // still inside the first season: ramp starts at 0
            else run(person.data, actions, answers, seasonStart, firstDay).note
        // The raw value, possibly negative, feeds overdue; only silenceDays is clamped.
        val silence = now - (current.lastContactDay ?: firstDay)
        return Result(
            note = current.note,
            gains = current.gains,
            faults = current.faults,
            erosion = current.erosion,
            trend = current.note - seasonStartNote,
            silenceDays = max(0, silence),
            lastContact = current.lastContactDay?.let { TeddDates.isoFromDays(it) },
            overdue = person.data.rhythmDays > 0 && silence > person.data.rhythmDays,
            currentErosion = current.tail,
            journal = current.entries.asReversed(), // chronological → newest first
        )
    }

    /** The last [points] notes, [stepDays] days apart, oldest first. Empty if [today]
     *  can't be parsed. */
    fun history(
        person: Opened<PersonData>,
        actions: List<Opened<ActionData>>,
        answers: List<Opened<AnswerData>>,
        today: String,
        points: Int = 12,
        stepDays: Int = 15,
    ): List<Double> {
        val now = TeddDates.daysFromIso(today) ?: return emptyList()
        val born = TeddDates.daysFromIso(person.data.since) ?: now
        val firstDay = min(born, actions.mapNotNull { TeddDates.daysFromIso(it.data.day) }.minOrNull() ?: born)
        // With 12 points 15 days apart, the samples run from 165 days ago up to today.
        return (points - 1 downTo 0).map { back ->
            val t = now - back * stepDays
            if (t < firstDay) 0.0 // before the first day: ramp starts at 0
            else run(person.data, actions, answers, t, firstDay).note
        }
    }

    /** One decimal with a comma, none when it is zero; no sign on zero. */
    fun format(value: Double): String {
        val neg = value < 0
        // Rounds to tenths first, so 2.449999 becomes 24 and shows as "2,4". A value of -0.04
        // becomes "0" with no sign.
        val m = abs(kotlin.math.round(value * 10.0).toLong()) // tenths, robust against float error
        var s = "${m / 10}"
        if (m % 10 != 0L) s += ",${m % 10}"
        return if (neg && s != "0") "-$s" else s
    }

    /** Signed: "+2,5" / "−1,5", zero without sign. */
    fun signed(value: Double): String {
        val mag = format(abs(value))
        // Uses the typographic minus sign, while format uses a hyphen.
        return if (mag == "0") "0" else if (value > 0) "+$mag" else "−$mag"
    }
}

/**
 * Regroupe les réponses déverrouillées en savoir, en ne comptant que les réponses non vides.
 */
internal fun knowledgeOf(answers: List<Opened<AnswerData>>): Knowledge {
    // A question counts once, even with several non-blank answers.
    val filled = answers
        .filter { it.data.answer.isNotBlank() }
        .map { it.data.question }
        .toSet()
    // Custom questions add to the total even when their answer is blank.
    val custom = answers
        .map { it.data.question }
        .filter(RelationQuestions::isCustom)
        .toSet()
    return Knowledge(
        known = filled.size,
        total = RelationQuestions.all.size + custom.size,
    )
}
