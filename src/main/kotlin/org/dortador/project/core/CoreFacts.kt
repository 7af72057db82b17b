/*
 * Builds the core's fact documents as JSON strings by hand. Each public function passes a type
 * name and a builder lambda to obj, which runs the lambda on a fresh Fields accumulator and wraps
 * the collected pairs as the data object. put writes quoted, escaped strings. putRaw writes its
 * literal unquoted, so callers pass numbers, booleans or arrays they have already assembled.
 * Competence and feuille identifiers go through CoreIds.canonical, while habit, goal, card and
 * expense ids are written as given. Numeric inputs are clamped or formatted before they are
 * written.
 */
package org.dortador.project.core

/**
 * Builds the fact documents consumed by the core. Each document is
 * `{"type":…,"data":{…}}`, built by hand as a JSON string.
 */
object CoreFacts {

    /** Focus started on a task of a competence. */
    fun focusStarted(competenceId: String, taskName: String): String =
        obj("FocusStarted") {
            put("competence_id", CoreIds.canonical(competenceId))
            put("tache_nom", taskName)
        }

    /** Focus completed, with the session duration in seconds. */
    fun focusCompleted(
        competenceId: String,
        taskName: String,
        seconds: Long,
        explanation: String,
        /** The feuille finished by this session, or null if there is none. */
        feuilleId: String? = null,
    ): String = obj("FocusCompleted") {
        put("competence_id", CoreIds.canonical(competenceId))
        put("tache_nom", taskName)
        // Written unquoted as a JSON number exactly as received, with no clamping here.
        putRaw("duree_secondes", seconds.toString())
        put("auto_explication", explanation)
        // When feuilleId is null the feuille_id key is left out entirely rather than written as
        // JSON null.
        if (feuilleId != null) put("feuille_id", CoreIds.canonical(feuilleId))
    }

    /**
     * A parcours declares a skill's roadmap: its étapes, each with its
     * feuilles.
     */
    data class ParcoursLeafFact(
        val id: String,
        val title: String,
        val minutes: Int,
        /** Optional leaf nature; written as an empty string when null. */
        val kind: String?,
    )

    /**
     * isProject selects the genre word "projet" or "module", and a null level is written as a bare
     * JSON null.
     */
    data class ParcoursStepFact(
        val code: String,
        val title: String,
        val isProject: Boolean,
        val level: String?,
        val leaves: List<ParcoursLeafFact>,
    )

    /**
     * Fields only holds flat pairs, so the nested étapes and feuilles are joined into strings here
     * with escape. Leaf minutes are raised to at least 1, so 0 or -4 becomes 1. An empty steps
     * list yields "etapes":[].
     */
    fun parcoursDeclared(
        competenceId: String,
        title: String,
        steps: List<ParcoursStepFact>,
    ): String = obj("ParcoursDeclared") {
        put("competence_id", CoreIds.canonical(competenceId))
        put("titre", title)
        /**
         * Example: a non-project step with no leaves and a null level gives
         * {"code":…,"titre":…,"genre":"module","palier":null,"feuilles":[]}.
         */
        val etapes = steps.joinToString(",") { step ->
            val feuilles = step.leaves.joinToString(",") { leaf ->
                "{" + escape("id") + ":" + escape(CoreIds.canonical(leaf.id)) + "," +
                    escape("titre") + ":" + escape(leaf.title) + "," +
                    escape("minutes") + ":" + leaf.minutes.coerceAtLeast(1) + "," +
                    escape("nature") + ":" + escape(leaf.kind ?: "") + "}"
            }
            "{" + escape("code") + ":" + escape(step.code) + "," +
                escape("titre") + ":" + escape(step.title) + "," +
                escape("genre") + ":" + escape(if (step.isProject) "projet" else "module") + "," +
                escape("palier") + ":" + (step.level?.let(::escape) ?: "null") + "," +
                escape("feuilles") + ":[" + feuilles + "]}"
        }
        /**
         * putRaw is needed because the array is already JSON; put would wrap it in quotes as a
         * single string.
         */
        putRaw("etapes", "[$etapes]")
    }

    fun parcoursLeafCompleted(competenceId: String, leafId: String): String = obj("ParcoursLeafCompleted") {
        put("competence_id", CoreIds.canonical(competenceId))
        put("feuille_id", CoreIds.canonical(leafId))
    }

    /**
     * Same payload shape as parcoursLeafCompleted; only the type name differs.
     */
    fun parcoursLeafReopened(competenceId: String, leafId: String): String = obj("ParcoursLeafReopened") {
        put("competence_id", CoreIds.canonical(competenceId))
        put("feuille_id", CoreIds.canonical(leafId))
    }

    fun cravingObserved(habit: String, sensations: String, yielded: Boolean, intensity: Int): String =
        obj("CravingObserved") {
            put("habitude_id", habit)
            put("sensations_physiques", sensations)
            // Written as bare true or false.
            putRaw("pulsion_cedee", yielded.toString())
            // Clamped to 0..10, so 12 becomes 10 and -3 becomes 0.
            putRaw("intensite", intensity.coerceIn(0, 10).toString())
        }

    fun expenseLogged(
        id: String,
        amount: Double,
        currency: String,
        category: String,
        rational: Boolean,
        justification: String,
    ): String = obj("ExpenseLogged") {
        put("id", id)
        // Fixed-point decimal with two digits.
        putRaw("montant", formatAmount(amount))
        put("devise", currency)
        put("categorie", category)
        // The boolean is stored as one of two fixed words rather than as a JSON boolean.
        put("decision", if (rational) "rationnelle" else "impulsive")
        put("validation_cartesienne", justification)
    }

    fun habitValidated(habit: String): String = obj("HabitValidated") {
        put("habitude_id", habit)
    }

