package org.dortador.project.server

/** String role codes used by the server. */
object ServerRole {
    /**
     * Must equal the server's role strings exactly; renaming breaks matching.
     */
    const val USER = "user"
    const val SUPRA = "supra_user"
}
