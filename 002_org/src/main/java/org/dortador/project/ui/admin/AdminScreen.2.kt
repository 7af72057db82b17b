package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import org.dortador.project.server.ServerSession
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Back-office console.
 */
@Composable
private fun AdminContent(model: AdminModel, session: ServerSession, compact: Boolean) {
    // Provide the model's image loader to all content below.
    val imageLoader = remember<suspend (String) -> ByteArray?>(model) { { id -> model.imageBytes(id) } }
    // Wraps both branches, so the Rubric and default layouts read the same loader. Keying remember
    // on model keeps the lambda's identity stable until the model changes.
    CompositionLocalProvider(LocalSiteImageLoader provides imageLoader) {
    if (TeddTheme.pattern == TeddPattern.Rubric) {
        RubricContent(model, session, compact)
    } else {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = if (compact) TeddSpace.S4 else TeddSpace.S8, vertical = if (compact) TeddSpace.S4 else TeddSpace.S6),
            verticalArrangement = Arrangement.spacedBy(if (compact) TeddSpace.S4 else TeddSpace.S5),
        ) {
            // Compact only: a single-line, ellipsized console label plus the journey chips.
            if (compact) {
                val console = session.url.removePrefix("https://").removePrefix("http://").uppercase()
                // One line with no wrapping keeps a long host from pushing the chips down; the
                // label ends in an ellipsis instead.
                Text("BACK-OFFICE · $console", style = TeddType.overline, color = TeddTokens.inkMuted,
                    maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                RubricChips(model)
            }
            AdminEditorialChrome(model, session, compact)
        }
    }
    }
}

// The Rubric journey's scrolling console column.
@Composable
private fun RubricContent(model: AdminModel, session: ServerSession, compact: Boolean) {
    // Uses the same padding and spacing as the default column, so switching pattern doesn't shift
    // content. Only the body differs: AdminBody instead of AdminEditorialChrome.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = if (compact) TeddSpace.S4 else TeddSpace.S8, vertical = if (compact) TeddSpace.S4 else TeddSpace.S6),
        verticalArrangement = Arrangement.spacedBy(if (compact) TeddSpace.S4 else TeddSpace.S5),
    ) {
        // Compact only: a single-line, ellipsized console label plus the journey chips.
        if (compact) {
            val console = session.url.removePrefix("https://").removePrefix("http://").uppercase()
            Text("BACK-OFFICE · $console", style = TeddType.overline, color = TeddTokens.inkMuted, maxLines = 1,
                softWrap = false, overflow = TextOverflow.Ellipsis)
            RubricChips(model)
        }
        AdminBody(model, session, compact)
    }
}

/** The module sections. */
private val ADMIN_SECTIONS = listOf("COURSES", "SUBJECTS", "TEST_SERIES", "ORGANISATIONS")
