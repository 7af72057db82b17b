/*
 * Adapts the ServerStore key-value interface onto a preferences repository, passing every call and
 * its arguments straight through with no caching or key change.
 */
package org.dortador.project.server

import org.dortador.project.db.repo.PreferencesRepository

/**
 * ServerStore implementation backed by the PreferencesRepository.
 */
public class PreferencesServerStore(
    private val prefs: PreferencesRepository,
) : ServerStore {
    /**
     * The nullable result comes straight from the repository; no default is substituted for a
     * missing key.
     */
    override suspend fun get(key: String): String? = prefs.get(key)
    override suspend fun set(key: String, value: String) { prefs.set(key, value) }
    override suspend fun delete(key: String) { prefs.delete(key) }
}
