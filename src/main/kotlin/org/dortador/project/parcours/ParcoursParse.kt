/*
 * Parse outcome: a plan on success, or error messages on failure.
 */
package org.dortador.project.parcours

sealed interface ParcoursParse {
    data class Ok(val plan: ParcoursPlan) : ParcoursParse

    data class Failed(val errors: List<String>) : ParcoursParse
}
