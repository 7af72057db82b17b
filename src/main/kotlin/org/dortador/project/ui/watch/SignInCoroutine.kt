/*
 * Reads the URL, email and password from shared Compose states when invoked, so the latest entered
 * values are used. The URL and email are trimmed, and the password is passed exactly as typed.
 */
package org.dortador.project.ui.watch

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.dortador.project.server.ServerException
import org.dortador.project.server.ServerSession
import org.dortador.project.ui.settings.serverMessage

/** Signs in, reports a server failure in the error state and always clears the busy flag. */
internal class SignInCoroutine(
    private val session: ServerSession,
    private val urlState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope): Unit {
        try {
            session.signIn(
                url = urlState.value.trim(),
                email = emailState.value.trim(),
                password = passwordState.value,
            )
        } catch (e: ServerException) {
            // Only ServerException is caught here; any other exception still propagates, after the
            // finally block has run.
            errorState.value = e.serverMessage()
        } finally {
            // This runs on success, on a caught server failure and on an uncaught exception, so
            // the busy flag is reset on every path.
            busyState.value = false
        }
        return
    }
}
