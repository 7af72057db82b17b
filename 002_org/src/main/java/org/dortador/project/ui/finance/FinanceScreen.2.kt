package org.dortador.project.ui.finance

import androidx.compose.runtime.Composable
import org.dortador.project.ui.LocalAppSettings

/**
 * Renders the body of the selected finance tab. Every callback writes straight into model, so the
 * tab composables hold no state of their own.
 */
@Composable
private fun FinanceTabContent(model: FinanceModel, compact: Boolean, onSeeAll: () -> Unit) {
    when (model.tab) {
        FinanceTab.Dashboard -> DashboardTab(model.accTxns, model.categories, model.selectedId, model.currency, compact) {
            model.categoryManagerOpen = true
        }
        FinanceTab.Transactions -> TransactionsTab(model.accTxns, model.categories, model.accounts, model.selectedId, model.txFilter, { model.txFilter = it }, model.txPeriod, { model.txPeriod = it }, model.txCategoryId, { model.txCategoryId = it }, model.search, { model.search = it }, compact, onSeeAll) { model.selected = it }
        // hideBalance is read from the composition local here, so toggling the setting recomposes
        // this tab.
        FinanceTab.Patrimoine -> PatrimoineTab(
            assets = model.assets,
            valuations = model.valuations,
            accounts = model.accounts,
            loans = model.loans,
            paymentsByLoan = model.loanPayments,
            hideBalance = LocalAppSettings.current.hideBalance,
            compact = compact,
            onAddAsset = { model.creatingAsset = true },
            onAssetSelect = { model.selectedAsset = it },
            onAssetEdit = { model.editingAsset = it },
            onAssetDelete = { model.deletingAsset = it },
            onAddLoan = { model.creatingLoan = true },
            onLoanSelect = { model.selectedLoan = it },
            onLoanEdit = { model.editingLoan = it },
            onLoanDelete = { model.deletingLoan = it },
            onLoanPayment = { model.payingLoan = it },
        )
        // In onExpand, tapping the list that is already expanded collapses it, and tapping another
        // list moves the expansion to it.
        FinanceTab.Lists -> ListsTab(
            lists = model.expenseLists,
            items = model.expenseListItems,
            categories = model.categories,
            expandedListId = model.expandedListId,
            onExpand = { model.expandedListId = if (model.expandedListId == it) null else it },
            currency = model.currency,
            onItemSelect = { model.selectedListItem = it },
            onItemCategory = { name -> model.financeManagerCategories = true },
            onCreateList = { model.creatingList = true },
            onListSelect = { model.selectedList = it },
            onSaveList = { id, name, thr, kind, color -> model.saveList(id, name, thr, kind, color) },
            onListNameChange = { model.listNamePrefill = it },
            onSaveItem = { id, name, price, cat -> model.saveListItem(id, name, price, cat, 0) },
            onDeleteList = { model.deleteList(it) },
            onDeleteItem = { model.deleteListItem(it) },
            expenseEntries = model.expenseEntries,
            onEntryClick = { item ->
                // Pending item: select it. Confirmed item: open its list for editing.
                if (item.status == "pending_transaction") {
                    model.selectedListItem = item
                } else {
                    // If no list matches the item's listId, selectedList becomes null.
                    model.selectedList = model.expenseLists.find { it.id == item.listId }
                }
            },
        )
        FinanceTab.Simulation -> SimulationTab(
            simulations = model.simulations,
            lines = model.simulationLines,
            selected = model.selectedSimulation,
            onSelect = { model.openSimulation(it) },
            currency = model.currency,
            compact = compact,
            onCreate = { model.creatingSimulation = true },
            onEdit = { model.editingSimulation = it },
            onDelete = { model.deletingSimulation = it },
            onCopy = { model.copySimulation(it) },
            onSaveSimulation = { name, obj, per ->
                val sim = model.editingSimulation
                val scope = model.scope
                if (sim == null && scope != null) {
                    // Creating needs a scope for the user's login. With no scope and no simulation
                    // being edited, nothing is saved, but the editor still closes below.
                    model.createSimulation(name, obj, per, org.dortador.project.domain.finance.simulation.SimulationSources.Snapshot, scope.user.githubLogin)
                } else if (sim != null) {
                    // Update editable fields first, then capture fresh sources
                    // and re-run the projection in one go.
                    scope?.repo?.updateSimulation(
                        sim.id, name.ifBlank { sim.name }, obj, per.ifBlank { sim.period },
                    )
                    // Re-read the saved row so the recalculation sees the new name, objective and
                    // period. If the scope is missing or the row is not found, the unedited copy
                    // is used.
                    val refreshed = scope?.repo?.listSimulations()?.firstOrNull { it.id == sim.id } ?: sim
                    model.recalculateSimulation(refreshed)
                }
                model.editingSimulation = null
            },
            onLineSave = { line, name, amount ->
                val rec = model.recalculatingSim
                if (rec != null) {
                    // This follows the same routing as onLineChange. While a recalculation is
                    // active, edits go to that simulation's plan lines and keep the line's ord.
                    model.updatePlanLine(line.id, name, amount, line.ord, rec.id)
                } else model.updateSimulationLine(line, name, amount)
            },
            onLineDelete = { line ->
                val rec = model.recalculatingSim
                if (rec != null) model.deletePlanLine(line.id, rec.id)
                else model.deleteSimulationLine(line.id)
            },
            onLineChange = { line, delta ->
                // ± amount adjust: routes to plan_line for plan-linked sims, simulation_line otherwise.
                val rec = model.recalculatingSim
                if (rec != null) model.updatePlanLine(line.id, line.label, line.amount + delta, line.ord, rec.id)
                else model.updateSimulationLine(line.id, line.label, line.amount + delta)
            },
        )
    }
}
