package org.dortador.project.ui.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.dortador.project.auth.BiometricAuthenticator
import org.dortador.project.auth.BiometricResult
import org.dortador.project.db.repo.AccountRepository
import org.dortador.project.db.repo.LoginResult
import org.dortador.project.db.repo.SignupResult
import org.dortador.project.server.LocalServerSession
import org.dortador.project.server.ServerException
import org.dortador.project.server.ServerSession

/**
 * UI-free presenter for the account login / registration screen.
 *
 * Holds the screen state as Compose state and exposes the actions the screen calls.
 */

class LoginModel(
    private val accounts: AccountRepository,
    private val biometric: BiometricAuthenticator?,
    private val scope: CoroutineScope,
    private val onLoginSuccess: () -> Unit,
    private val serverLogin: (suspend (email: String, password: String) -> Boolean)? = null,
    private val serverSignup: (suspend (email: String, password: String) -> String?)? = null,
) {
    /** Notice returned by the server signup, to show once logged in. */
    var serverNotice by mutableStateOf<String?>(null)

    var flow by mutableStateOf(LoginFlow.Login)
    var mode by mutableStateOf(LoginMode.Password)
    var biometricAvailable by mutableStateOf(false)
    /** False until [init] resolves the flow. */
    var initialized by mutableStateOf(false)

    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var passwordConfirm by mutableStateOf("")
    var showPwd by mutableStateOf(false)
    var errorMessage by mutableStateOf<String?>(null)
    var scanState by mutableStateOf(LoginScanState.Idle)
    var busy by mutableStateOf(false)

    val isSignup get() = flow == LoginFlow.Signup
    val showBiometric get() = flow == LoginFlow.Login && mode == LoginMode.Biometric && biometricAvailable
    /**
     * Two empty passwords never count as matching.
     */
    val passwordsMatch get() = password.isNotEmpty() && password == passwordConfirm
    val canSubmit get() = initialized && !busy && email.isNotBlank() && password.isNotEmpty() &&
        (!isSignup || passwordsMatch)

    /** Resolve whether we're provisioning (no account) or logging in, and the biometric state. */
    suspend fun init() {
        val acct = accounts.current()
        if (acct == null) {
            flow = LoginFlow.Signup
            biometricAvailable = false
            initialized = true
        } else {
            flow = LoginFlow.Login
            email = acct.email
            // Needs both the account's enrolled flag equal to 1 and a device authenticator
            // reporting available; a null authenticator counts as unavailable.
            biometricAvailable = acct.biometric_enrolled == 1L && (biometric?.isAvailable() == true)
            mode = if (biometricAvailable) LoginMode.Biometric else LoginMode.Password
            initialized = true
        }
    }

    fun editEmail(v: String) { email = v; errorMessage = null }
    fun editPassword(v: String) { password = v; errorMessage = null }
    fun editPasswordConfirm(v: String) { passwordConfirm = v; errorMessage = null }
    fun usePassword() { mode = LoginMode.Password; scanState = LoginScanState.Idle; errorMessage = null }
    fun useBiometric() { mode = LoginMode.Biometric; errorMessage = null }

    fun submit() {
        // canSubmit already includes busy, so this mainly stops a submit while a previous one is
        // still running.
        if (busy || !canSubmit) return
        errorMessage = null
        scope.launch {
            busy = true
            try {
                if (isSignup) {
                    // Email is trimmed but the password is passed exactly as typed.
                    when (accounts.signup(email.trim(), password)) {
                        SignupResult.Success -> {
                            // Optionally register the new account on the server too.
                            serverNotice = serverSignup?.invoke(email.trim(), password)
                            onLoginSuccess()
                        }
                        SignupResult.AlreadyHasAccount ->
                            errorMessage = "Un compte existe déjà sur cet appareil."
                    }
                } else {
                    when (val res = accounts.loginWithPassword(email.trim(), password)) {
                        is LoginResult.Success -> onLoginSuccess()
                        LoginResult.NoSuchAccount, LoginResult.WrongPassword -> {
                            // Fall back to the server; if it accepts, adopt the account locally.
                            val serverOk = serverLogin?.invoke(email.trim(), password) ?: false
                            // adopt is only called after the server accepted the credentials; if
                            // adopt returns null, the user gets the same error as a rejected
                            // login.
                            if (serverOk && accounts.adopt(email.trim(), password) != null) {
                                onLoginSuccess()
                            } else {
                                // The message only mentions the server when a server login is
                                // configured.
                                errorMessage = if (res == LoginResult.WrongPassword) "Mot de passe incorrect."
                                    else if (serverLogin == null) "Aucun compte avec cet email."
                                    else "Aucun compte avec cet email, ni sur cet appareil ni sur le serveur."
                            }
                        }
                        LoginResult.BiometricNotEnrolled -> { }
                    }
                }
            } finally {
                // Resets busy even when signup or login throws or the coroutine is cancelled, so
                // the form never stays locked.
                busy = false
            }
        }
    }

    /** Launch the device biometric prompt, then log in with the enrolled account. */
    fun triggerBiometric() {
        val bio = biometric ?: return
        // Only Idle or Failed allows a new prompt; after Success, only usePassword or a Cancelled
        // result resets scanState to Idle.
        if (scanState != LoginScanState.Idle && scanState != LoginScanState.Failed) return
        errorMessage = null
        scanState = LoginScanState.Scanning
        scope.launch {
            when (val res = bio.authenticate("Déverrouille dortaDor")) {
                BiometricResult.Success -> {
                    when (accounts.loginWithBiometric()) {
                        is LoginResult.Success -> {
                            scanState = LoginScanState.Success
                            // Keeps the Success state on screen for 700 ms before leaving the
                            // login screen.
                            delay(700)
                            onLoginSuccess()
                        }
                        else -> { scanState = LoginScanState.Failed; errorMessage = "Compte introuvable." }
                    }
                }
                BiometricResult.Cancelled -> scanState = LoginScanState.Idle
                // Turns biometrics off for the rest of this session and falls back to the password
                // form.
                BiometricResult.NotAvailable -> {
                    scanState = LoginScanState.Idle
                    errorMessage = "Biométrie indisponible sur cet appareil."
                    biometricAvailable = false
                    mode = LoginMode.Password
                }
                is BiometricResult.Error -> { scanState = LoginScanState.Failed; errorMessage = "Échec : essaie le mot de passe." }
            }
        }
    }
}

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
                // Connected or not, the sign-in runs so the password is checked, and reports
                // whether it succeeded.
                runCatching { s.signIn(s.url, email, password) }.isSuccess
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
