package org.dortador.project.core

import kotlinx.coroutines.runBlocking
import uniffi.tedd_ffi.EventTransport

/** Adapte un transport Kotlin `suspend` en l'interface synchrone [EventTransport]
 *  attendue côté Rust : chaque appel bloque le thread appelant via [runBlocking]. */
internal class BlockingTransport(private val transport: CoreJournalTransport) : EventTransport {
    override fun publish(envelopes: List<String>): List<String> =
        runBlocking { transport.publish(envelopes) }

    /**
     * toLong() reinterprets the bits, so offsets above Long.MAX_VALUE reach the transport as
     * negative values.
     */
    override fun fetchAfter(after: ULong): List<String> =
        runBlocking { transport.fetchAfter(after.toLong()) }
}
