/*
 * Adapts the UniFFI-generated TeddCore to the TeddCoreBridge interface by forwarding each call and
 * converting the core's numeric types and records into the app's own Kotlin types. openTeddCore
 * builds the bridge and turns any failure during open into null. Most methods block the caller.
 * synchronize instead runs the blocking sync on Dispatchers.IO and hands the core the suspending
 * transport wrapped in BlockingTransport.
 */
package org.dortador.project.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.tedd_ffi.FfiReaction
import uniffi.tedd_ffi.TeddCore

/**
 * Ouvre le noyau embarqué dans [dir] pour l'appareil [deviceId] ; null si la bibliothèque native
 * ne se charge pas ou si le journal ne s'ouvre pas (l'application passe alors en mode local).
 */
fun openTeddCore(dir: String, deviceId: String): TeddCoreBridge? =
    runCatching { JvmTeddCoreBridge(TeddCore.open(dir, deviceId)) }.getOrNull()

/**
 * Copies kind and message unchanged and converts the offset to Long.
 */
internal fun FfiReaction.toReaction(): CoreReaction = CoreReaction(kind, message, offset.toLong())

/** JVM implementation over the UniFFI-generated `TeddCore`. */
internal class JvmTeddCoreBridge(private val core: TeddCore) : TeddCoreBridge {
    override fun snapshotJson(): String = core.snapshotJson()
    override fun appendEvent(userId: String, eventJson: String): String =
        core.appendEvent(userId, eventJson)
    override fun catchUp(): Long = core.catchUp().toLong()

    override fun reactionsSince(cursor: Long): CoreReactions {
        // The cursor goes through toULong, so a negative value becomes a huge unsigned one; for
        // example, -1 becomes 2^64−1.
        val result = core.reactionsSince(cursor.toULong())
        return CoreReactions(
            result.reactions.map { it.toReaction() },
            result.cursor.toLong(),
        )
    }

    override fun recommendation(
        timeOfDay: String,
        fatigue: String,
        focusStreak: Int,
        physicalReady: Boolean,
    ): CoreRecommendation {
        // focusStreak.toUByte() keeps only the low 8 bits, so 300 becomes 44 and -1 becomes 255.
        val r = core.recommendation(
            timeOfDay,
            fatigue,
            focusStreak.toUByte(),
            physicalReady,
        )
        return CoreRecommendation(r.action, r.minutes.toInt(), r.label)
    }

    override fun eventCount(): Long = core.eventCount().toLong()
    override fun agentKnownStates(): Long = core.agentKnownStates().toLong()
    override fun leitnerIntervals(): List<Int> = core.leitnerIntervals().map { it.toInt() }

    override fun coreVersion(): String = core.coreVersion()

    override fun eventsAfter(after: Long): List<String> = core.eventsAfter(after.toULong())
    override fun appendReplica(envelopeJson: String): String = core.appendReplica(envelopeJson)

    override suspend fun synchronize(transport: CoreJournalTransport): CoreSyncReport {
        // The blocking FFI sync runs off the caller's dispatcher.
        val report = withContext(Dispatchers.IO) {
            // The core calls the transport through BlockingTransport while this coroutine waits on
            // the IO dispatcher.
            core.synchronize(BlockingTransport(transport))
        }
        // Converts the pushed and pulled counts to Int and both offsets to Long.
        return CoreSyncReport(
            report.pushed.toInt(),
            report.pulled.toInt(),
            report.pushedLocalOffset.toLong(),
            report.lastGlobalOffset.toLong(),
        )
    }

    override fun close() = core.close()
}
