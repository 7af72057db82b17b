/*
 * Builds the finance lists screen. ListsTab drops soft-deleted lists, items and entries
 * (is_deleted not 0), groups items by list_id and entries by item_id, and passes them to
 * ListsTabItem, whose result is called once per row of a LazyColumn. ListCard shows one list's
 * totals and, when expanded, its items with their actions and an add form. ItemForm is the name
 * and planned-amount editor used both for editing and for adding. Every change leaves through
 * callbacks; the only local state is the per-item editing flags, the add-form key and the form
 * text.
 */
package org.dortador.project.ui.finance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Expense_entry
import com.valriza.db.Expense_list
import com.valriza.db.Expense_list_item
import com.valriza.db.Finance_category
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** Lists tab: expense lists (a shopping run, a monthly budget…), each with its planned items. */
@Composable
fun ListsTab(
    lists: List<Expense_list>,
    items: List<Expense_list_item>,
    entries: List<Expense_entry>,
    categories: List<Finance_category>,
    expandedListId: String?,
    currency: String,
    onExpand: (String) -> Unit,
    onCreateList: () -> Unit,
    onEditList: (Expense_list) -> Unit,
    onCloneList: (Expense_list) -> Unit,
    onAddItem: (String, String, Long, String?, Int) -> Unit,
    onEditItem: (Expense_list_item, String, Long, String?) -> Unit,
    onDeleteItem: (Expense_list_item) -> Unit,
    onMarkDone: (Expense_list_item) -> Unit,
    onUntick: (Expense_list_item) -> Unit,
    onOpenWallet: (Expense_list_item) -> Unit,
    onSendToPomodoro: (Expense_list_item) -> Unit,
) {
    // Lists are shown in order_index order; live also sets the row count and decides whether the
    // empty state appears.
    val live = lists.filter { it.is_deleted == 0L }.sortedBy { it.order_index }
    val liveItems = items.filter { it.is_deleted == 0L }
    val itemsByList = liveItems.groupBy { it.list_id }
    // Entries are filtered on their own flag, so entries of a deleted item are still grouped under
    // its item_id.
    val entriesByItem = entries.filter { it.is_deleted == 0L }.groupBy { it.item_id }
    // The wallet callback receives only an id and looks it up in liveItems, so an id that is
    // deleted or unknown does nothing.
    val row = ListsTabItem(
        items = live,
        itemsByList = itemsByList,
        entriesByItem = entriesByItem,
        onOpenWallet = { id -> liveItems.firstOrNull { it.id == id }?.let(onOpenWallet) },
        categories = categories,
        expandedId = expandedListId,
        onExpand = onExpand,
        currency = currency,
        onRequestMarkDone = onMarkDone,
        onUntick = onUntick,
        onEditList = onEditList,
        onAddItem = onAddItem,
        onDeleteItem = onDeleteItem,
        onEditItem = onEditItem,
        onCloneList = onCloneList,
        onSendToPomodoro = onSendToPomodoro,
    )
    Column(Modifier.fillMaxSize().padding(TeddSpace.s4), verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Listes de dépenses", color = TeddTokens.ink, style = TeddType.title2, modifier = Modifier.weight(1f))
            TeddButton("Nouvelle liste", onClick = onCreateList, kind = TeddButtonKind.Primary, icon = "plus")
        }
        // The empty state sits above the LazyColumn, which is still composed with zero rows.
        if (live.isEmpty()) {
            TeddEmptyState("Aucune liste", message = "Prépare tes achats : chaque article a un prix prévu, puis ce qui a vraiment été payé.", cta = "Nouvelle liste", onCta = onCreateList)
        }
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        ) {
            // One row per live list; row gets the lazy item scope and the index, and the key
            // lookup is built from each list's id.
            items(live.size, key = ListsTabKeyLookup({ it.id }, live), contentType = ListsTabContentTypeLookup(ListsTabNoContentType, live)) { index ->
                row(this, index)
            }
        }
    }
}

