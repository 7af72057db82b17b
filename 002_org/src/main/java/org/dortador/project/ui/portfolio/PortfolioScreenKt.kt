package org.dortador.project.ui.portfolio

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.valriza.db.Portfolio_piece
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddCheckbox
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens

// This file shows part of the PortfolioScreen.kt top-level code: the publish card, the tab
// selection callback, and the export menu and header pieces.
// Used here, declared in other parts:
//   @Composable fun ExportMenu(model: PortfolioModel)
//   @Composable fun PortfolioTabs(tab: PortfolioTab, onChange: (PortfolioTab) -> Unit, modifier: Modifier = Modifier)
//   @Composable fun ColumnScope.publishPieceDialogContent(p: Portfolio_piece, supra: Boolean, slugDelegate: MutableState<String>, model: PortfolioModel, langDelegate: MutableState<String>)
@Composable
internal fun publishPieceDialogCard(
    p: Portfolio_piece,
    supra: Boolean,
    slugDelegate: MutableState<String>,
    model: PortfolioModel,
    langDelegate: MutableState<String>,
) {
    // fillMaxWidth comes after widthIn, so the card takes the full width on narrow screens but
    // never grows past 520dp.
    TeddCard(
        modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(),
        title = "Publier sur le site",
        iconKey = "globe",
        padding = PaddingValues(TeddSpace.S5),
        content = {
            publishPieceDialogContent(p, supra, slugDelegate, model, langDelegate)
        },
    )
}

// Maps the selected option name back to its tab.
private fun portfolioTabsOnChange(onChange: (PortfolioTab) -> Unit): (String) -> Unit =
    { onChange(PortfolioTab.valueOf(it)) }

@Composable
private fun exportMenuIcon(model: PortfolioModel) {
    // While an export runs, the icon uses the subtler ink instead of the muted one.
    TeddIcon(
        "print",
        size = 15.dp,
        tint = if (model.exporting) TeddTokens.inkSubtle else TeddTokens.inkMuted,
    )
}

@Composable
private fun exportDraftsCheckbox(model: PortfolioModel) {
    // The checkbox keeps no state of its own. Its checked value is read from model.exportDrafts
    // and every toggle is written straight back, so the model decides what is shown.
    TeddCheckbox(model.exportDrafts, { model.exportDrafts = it })
}

// Puts the exported text on the clipboard.
private fun copyExportToClipboard(clipboard: ClipboardManager): (String) -> Unit =
    { clipboard.setText(AnnotatedString(it)) }

// Receives the exported text and does nothing with it.
private fun ignoreExport(): (String) -> Unit = { _ -> }

@Composable
private fun RowScope.portfolioHeaderContent(model: PortfolioModel) {
    val status = model.tab
    // The selected tab is read from model.tab and each change goes straight back to it, so the
    // tabs always follow the model.
    PortfolioTabs(tab = status, onChange = { model.tab = it })
    // Placed after the tabs, the export menu comes next to them in the row.
    ExportMenu(model = model)
}
