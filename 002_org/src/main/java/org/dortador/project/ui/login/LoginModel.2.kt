package org.dortador.project.ui.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import org.dortador.project.auth.BiometricAuthenticator
import org.dortador.project.db.repo.AccountRepository
import org.dortador.project.server.LocalServerSession
import org.dortador.project.server.ServerException
import org.dortador.project.server.ServerSession

/**
 * [LoginModel] instance bound to this composition.
 *
 * - [accounts]: account data handed to the model.
 * - [biometric]: optional biometric authenticator; the model is initialised
 *   through [LoginModel.init] once it is remembered.
 */
@Composable
fun rememberLoginModel(
    accounts: AccountRepository,
    biometric: BiometricAuthenticator?,
    onLoginSuccess: () -> Unit,
): LoginModel {
    val scope = rememberCoroutineScope()
    val session = LocalServerSession.current
    // Account-server sign-in is optional and tried best-effort, only when a
    // session is available. Failures are swallowed.
    val serverLogin = session?.let { s ->
        remember<suspend (String, String) -> Boolean>(s) {
            { email, password ->
                // Already connected: sign in again only when the email differs,
                // and report whether that sign-in succeeded.
                if (s.connected) {
                    // The email comparison ignores case, so an address with different casing
                    // counts as the signed-in account and needs no new sign-in.
                    if (!s.email.equals(email, ignoreCase = true)) {
                        runCatching { s.signIn(s.url, email, password) }.isSuccess
                    } else {
                        true
                    }
                } else {
                    runCatching { s.signIn(s.url, email, password) }.isSuccess
                }
            }
        }
    }
    // Sign up on the account server when a server URL is set. Returns a message
    // for the user, or null. A signup_closed answer still leaves the local
    // account created; an email_taken answer falls back to signing in.
    val signupSession = session?.takeIf { s -> s.url.isNotBlank() }
    val serverSignup = signupSession?.let { s ->
        remember<suspend (String, String) -> String?>(s) {
            { email, password ->
                try {
                    // The result of signUp is ignored. A successful signup and an already
                    // connected session both return null, so no message is shown.
                    if (s.connected) null else s.signUp(s.url, email, password)
                    null
                } catch (e: ServerException) {
                    when {
                        e.code == "signup_closed" ->
                            "Compte créé sur cet appareil. Pour le relier à tes autres appareils, " +
                                "demande ton compte serveur dans les Réglages."
                        // Other error codes return no message, so those signup failures stay
                        // silent.
                        e.code != "email_taken" -> null
                        // For email_taken, the same credentials are tried as a sign-in. If that
                        // sign-in succeeds, no message is needed.
                        runCatching { s.signIn(s.url, email, password) }.isSuccess -> null
                        // The account exists with a different password.
                        else ->
                            "Un compte serveur existe déjà avec cette adresse, " +
                                "avec un autre mot de passe : connecte-le dans les Réglages."
                    }
                }
            }
        }
    }
    // onLoginSuccess and scope are not keys. The model keeps the first ones it received until
    // accounts, biometric or session changes.
    val model = remember(accounts, biometric, session) {
        LoginModel(accounts, biometric, scope, onLoginSuccess, serverLogin, serverSignup)
    }
    // init runs once per model instance and runs again only when the model is recreated.
    LaunchedEffect(model) { model.init() }
    return model
}