/** One list: its header (planned and spent totals), and when expanded its items and an add row. */
@Composable
internal fun ListCard(
    list: Expense_list,
    items: List<Expense_list_item>,
    entriesByItem: Map<String, List<Expense_entry>>,
    onOpenWallet: (String) -> Unit,
    categories: List<Finance_category>,
    expanded: Boolean,
    onToggleExpand: () -> Unit,
    currency: String,
    onRequestMarkDone: (Expense_list_item) -> Unit,
    onUntick: (Expense_list_item) -> Unit,
    onEditList: () -> Unit,
    onAddItem: (String, Long, String?) -> Unit,
    onDeleteItem: (Expense_list_item) -> Unit,
    onEditItem: (Expense_list_item, String, Long, String?) -> Unit,
    onCloneList: () -> Unit,
    onSendToPomodoro: (Expense_list_item) -> Unit,
) {
    // Planned sums every item passed in; spent sums only actual_, counting null as 0, and ignores
    // entries. Items planned at 5000 and 3000, one with actual_ 5200, give planned 8000 and spent
    // 5200.
    val planned = items.sumOf { it.planned }
    val spent = items.sumOf { it.actual_ ?: 0L }
    TeddCard(Modifier.fillMaxWidth()) {
        // The whole header row toggles expansion; the copy and edit buttons sit inside that row.
        Row(Modifier.fillMaxWidth().clickable(onClick = onToggleExpand), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(list.name, color = TeddTokens.ink, style = TeddType.bodyStrong)
                // The caption reads done count over item count, then the two totals; any
                // recurrence other than "once" appends " · récurrente".
                Text(
                    "${items.count { it.is_done == 1L }}/${items.size} · prévu ${money(planned, currency)} · payé ${money(spent, currency)}" +
                        (if (list.recurrence != "once") " · récurrente" else ""),
                    color = TeddTokens.inkMuted, style = TeddType.caption,
                )
            }
            TeddIconButton(onClick = onCloneList) { TeddIcon("copy", tint = TeddTokens.inkMuted) }
            TeddIconButton(onClick = onEditList) { TeddIcon("edit", tint = TeddTokens.inkMuted) }
        }
        // This return leaves only the card's content lambda, so a collapsed card shows just its
        // header.
        if (!expanded) return@TeddCard
        list.description?.takeIf { it.isNotBlank() }?.let { Text(it, color = TeddTokens.inkMuted, style = TeddType.body) }
        items.forEach { item ->
            var editing by remember(item.id) { mutableStateOf(false) }
            // The editing flag is remembered per item.id, so it follows the item rather than its
            // position in the list.
            if (editing) {
                // Saving passes the item's existing cat_id, so this form never changes the
                // category; both cancel and save close it.
                ItemForm(item.name, item.planned.toString(), "Enregistrer", { editing = false }) { name, amount ->
                    onEditItem(item, name, amount, item.cat_id); editing = false
                }
            } else {
                // Entry amounts appear as "versé" only when actual_ is null and their sum is
                // positive; otherwise the paid amount comes from actual_.
                val paid = entriesByItem[item.id].orEmpty().sumOf { it.amount }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Ticking an open item asks for the amount actually paid; unticking reopens it.
                    Checkbox(checked = item.is_done == 1L, onCheckedChange = { if (item.is_done == 1L) onUntick(item) else onRequestMarkDone(item) })
                    Column(Modifier.weight(1f)) {
                        Text(item.name, color = TeddTokens.ink, style = TeddType.body)
                        // Null when cat_id is null or matches no category; listOfNotNull then
                        // leaves it out of the caption.
                        val cat = categories.firstOrNull { it.id == item.cat_id }?.name
                        // An item in "Courses" with no actual_ and entries summing to 500 reads
                        // "Courses · prévu … · versé …", with each amount formatted by money.
                        Text(
                            listOfNotNull(cat, "prévu ${money(item.planned, currency)}", item.actual_?.let { "payé ${money(it, currency)}" } ?: paid.takeIf { it > 0 }?.let { "versé ${money(it, currency)}" }).joinToString(" · "),
                            color = TeddTokens.inkMuted, style = TeddType.caption,
                        )
                    }
                    // Only the id goes up; ListsTab maps it back to the item.
                    TeddIconButton(onClick = { onOpenWallet(item.id) }) { TeddIcon("wallet", tint = TeddTokens.inkMuted) }
                    TeddIconButton(onClick = { onSendToPomodoro(item) }) { TeddIcon("clock", tint = TeddTokens.inkMuted) }
                    TeddIconButton(onClick = { editing = true }) { TeddIcon("edit", tint = TeddTokens.inkMuted) }
                    TeddIconButton(onClick = { onDeleteItem(item) }) { TeddIcon("trash", tint = TeddTokens.inkMuted) }
                }
            }
        }
        // A new form after each add, so the fields come back empty.
        var addKey by remember(list.id) { mutableStateOf(0) }
        // Incrementing addKey discards this ItemForm's remembered text. addKey is remembered per
        // list.id, and new items are always added with a null category.
        androidx.compose.runtime.key(addKey) {
            // The add form passes no cancel handler, so it shows no Annuler button.
            ItemForm("", "", "Ajouter", null) { name, amount -> onAddItem(name, amount, null); addKey++ }
        }
    }
}

/** Name and planned amount of an item. */
@Composable
private fun ItemForm(initialName: String, initialAmount: String, confirmLabel: String, onCancel: (() -> Unit)?, onConfirm: (String, Long) -> Unit) {
    // The initial values are read only on first composition; later changes to initialName or
    // initialAmount are ignored, which is why the add form is rebuilt through key.
    var name by remember { mutableStateOf(initialName) }
    var amount by remember { mutableStateOf(initialAmount) }
    // The amount is parsed on every recomposition; a null result disables the confirm button.
    val value = parseAmount(amount)
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalAlignment = Alignment.Bottom) {
        TeddField("Article", name, { name = it }, Modifier.weight(1.4f))
        FinanceAmountField("Prix prévu", amount, { amount = it }, Modifier.weight(1f))
        if (onCancel != null) TeddButton("Annuler", onClick = onCancel, kind = TeddButtonKind.Ghost)
        // Confirming needs a non-blank name and a parsed amount, and the name is trimmed before it
        // is passed on.
        TeddButton(confirmLabel, onClick = { if (value != null) onConfirm(name.trim(), value) }, enabled = name.isNotBlank() && value != null)
    }
}
