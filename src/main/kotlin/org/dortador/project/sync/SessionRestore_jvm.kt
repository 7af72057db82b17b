package org.dortador.project.sync

import kotlinx.coroutines.runBlocking
import org.dortador.project.server.ServerSession

/** Restores the saved server session, blocking until the restore has finished. */
fun restoreAtStartup(session: ServerSession) {
    // Blocks the calling thread, so startup waits until the restore returns.
    runBlocking { session.restore() }
}
