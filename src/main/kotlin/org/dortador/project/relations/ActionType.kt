/*
 * Lists the kinds of relation action, each with a stored key, a French label, a base weight, a
 * nature and an icon name; the companion maps stored keys back to types and splits the entries by
 * nature.
 */
package org.dortador.project.relations

/**
 * Types d'action. `weight` est le poids de base de l'action ; `of` retombe sur [Message] pour une
 * clé inconnue.
 */
enum class ActionType(val key: String, val label: String, val weight: Double, val nature: ActionNature, val icon: String) {
    Message("message", "Message", 1.0, ActionNature.Good, "send"),
    Call("call", "Appel", 2.0, ActionNature.Good, "phone"),
    Talk("talk", "Échange", 3.0, ActionNature.Good, "users"),
    Birthday("birthday", "Anniversaire souhaité", 3.0, ActionNature.Good, "star"),
    Meet("meet", "Rencontre", 4.0, ActionNature.Good, "home"),
    Service("service", "Service rendu", 5.0, ActionNature.Good, "check"),
    Gift("gift", "Cadeau", 5.0, ActionNature.Good, "heart"),
    Moment("moment", "Moment fort", 8.0, ActionNature.Good, "flame"),
    Forgot("forgot", "Oubli", 3.0, ActionNature.Bad, "alert"),
    Promise("promise", "Promesse non tenue", 5.0, ActionNature.Bad, "alert"),
    Hurt("hurt", "Parole blessante", 6.0, ActionNature.Bad, "alert"),
    Dispute("dispute", "Dispute", 8.0, ActionNature.Bad, "alert"),
    Betrayal("betrayal", "Confiance trahie", 15.0, ActionNature.Bad, "alert"),
    /**
     * Its 0.0 weight and its own nature keep Repair out of both the Good and the Bad lists.
     */
    Repair("repair", "Réparation", 0.0, ActionNature.Repair, "refresh");

    companion object {
        /**
         * The key match is exact and case-sensitive: "call" gives Call, but "Call" gives Message.
         */
        fun of(key: String): ActionType = entries.find { it.key == key } ?: Message
        /**
         * Both lists are rebuilt on each read, in declaration order; Good holds eight types,
         * Message to Moment, and Bad holds five, Forgot to Betrayal.
         */
        val Good: List<ActionType> get() = entries.filter { it.nature == ActionNature.Good }
        val Bad: List<ActionType> get() = entries.filter { it.nature == ActionNature.Bad }
    }
}
