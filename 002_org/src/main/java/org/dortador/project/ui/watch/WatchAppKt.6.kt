package org.dortador.project.ui.watch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.dortador.project.server.ServerSession
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.settings.SyncBindings
import org.dortador.project.ui.teddPasswordTransformation

// Password field of the sign-in form, rendered with a masking transformation.
@Composable
private fun AccountPageItem5(passwordState: MutableState<String>, lazyItemScope: LazyItemScope) {
    // Created once and never re-keyed, so it keeps the passwordState seen first; callers must pass
    // the same state object on every recomposition.
    val accountPagePasswordChanged = remember<(String) -> Unit> {
        { it: String ->
            accountPagePasswordChanged(passwordState, it)
        }
    }
    TeddField(
        label = "Mot de passe",
        value = accountPagePassword(passwordState),
        onValueChange = accountPagePasswordChanged,
        visualTransformation = teddPasswordTransformation(),
    )
}

// Sign-in button; enabled only when idle and the url, e-mail and password look usable.
@Composable
private fun AccountPageItem7(
    scope: CoroutineScope,
    session: ServerSession,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    urlState: MutableState<String>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    lazyItemScope: LazyItemScope,
) {
    val label = if (accountPageBusy(busyState)) "Connexion…" else "Se connecter"
    // Keyed only on scope and session; the state objects captured on first composition are reused,
    // so they must stay the same instances.
    val onClick = remember(scope, session) {
        { accountPageButton(scope, busyState, errorState, session, urlState, emailState, passwordState) }
    }
    // Checks are loose on purpose: any '@' passes as an e-mail ("a@" enables the button), and a
    // whitespace-only password counts as non-empty while a blank url does not.
    TeddButton(
        label,
        onClick = onClick,
        enabled = !accountPageBusy(busyState) &&
            accountPageUrl(urlState).isNotBlank() &&
            accountPageEmail(emailState).contains('@') &&
            accountPagePassword(passwordState).isNotEmpty(),
        kind = TeddButtonKind.Primary,
        size = TeddButtonSize.Sm,
    )
}

// Builds the account page: sync controls when connected, otherwise the sign-in form.
private fun accountPageList(
    session: ServerSession,
    bindings: SyncBindings,
    scope: CoroutineScope,
    urlState: MutableState<String>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    lazyListScope: LazyListScope,
) {
    if (session.connected) {
        lazyListScope.item {
            AccountPageItem0(bindings, session, this)
        }
        lazyListScope.item {
            AccountPageItem1(bindings, this)
        }
        lazyListScope.item {
            AccountPageItem2(scope, session, this)
        }
    } else {
        lazyListScope.item {
            Text(text = "Connexion")
        }
        lazyListScope.item {
            AccountPageItem3(urlState, this)
        }
        lazyListScope.item {
            AccountPageItem4(emailState, this)
        }
        lazyListScope.item {
            AccountPageItem5(passwordState, this)
        }
        // Read while the list is built, so the message row exists only when an error is set; null
        // adds no empty row.
        val err = accountPageError(errorState)
        if (err != null) {
            lazyListScope.item {
                AccountPageMessage(err, this)
            }
        }
        // The button stays the last item, below any error message.
        lazyListScope.item {
            AccountPageItem7(scope, session, busyState, errorState, urlState, emailState, passwordState, this)
        }
    }
}

/**
 * Reading .value during composition subscribes the caller, so changes to these states trigger
 * recomposition.
 */
private fun accountPageUrl(urlState: MutableState<String>): String = urlState.value

private fun accountPageSetUrl(urlState: MutableState<String>, v: String) { urlState.value = v; return Unit }

private fun accountPageEmail(emailState: MutableState<String>): String = emailState.value

private fun accountPageSetEmail(emailState: MutableState<String>, v: String) { emailState.value = v; return Unit }

private fun accountPagePassword(passwordState: MutableState<String>): String = passwordState.value

private fun accountPageSetPassword(passwordState: MutableState<String>, v: String) { passwordState.value = v; return Unit }

private fun accountPageBusy(busyState: MutableState<Boolean>): Boolean = busyState.value

private fun accountPageSetBusy(busyState: MutableState<Boolean>, v: Boolean) { busyState.value = v; return Unit }

private fun accountPageError(errorState: MutableState<String?>): String? = errorState.value

private fun accountPageSetError(errorState: MutableState<String?>, v: String?) { errorState.value = v; return Unit }
