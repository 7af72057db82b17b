/*
 * Serializable person record under the "person" tag; every field has a default so sparse input
 * still decodes, and name and initials are computed rather than stored.
 */
package org.dortador.project.relations

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("person")
data class PersonData(
    val first: String = "",
    val last: String = "",
    val birthday: String = "",
    val circle: String = "friends",
    val role: String = "",
    val importance: Int = 3,
    /** Rythme, en jours. */
    val rhythmDays: Int = 30,
    val about: String = "",
    val met: String = "",
    val likes: List<String> = emptyList(),
    val dislikes: List<String> = emptyList(),
    val since: String = "",
) : RelationData() {
    /**
     * Blank parts are dropped before joining, so "Ana" with a blank last gives "Ana"; both blank
     * give "Sans nom".
     */
    val name: String get() = listOf(first, last).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Sans nom" }
    /**
     * First letters of "ana" and "lopez" give "AL"; both empty give "?".
     */
    val initials: String get() = (first.take(1) + last.take(1)).uppercase().ifBlank { "?" }
}
