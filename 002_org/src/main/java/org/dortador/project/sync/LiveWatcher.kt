package org.dortador.project.sync

/** The tables watched live: timer_state and tedd_event. */
val LIVE_TABLES: List<String> = listOf("timer_state", "tedd_event")

/**
 * Both delays are in milliseconds, like the retry bounds.
 */
private const val DEBOUNCE_MS = 300L
private const val SETTLE_MS = 200L
// retry backoff bounds (2s..60s)
private const val RETRY_MIN_MS = 2_000L
private const val RETRY_MAX_MS = 60_000L
