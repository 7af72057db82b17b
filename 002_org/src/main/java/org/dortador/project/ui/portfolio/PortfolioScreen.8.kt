package org.dortador.project.ui.portfolio

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.admin.slugify
import org.dortador.project.ui.LocalUseFullScreenForm
import org.dortador.project.ui.nav.Section

/**
 * No-op navigation callback: every section request is dropped.
 */
private fun ignoreNavigation(
  section: Section,
) {}

@Composable
private fun PortfolioScreenContent(
  model: PortfolioModel,
  onNavigate: (Section) -> Unit,
  wc: WindowClass,
) {
  // Forms take the full screen on compact windows.
  CompositionLocalProvider(
    LocalUseFullScreenForm provides (wc == WindowClass.Compact),
  ) {
    // Box draws later children on top, so the snackbar paints over the layout.
    Box(Modifier.fillMaxSize()) {
      if (wc == WindowClass.Compact) PortfolioCompact(model, onNavigate)
      else PortfolioExpanded(model, onNavigate)
      val addFabBottomPadding = if (wc == WindowClass.Compact) 96.dp else 24.dp
      TeddSnackbarHost(model.snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = addFabBottomPadding))
    }
    // Dialogs stay inside the provider so they read the same full-screen flag as the forms.
    PortfolioDialogs(model)
  }
}

@Composable
private fun recomposePortfolioScreen(
  repos: TeddRepositories,
  onNavigate: (Section) -> Unit,
  modifier: Modifier,
  initialTab: PortfolioTab?,
) {
  PortfolioScreen(repos, onNavigate, modifier, initialTab = initialTab)
}

private fun updateSlug(
  slugDelegate: MutableState<String>,
  value: String,
) {
  // The state always holds the slugify output, never the raw input.
  slugDelegate.value = slugify(value, true)
}
