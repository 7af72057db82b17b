package org.dortador.project.db.repo

/**
 * Sealed, so a when over results must handle both outcomes.
 */
sealed interface SignupResult {
    data object Success : SignupResult
    /** An account already exists for this signup. */
    data object AlreadyHasAccount : SignupResult
}
