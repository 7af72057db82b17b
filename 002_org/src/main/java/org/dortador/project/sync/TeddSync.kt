package org.dortador.project.sync

import org.dortador.project.server.ServerSession
import org.dortador.project.ui.settings.SupabaseConnector
import org.dortador.project.ui.settings.SyncBindings

/** Sync wiring: the [ServerSession], its bindings, and its connector. */
class TeddSync(
    val session: ServerSession,
    val bindings: SyncBindings?,
    val supabaseConnector: SupabaseConnector?,
)
