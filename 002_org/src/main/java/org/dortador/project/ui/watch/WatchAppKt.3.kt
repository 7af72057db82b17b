package org.dortador.project.ui.watch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.dortador.project.server.ServerSession
import org.dortador.project.ui.focus.FocusModel
import org.dortador.project.ui.settings.LocalSyncBindings

// Content of one horizontal pager page: focus, card, then account for every later page.
@Composable
private fun WatchAppPage(
    model: FocusModel,
    inset: Dp,
    boxScope: BoxWithConstraintsScope,
    session: ServerSession,
    pagerScope: PagerScope,
    page: Int,
) {
    // Any page index other than 0 or 1, including negative ones, shows the account page.
    when (page) {
        0 -> FocusPage(model, inset, boxScope.maxHeight)
        1 -> CardPage(inset)
        else -> AccountPage(session, inset)
    }
}

@Composable
private fun AccountPage(session: ServerSession, inset: Dp) {
    val bind = LocalSyncBindings.current
    val scope = rememberCoroutineScope()
    // Seeded from session.url only on first composition; later changes to session.url do not reset
    // the field while this page stays composed.
    var url by remember { mutableStateOf(session.url) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // With an inset of 20.dp the padding is 14.dp at the sides, 20.dp at the top and 28.dp at the
    // bottom.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = inset * 0.7f,
            top = inset,
            end = inset * 0.7f,
            bottom = inset * 1.4f,
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item { Text("Account", color = Color.White, fontWeight = FontWeight.Bold) }
        if (session.isSignedIn) {
            item {
                Text(
                    "Signed in as ${session.email}",
                    color = Color.White,
                    textAlign = TextAlign.Center,
                )
            }
            item {
                // Runs in this page's coroutine scope, so it is cancelled if the page leaves
                // composition.
                Button(onClick = { scope.launch { bind.signOut() } }) { Text("Sign out") }
            }
        } else {
            item {
                OutlinedTextField(
                    url ?: "", { url = it }, label = { Text("Server URL") },
                    singleLine = true, colors = FieldColors, modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                OutlinedTextField(
                    email, { email = it }, label = { Text("Email") }, singleLine = true,
                    colors = FieldColors, modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                OutlinedTextField(
                    password, { password = it }, label = { Text("Password") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    colors = FieldColors, modifier = Modifier.fillMaxWidth(),
                )
            }
            // The error row exists only while a message is set; it is cleared when a new sign-in
            // starts.
            error?.let { item { Text(it, color = Color(0xFFEF5350), textAlign = TextAlign.Center) } }
            item {
                // Disabled while a request is running so it cannot be sent twice; email and URL
                // must be non-blank, but an empty password is allowed.
                Button(
                    onClick = {
                        busy = true; error = null
                        scope.launch {
                            // The result becomes the shown message, so a null result shows
                            // nothing. Only the email is trimmed.
                            error = bind.signIn(url, email.trim(), password)
                            busy = false
                        }
                    },
                    enabled = !busy && email.isNotBlank() && !url.isNullOrBlank(),
                ) {
                    // The spinner replaces the label while busy, so the button keeps one size.
                    if (busy) RingSpinner(size = 16.dp, track = 2.dp, color = Color.Black)
                    else Text("Sign in")
                }
            }
        }
    }
}