    fun bdnfActivity(exercise: String, seconds: Int, heartRate: Int, efficiency: Double): String =
        obj("BdnfActivityCompleted") {
            put("exercice", exercise)
            // Duration is floored at one second, heart rate at zero, and the
            // efficiency score is clamped to 0..1.
            putRaw("duree_secondes", seconds.coerceAtLeast(1).toString())
            putRaw("frequence_cardiaque_moyenne", heartRate.coerceAtLeast(0).toString())
            // Example: 1.4 is clamped to 1.0 and written "1.00"; 0.456 becomes "0.46".
            putRaw("score_efficacite", formatAmount(efficiency.coerceIn(0.0, 1.0)))
        }

    fun languageAttempt(language: String, attempt: String, intention: String): String =
        obj("LanguageAttempt") {
            put("langue_cible", language)
            put("tentative", attempt)
            put("intention", intention)
        }

    // ---- Competences -------------------------------------------------------

    fun competenceCreated(id: String, name: String, category: String): String =
        obj("CompetenceCreated") {
            put("id", CoreIds.canonical(id))
            put("nom", name)
            put("categorie", category)
        }

    fun competenceTargetSet(id: String, hours: Long): String =
        obj("CompetenceTargetSet") {
            put("id", CoreIds.canonical(id))
            // A target of 0 or a negative value is written as 1.
            putRaw("heures_cible", hours.coerceAtLeast(1).toString())
        }

    // ---- Goals & breakthrough ---------------------------------------------

    fun goalCreated(id: String, title: String): String =
        obj("GoalCreated") {
            put("id", id)
            put("titre", title)
        }

    fun goalMissed(goalId: String, title: String): String =
        obj("GoalMissed") {
            put("goal_id", goalId)
            put("titre", title)
        }

    fun growthReflection(goalId: String, reflection: String): String =
        obj("GrowthReflectionCaptured") {
            put("goal_id", goalId)
            put("reflexion", reflection)
        }

    // ---- Flashcards --------------------------------------------------------

    fun flashcardReviewed(cardId: String, skillId: String?, remembered: Boolean): String =
        obj("FlashcardReviewed") {
            put("carte_id", cardId)
            // A null skillId still produces a competence_id field, built by passing the empty
            // string through CoreIds.canonical.
            put("competence_id", CoreIds.canonical(skillId ?: ""))
            putRaw("reussie", remembered.toString())
        }

    // ---- Decomposition -----------------------------------------------------

    /**
     * Decomposes a goal into parcelles, each with a name and an optional
     * estimate in minutes.
     */
    fun goalDecomposed(goalId: String, parcels: List<Pair<String, Int?>>): String =
        obj("GoalDecomposed") {
            put("goal_id", goalId)
            // Example: ("Lire", null) gets 10, ("Plan", 3) is raised to 5, and ("Bilan", 25) is
            // lowered to 10.
            val items = parcels.joinToString(",") { (name, minutes) ->
                // A missing estimate defaults to the upper bound; every
                // estimate is clamped to PARCEL_MINUTES.
                val bounded = (minutes ?: PARCEL_MINUTES.last).coerceIn(PARCEL_MINUTES)
                "{" + escape("nom") + ":" + escape(name) + "," +
                    escape("duree_estimee_minutes") + ":" + bounded + "}"
            }
            putRaw("parcelles", "[$items]")
        }

    /**
     * Serves both as the clamp range and, through last, as the default estimate of 10.
     */
    private val PARCEL_MINUTES = 5..10

    // ---- Serialization -----------------------------------------------------

    private class Fields {
        /**
         * Pairs keep call order, so fields appear in the order the builder adds them. Repeated
         * names are not merged; both are written.
         */
        val parts = mutableListOf<String>()
        fun put(name: String, value: String) = parts.add("${escape(name)}:${escape(value)}")
        fun putRaw(name: String, literal: String) = parts.add("${escape(name)}:$literal")
    }

    /**
     * The type string is escaped like any value. Because parts are joined with commas, an empty
     * builder gives "data":{}.
     */
    private fun obj(type: String, build: Fields.() -> Unit): String {
        val fields = Fields().apply(build)
        return "{\"type\":" + escape(type) +
            ",\"data\":{" + fields.parts.joinToString(",") + "}}"
    }

    private fun escape(raw: String): String = buildString {
        append('"')
        for (char in raw) append(
            when (char) {
                '"' -> "\\\""
                '\\' -> "\\\\"
                '\n' -> "\\n"
                '\r' -> "\\r"
                '\t' -> "\\t"
                in '\u0000'..'\u001f' -> "\\u" + char.code.toString(16).padStart(4, '0')
                else -> char
            },
        )
        append('"')
    }

    /** Rounds to cents and writes the value with exactly two decimals. */
    private fun formatAmount(amount: Double): String {
        // Math.rint rounds halves to the even neighbour, so 0.125 gives 12.5 cents, then 12, and
        // is written "0.12".
        val cents = Math.rint(amount * 100.0).toLong()
        // Long division truncates toward zero, so -125 cents gives -1 here, and -50 cents gives 0.
        val whole = cents / 100
        // The remainder takes the sign of the dividend, so -125 % 100 is -25; abs makes it 25 and
        // the result is "-1.25".
        val frac = Math.abs(cents % 100)
        // Between -1 and 0 the whole part is 0 and carries no sign.
        val sign = if (cents < 0 && whole == 0L) "-" else ""
        // padStart keeps two digits, so 5 cents is written "0.05". Example: -0.5 gives 0, 50 and
        // the sign "-", producing "-0.50".
        return sign + whole + "." + frac.toString().padStart(2, '0')
    }

    /** Nature value for leaves that are not classified. */
    const val UNCLASSIFIED: String = "non-classe"
}
