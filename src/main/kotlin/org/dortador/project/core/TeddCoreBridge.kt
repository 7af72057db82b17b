/*
 * Declares the calls the app makes into the Tedd core through uniffi.tedd_ffi: reading state,
 * appending local or replicated events, and syncing against a journal transport.
 */
package org.dortador.project.core

import uniffi.tedd_ffi.TeddFfiException

/**
 * Interface vers le noyau Tedd (bindings `uniffi.tedd_ffi`).
 */
interface TeddCoreBridge {
    @Throws(TeddFfiException::class)
    fun snapshotJson(): String
    fun coreVersion(): String
    fun agentKnownStates(): Long
    fun leitnerIntervals(): List<Int>
    fun recommendation(timeOfDay: String, fatigue: String, focusStreak: Int, physicalReady: Boolean): CoreRecommendation
    fun reactionsSince(cursor: Long): CoreReactions
    fun eventsAfter(after: Long): List<String>
    fun eventCount(): Long
    fun appendReplica(envelopeJson: String): String
    fun appendEvent(userId: String, eventJson: String): String
    @Throws(TeddFfiException::class)
    fun catchUp(): Long
    fun close()
    /**
     * The only suspending member, so it must be called from a coroutine.
     */
    suspend fun synchronize(transport: CoreJournalTransport): CoreSyncReport
}
