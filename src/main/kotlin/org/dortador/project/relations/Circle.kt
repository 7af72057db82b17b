package org.dortador.project.relations

/**
 * The « circle » a person belongs to, with its stored [key] and display [label].
 */
enum class Circle(val key: String, val label: String) {
    /**
     * Keys are stored, so renaming one makes saved values fall back to Other in of().
     */
    Family("family", "Famille"),
    Friends("friends", "Amis"),
    Work("work", "Travail"),
    Mentors("mentors", "Mentors"),
    Faith("faith", "Foi"),
    Neighbors("neighbors", "Voisins"),
    Other("other", "Autre");

    companion object {
        /** The [Circle] for a stored [key], or [Other] when unrecognized. */
        fun of(key: String): Circle = entries.firstOrNull { it.key == key } ?: Other
    }
}
