package org.dortador.project.ui.card

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.card.BusinessCard
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.LocalAppSettings
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.adaptive.AdaptiveKind
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.settings.SettingsDrawer
import org.dortador.project.ui.settings.rememberSettingsDrawer

/**
 * Business Card section with a native Settings drawer.
 */
@Composable
fun CardScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val settings = LocalAppSettings.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { TeddSnackbarState() }
    val drawer = rememberSettingsDrawer()

    val stored = remember(settings.bio) { BusinessCard.decode(settings.bio) }
    val draft = remember { mutableStateOf<BusinessCard?>(null) }
    val snapshot = draft.value
    // A draft that still equals stored does not count as unsaved, so Save and the banner logic
    // treat it as clean.
    val dirty = snapshot != null && snapshot != stored

    // "Newer data arrived while you had unsaved edits" banner.
    val newerArrived = remember { mutableStateOf(false) }

    // Seed once per CardScreen lifecycle:
    //  - if stored bio is empty, look for legacy prefs and import them;
    //  - if that's also empty, create a fresh draft.
    LaunchedEffect(Unit) {
        if (stored.isEmpty) {
            val legacy = BusinessCard.loadLegacy(repos.preferences)
            if (legacy.isEmpty) {
                draft.value = BusinessCard(settings.fullname)
            } else {
                // Legacy data goes into settings, not the draft; the bio change re-decodes stored
                // and re-runs the effect below.
                settings.applyBio(BusinessCard.encode(legacy))
            }
        }
    }

    // Silent-pull canonical state. When stored bio changes:
    //  - no draft  → adopt stored as the new draft;
    //  - has draft → leave it alone, show the banner.
    LaunchedEffect(stored) {
        // dirty is read from the composition where stored changed, so a draft equal to the new
        // stored value is dropped and current falls back to stored.
        if (!dirty) {
            draft.value = null
        } else {
            newerArrived.value = true
        }
    }

    // Null when there is no draft and the stored card is empty.
    val current = draft.value ?: stored.takeIf { !it.isEmpty }

    val update: (BusinessCard) -> Unit = remember {
        { next -> draft.value = next }
    }
    // Keyed on settings so applyBio targets the current instance; the state holders it touches are
    // remembered and stable.
    val save: () -> Unit = remember(settings) {
        {
            // Reads draft.value at call time, not the snapshot from the composition that built
            // this lambda.
            val snapshot = draft.value
            if (snapshot != null) {
                settings.applyBio(BusinessCard.encode(snapshot))
                draft.value = null
                // The saved draft supersedes whatever newer data prompted the banner.
                newerArrived.value = false
                snackbar.set(Messages.get(Key.SNACKBAR_SAVED))
            }
        }
    }
    val cancel: () -> Unit = remember {
        {
            draft.value = null
            newerArrived.value = false
        }
    }

    val body: @Composable (Modifier, Boolean) -> Unit = { m: Modifier, err: Boolean ->
        Column(m) {
            TeddSnackbarHost(state = snackbar, modifier = Modifier.fillMaxWidth().padding(12.dp))
            CardBody(
                card = current,
                onUpdate = update,
                showErrors = err,
                onSave = save,
                onCancel = cancel,
                isDirty = dirty,
                onDismissNewer = { newerArrived.value = false },
                showNewerArrivedBanner = newerArrived.value,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    WithWindowClass(modifier.fillMaxSize()) { wc ->
        // The drawer state is owned by CardScreen so the drawer picks up
        // localisation + tracker changes live.
        SettingsDrawer(
            drawer = drawer,
            onNavigate = onNavigate,
            onHome = { onNavigate(Section.HOME) },
        ) {
            // Errors are shown only on expanded windows.
            body(Modifier.fillMaxSize(), wc.kind == AdaptiveKind.EXPANDED)
        }
    }
}
