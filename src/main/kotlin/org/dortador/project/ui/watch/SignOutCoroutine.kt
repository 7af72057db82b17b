/*
 * Runs the session's sign-out inside runCatching, so its result and any Throwable it raises never
 * reach the caller.
 */
package org.dortador.project.ui.watch

import kotlinx.coroutines.CoroutineScope
import org.dortador.project.server.ServerSession

/** Signs out, ignoring any failure. */
internal class SignOutCoroutine(private val session: ServerSession) {
    suspend operator fun invoke(scope: CoroutineScope): Unit { runCatching { session.signOut() }; return }
}
