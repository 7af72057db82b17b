package org.dortador.project.ui.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTab
import org.dortador.project.ui.TeddTabs

// Tab bar of the finance screen: the finance tabs with their counts, plus an add button
// shown on the transactions tab.
@Composable
fun FinanceTabBar(
    tab: FinanceTab,
    onTabChange: (FinanceTab) -> Unit,
    txnCount: Int,
    listsCount: Int,
    assetsCount: Int = 0,
    simulationsCount: Int = 0,
    onAddClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = TeddSpace.s8),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The change handler is remembered per onTabChange, so the same lambda is reused across
        // recompositions until the callback changes.
        TeddTabs(
            tabs = FinanceTab.entries.map { t ->
                TeddTab(
                    key = t.key,
                    label = t.label,
                    count = when (t) {
                        // The when has no else branch, so a new FinanceTab entry will not compile
                        // until it is given a count here.
                        FinanceTab.Transactions -> txnCount
                        FinanceTab.Lists -> listsCount
                        FinanceTab.Patrimoine -> assetsCount
                        FinanceTab.Simulation -> simulationsCount
                        // Dashboard passes null rather than a count.
                        FinanceTab.Dashboard -> null
                    },
                )
            },
            activeKey = tab.key,
            onChange = remember(onTabChange) {
                { key: String ->
                    val selected = FinanceTab.entries.firstOrNull { it.key == key }
                    // A key matching no FinanceTab entry is dropped instead of reaching
                    // onTabChange.
                    if (selected != null) onTabChange(selected)
                }
            },
        )
        // The weighted spacer pushes the add button to the end of the row.
        Spacer(Modifier.weight(1f))
        if (tab == FinanceTab.Transactions) {
            TeddButton(
                label = "Ajouter",
                onClick = onAddClick,
                kind = TeddButtonKind.Primary,
                icon = "plus",
                kbd = "N",
            )
        }
    }
}
