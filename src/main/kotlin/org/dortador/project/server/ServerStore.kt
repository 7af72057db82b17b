/*
 * Suspending key-value store contract over strings: read, write and remove an entry by its key.
 */
package org.dortador.project.server

interface ServerStore {
    suspend fun get(key: String): String?
    suspend fun set(key: String, value: String)
    suspend fun delete(key: String)
}
