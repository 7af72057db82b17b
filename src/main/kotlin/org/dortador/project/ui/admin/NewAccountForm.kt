/*
 * Builds the account-creation form: an e-mail field and a password field inside a card. The
 * composable owns the two text values as remembered state. It passes the state holders themselves,
 * not their current strings, to NewAccountFormFields, together with the model. That function can
 * then both read and update what the user types, and the values stay in this composable's state.
 */
package org.dortador.project.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.round
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.nowMillis
import org.dortador.project.server.LocalServerSession
import org.dortador.project.server.ServerAccount
import org.dortador.project.server.ServerPlatformCount
import org.dortador.project.server.ServerPublication
import org.dortador.project.server.ServerSession
import org.dortador.project.server.ServerStats
import org.dortador.project.server.ServerWeekCount
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddChip
import org.dortador.project.ui.TeddChipVariant
import org.dortador.project.ui.TeddConfirmDialog
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTagTone
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.adaptive.AdaptiveTwoPane
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.projects.MenuAction
import org.dortador.project.ui.projects.ProjectMoreMenu
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.SettingsScreen
import org.dortador.project.ui.settings.rememberSettingsDrawer
import org.dortador.project.ui.teddSurface

/** Saisie d’e-mail + mot de passe pour créer un compte. */
@Composable
private fun NewAccountForm(model: AdminModel) {
    // remember keeps the typed value across recompositions, but it resets to empty once the form
    // leaves the composition. For example, navigating away and back gives a blank form.
    val email = remember { mutableStateOf("") }
    // The password sits in the same kind of plain remembered state as the e-mail, starting empty,
    // and is not saved anywhere by this composable.
    val password = remember { mutableStateOf("") }
    // The 520 dp maximum stops the card from stretching across wide windows. On narrower windows
    // widthIn still lets it shrink below that value.
    TeddCard(
        modifier = Modifier.widthIn(max = 520.dp),
        padding = PaddingValues(TeddSpace.S5),
        title = "Nouveau compte",
        leadingIcon = "users"
    ) {
        // `this` is the receiver of the card's content lambda, passed on so the fields function
        // can lay itself out within the card's content scope. The email and password arguments are
        // the same MutableState objects created above, not copies of their values.
        NewAccountFormFields(model, email, password, this)
    }
}
