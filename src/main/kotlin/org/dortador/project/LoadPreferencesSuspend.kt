package org.dortador.project

import org.dortador.project.db.TeddRepositories

/** Loads all stored key-value preferences. */
internal suspend fun loadPreferencesSuspend(repos: TeddRepositories): Map<String, String> = repos.preferences.loadAll()
