/*
 * Holds a fixed bank of questions in seven groups and flattens them, in group order, into one list
 * that is then indexed by key. Any key absent from that index counts as custom, and its label is
 * the key with the "custom:" prefix removed. The properties depend on one another and are
 * initialized top to bottom, so groups must stay above all, and all above byKey.
 */
package org.dortador.project.relations

/**
 * The fixed question bank, grouped into 7 categories.
 */
object RelationQuestions {

    /**
     * The order of the groups, and of the questions inside each, sets the order of all:
     * 4+4+5+4+4+4+4 gives 29 questions.
     */
    val groups: List<QuestionGroup> = listOf(
        QuestionGroup("Identité", listOf(
            Question("origin", "D'où elle vient"),
            Question("language", "Sa langue maternelle"),
            Question("job", "Son métier exact"),
            Question("home", "Où elle vit"),
        )),
        QuestionGroup("Famille", listOf(
            Question("partner", "Le nom de son conjoint"),
            Question("children", "Le nom de ses enfants"),
            Question("parents", "Le nom de ses parents"),
            Question("dearest", "Qui compte le plus pour elle"),
        )),
        QuestionGroup("Goûts", listOf(
            Question("dish", "Son plat préféré"),
            Question("no_food", "Ce qu'elle ne mange pas"),
            Question("music", "Sa musique"),
            Question("hobby", "Son équipe ou son loisir"),
            Question("gift", "Le cadeau qui lui ferait plaisir"),
        )),
        QuestionGroup("Ce qui la porte", listOf(
            Question("dream", "Son rêve"),
            Question("project", "Son projet du moment"),
            Question("pride", "Ce dont elle est fière"),
            Question("values", "Sa foi ou ses valeurs"),
        )),
        QuestionGroup("Ce qui lui pèse", listOf(
            Question("worry", "Son souci du moment"),
            Question("fear", "Sa peur"),
            Question("anger", "Ce qui la met en colère"),
            Question("taboo", "Le sujet à ne pas aborder"),
        )),
        QuestionGroup("Sa façon d'être", listOf(
            Question("contact", "Comment elle aime être contactée"),
            Question("valued", "Comment elle se sent considérée"),
            Question("pressure", "Comment elle réagit sous pression"),
            Question("laugh", "Ce qui la fait rire"),
        )),
        QuestionGroup("Notre histoire", listOf(
            Question("meeting", "Comment on s'est rencontrés"),
            Question("memory", "Notre meilleur souvenir"),
            Question("gave", "Ce qu'elle a fait pour moi"),
            Question("owe", "Ce que je lui dois"),
        )),
    )

    /**
     * Group order is kept, so the first entry is "origin" and the last is "owe".
     */
    val all: List<Question> = groups.flatMap { it.questions }

    /**
     * If two questions shared a key, associateBy would keep only the later one.
     */
    private val byKey = all.associateBy { it.key }

    /** Custom questions are stored as `custom:<text>`. */
    const val CUSTOM = "custom:"

    /** Label for a key. */
    fun label(key: String): String =
        byKey[key]?.label ?: key.removePrefix(CUSTOM)

    /**
     * True for every key outside the bank, with or without the prefix: "dish" gives false,
     * "custom:Son chien" gives true, and "foo" also gives true, with label returning it unchanged.
     */
    fun isCustom(key: String): Boolean = key !in byKey
}
