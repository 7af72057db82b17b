package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddSpace

// ─── Panel: Settings ───────────────────────────────────────────────────────────
@Composable
private fun SettingsPanel(model: AdminModel, compact: Boolean) {
    // Nothing is drawn until the site is loaded, since the downloads card needs its downloads.
    val site = model.site ?: return
    Column(
        Modifier,
        verticalArrangement = Arrangement.spacedBy(if (compact) TeddSpace.S4 else TeddSpace.S5),
    ) {
        // The visits card is left out while stats or their site part are null.
        model.stats?.site?.let { VisitsCard(it, compact) }
        // Both cards are capped at 720 dp wide and pinned top-left.
        Box(Modifier.widthIn(max = 720.dp), contentAlignment = Alignment.TopStart) { ExamplesCard(model) }
        Box(Modifier.widthIn(max = 720.dp), contentAlignment = Alignment.TopStart) { DownloadsCard(model, site.downloads) }
    }
}
