package org.dortador.project

import org.dortador.project.db.TeddRepositories

/** Makes sure the user profile row exists. */
internal suspend fun ensureUserProfileExists(repos: TeddRepositories) {
    // The repository owns the existence check and any creation; this wrapper adds nothing.
    repos.userProfile.ensureExists()
}
