/*
 * Renders one row of a lazy list of expense lists by building a ListCard for the expense list at
 * the given index. The class receives the full list, maps of items and entries keyed by id, and
 * callbacks once, and is then invoked for each index from a lazy item scope. Callbacks that need
 * the list are wrapped here so they capture the list's id or object. The card then supplies only
 * item-level values.
 */
package org.dortador.project.ui.finance

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valriza.db.Finance_category
import com.valriza.db.Expense_entry
import com.valriza.db.Expense_list
import com.valriza.db.Expense_list_item

class ListsTabItem(
    private val items: List<Expense_list>,
    private val itemsByList: Map<String, List<Expense_list_item>>,
    private val entriesByItem: Map<String, List<Expense_entry>>,
    private val onOpenWallet: (String) -> Unit,
    private val categories: List<Finance_category>,
    private val expandedId: String?,
    private val onExpand: (String) -> Unit,
    private val currency: String,
    private val onRequestMarkDone: (Expense_list_item) -> Unit,
    private val onUntick: (Expense_list_item) -> Unit,
    private val onEditList: (Expense_list) -> Unit,
    private val onAddItem: (String, String, Long, String?, Int) -> Unit,
    private val onDeleteItem: (Expense_list_item) -> Unit,
    private val onEditItem: (
        Expense_list_item,
        String, Long, String?,
    ) -> Unit,
    private val onCloneList: (Expense_list) -> Unit,
    private val onSendToPomodoro: (Expense_list_item) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the list lookup throws.
        val l = items[index]
        // A list with no entry in itemsByList gets an empty item list. Items are then ordered by
        // ascending order_index.
        val its =
            itemsByList[l.id].orEmpty().sortedBy { it.order_index }
        // The card is expanded only when this list's id equals expandedId, so a null expandedId
        // expands no card. onAddItem passes the current item count as its last argument, for
        // example 3 for a list with three items.
        ListCard(
            list = l,
            items = its,
            entriesByItem = entriesByItem,
            onOpenWallet = onOpenWallet,
            categories = categories,
            expanded = expandedId == l.id,
            onToggleExpand = {
                onExpand(l.id)
            },
            currency = currency,
            onRequestMarkDone = onRequestMarkDone,
            onUntick = onUntick,
            onEditList = {
                onEditList(l)
            },
            onAddItem = { itemName, planned, categoryId ->
                onAddItem(
                    l.id,
                    itemName,
                    planned,
                    categoryId,
                    its.size,
                )
            },
            onDeleteItem = onDeleteItem,
            onEditItem = onEditItem,
            onCloneList = {
                onCloneList(l)
            },
            onSendToPomodoro = onSendToPomodoro,
        )
    }
}
