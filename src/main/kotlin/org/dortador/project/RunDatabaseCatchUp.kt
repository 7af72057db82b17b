package org.dortador.project

import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.runTeddCatchUp

/** Runs the database catch-up on the repositories' database. */
internal suspend fun runDatabaseCatchUp(repos: TeddRepositories) {
    // The catch-up receives only the raw database handle, not the repository set.
    runTeddCatchUp(repos.db)
}
