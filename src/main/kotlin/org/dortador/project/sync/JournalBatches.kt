package org.dortador.project.sync

const val KEY_CORE_ORIGIN = "server.core_origin"

const val JOURNAL_MAX_EVENTS = 500

/**
 * Split envelopes into batches of at most [maxEvents] events and [maxBytes]
 * bytes. A single envelope over [maxBytes] still ships alone in its own batch.
 */
fun journalBatches(
    envelopes: List<String>,
    maxEvents: Int = JOURNAL_MAX_EVENTS,
    maxBytes: Int = JOURNAL_MAX_BYTES,
): List<List<String>> {
    val batches = mutableListOf<List<String>>()
    var current = mutableListOf<String>()
    var bytes = 0
    for (envelope in envelopes) {
        // Counts UTF-8 bytes, so "é" counts 2 + 1 = 3.
        val size = envelope.encodeToByteArray().size + 1 // + one separator byte per envelope
        // With maxBytes 10, three 4-byte envelopes (5 each) split as two, then one.
        if (current.isNotEmpty() &&
            (current.size >= maxEvents || bytes + size > maxBytes)
        ) {
            batches.add(current)
            current = mutableListOf()
            bytes = 0
        }
        current.add(envelope)
        bytes += size
    }
    // Empty input yields no batches.
    if (current.isNotEmpty()) batches.add(current)
    return batches
}

const val JOURNAL_MAX_BYTES = 1_500_000
