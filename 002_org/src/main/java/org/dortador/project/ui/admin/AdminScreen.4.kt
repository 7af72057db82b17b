package org.dortador.project.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.server.ServerSession
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.teddSurface

// Lays out the rubric header, activity tiles, the account creation and quota forms, and either a
// compact account list or a full account table.
@Composable
private fun AccountsPanel(model: AdminModel, session: ServerSession, compact: Boolean) {
    // A null account list renders as no rows in either layout instead of failing.
    val accounts = model.accounts.orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s4)) {
        RubricHeader(model, compact) { AccountsPanelRubric(model, this) }

        model.stats?.let { ActivityTiles(it, compact) }

        if (model.creating) NewAccountForm(model)
        model.quotaOf?.let { QuotaForm(model, it) }

        if (compact) {
            Column(Modifier.fillMaxWidth().teddSurface(RoundedCornerShape(TeddTokens.rMd)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                // Separators go only before rows after the first, so three accounts give two
                // lines.
                accounts.forEachIndexed { i, a ->
                    // Thin separator line between consecutive accounts
                    if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp)
                        .background(TeddTokens.line))
                    AccountRow(a, a.email == session.email, model)
                }
            }
        } else {
            // Only "Compte" takes a weight; it absorbs whatever width the fixed columns leave.
            val cols = listOf(
                TableColumn("Compte", 1f),
                TableColumn("Appareils", width = 88.dp),
                TableColumn("Stockage", width = 150.dp),
                TableColumn("Dernière activité", width = 160.dp),
                TableColumn("", width = 40.dp),
            )
            val rows = accounts.map { a ->
                val isSelf = a.email == session.email
                // Each row holds five cell lambdas in the same order as cols, so adding, removing
                // or reordering a column means changing both lists together.
                listOf<@Composable () -> Unit>(
                    { AccountsPanelCell0(a, isSelf) },
                    { AccountsPanelCell1(a) },
                    { AccountsPanelCell2(a) },
                    { AccountsPanelCell3(a) },
                    { AccountsPanelCell4(a, isSelf, model) },
                )
            }
            AdminTable(cols, rows)
        }
    }
}
