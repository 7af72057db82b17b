package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valriza.db.Finance_category
import com.valriza.db.Finance_transaction
import org.dortador.project.ui.TeddFineProgress
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Totals the transactions per category and lists the five largest categories
 * with their share and amount.
 */
@Composable
fun CategoryBreakdown(txns: List<Finance_transaction>, categories: List<Finance_category>) {
    val byCat = remember(txns) {
        // Transactions with a null cat_id are dropped here, so they count neither in any row nor
        // in the total.
        txns.groupBy { it.cat_id }.mapNotNull { (id, list) -> id?.let { it to list.sumOf { t -> t.amount } } }.toMap()
    }
    // The floor of 1 keeps the share division defined when the map is empty or its sum is zero.
    val total = byCat.values.sum().coerceAtLeast(1L)
    val top = byCat.entries.sortedByDescending { it.value }.take(5)
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = TeddSpace.S1), verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
        if (top.isEmpty()) {
            Text("Aucune dépense ce mois.", style = TeddType.caption, color = TeddTokens.inkMuted)
        } else {
            top.forEach { (catId, amt) ->
                val cat = categories.firstOrNull { it.id == catId } ?: return@forEach
                // For example, 2500 out of a 10000 total gives 0.25, shown as "25 %" with a
                // quarter-filled bar.
                val share = (amt.toDouble()/total).toFloat()
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(7.dp).background(parseFinHex(cat.color), CircleShape))
                        Text(cat.name, style = TeddType.label.copy(fontWeight = FontWeight.W400), color = TeddTokens.ink, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // toInt truncates, so 24.9 % shows as "24 %".
                        Text("${(share*100).toInt()} %", style = TeddType.monoSm, color = TeddTokens.inkMuted)
                        Text(money(amt, "XOF", true), style = TeddType.monoSm, color = TeddTokens.ink)
                    }
                    TeddFineProgress(progress = share, height = 4.dp)
                }
            }
        }
    }
}
