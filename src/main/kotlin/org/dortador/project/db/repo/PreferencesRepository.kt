/*
 * Stores string preferences by key through appPreferenceQueries. Each suspend call runs one query
 * on Dispatchers.Default, so callers never block their own thread.
 */
package org.dortador.project.db.repo

import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PreferencesRepository(private val db: TeddDatabase) {

    /**
     * This returns null when no row has the key.
     */
    suspend fun get(key: String): String? =
        withContext(Dispatchers.Default) {
            db.appPreferenceQueries
                .getValue(key)
                .executeAsOneOrNull()
        }

    suspend fun set(key: String, value: String): Unit =
        withContext(Dispatchers.Default) {
            db.appPreferenceQueries.setValue(key, value)
        }

    suspend fun loadAll(): Map<String, String> =
        withContext(Dispatchers.Default) {
            // An empty table gives an empty map, and if keys ever repeat, associate keeps the last
            // value.
            db.appPreferenceQueries
                .selectAll()
                .executeAsList()
                .associate { it.key to it.pref_value }
        }

    suspend fun delete(key: String): Unit =
        withContext(Dispatchers.Default) {
            db.appPreferenceQueries.deleteValue(key)
        }
}
