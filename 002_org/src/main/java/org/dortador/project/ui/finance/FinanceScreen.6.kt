package org.dortador.project.ui.finance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddConfirmDialog
import org.dortador.project.ui.projects.ProjectsConfirmDelete

/**
 * Each block below checks its own model field on its own, so several dialogs can be composed in
 * the same pass.
 */
@Composable
private fun FinanceDialogs(model: FinanceModel, repos: TeddRepositories) {
    // Création / renommage / suppression d'une simulation.
    if (model.creatingSimulation) {
        // A null simulation puts the dialog in creation mode. For a rename, the existing
        // simulation is passed instead.
        SimulationNameDialog(null, { model.creatingSimulation = false }) { name, note -> financeDialogsLambda1_0(model, name, note) }
    }
    model.renamingSimulation?.let { sim ->
        SimulationNameDialog(sim, { model.renamingSimulation = null }) { name, note -> financeDialogsLambda2_1_0(model, sim, name, note) }
    }
    // This counts every line that carries the simulation's id. A count of 0 or 1 reads "sa ligne",
    // and 4 reads "ses 4 lignes".
    model.confirmDeleteSimulation?.let { sim ->
        val lignes = model.simulationLines.count { it.simulation_id == sim.id }
        TeddConfirmDialog(
            "Supprimer ce brouillon ?",
            "« ${sim.name} » et ${if (lignes <= 1) "sa ligne" else "ses $lignes lignes"} seront supprimés. Il n'y a pas de corbeille.",
            "Supprimer",
            { model.deleteSimulation(sim) },
            { model.confirmDeleteSimulation = null },
        )
    }
    // Création / édition d'un bien.
    if (model.creatingAsset || model.editingAsset != null) {
        // Dismissing clears both the create flag and the edited asset, so either mode is closed.
        AssetEditor(
            asset = model.editingAsset,
            currency = model.currency,
            onDismiss = { model.creatingAsset = false; model.editingAsset = null },
        ) { designation, kind, saleOrPurchase, date, priceMinor, valueMinor, note ->
            financeDialogsLambda5_0(model, designation, kind, saleOrPurchase, date, priceMinor, valueMinor, note)
        }
    }
    // Création / édition d'un prêt, son remboursement et sa suppression.
    if (model.creatingLoan || model.editingLoan != null) {
        LoanEditor(
            loan = model.editingLoan,
            accounts = model.accounts,
            selectedAccountId = model.selectedId,
            currency = model.currency,
            onDismiss = { model.creatingLoan = false; model.editingLoan = null },
            onSave = { counterparty, direction, principalMinor, date, comment, accountId, font, categoryId -> financeDialogsLambda7_0(model, counterparty, direction, principalMinor, date, comment, accountId, font, categoryId) },
            onReverse = { loan, accountId, date, comment, note -> financeDialogsLambda8_0(model, loan, accountId, date, comment, note) },
        )
    }
    model.repayingLoan?.let { loan ->
        LoanRepayDialog(
            loan, model.loanPayments, model.accounts, model.selectedId,
            onDismiss = { model.repayingLoan = null },
            onRepay = { amount, principal, date, comment -> financeDialogsLambda9_1_0(model, loan, amount, principal, date, comment) },
        )
    }
    // Synthèse des remboursements d'un prêt.
    model.viewingLoanPayments?.let { opened ->
        // La copie « ouverte » peut avoir changé : on relit la version à jour.
        val loan = model.loans.firstOrNull { it.id == opened.id } ?: opened
        LoanPaymentsDialog(
            loan, model.loanPayments, model.accounts,
            onDismiss = { model.viewingLoanPayments = null },
            onDeletePayment = { payment -> financeDialogsLambda10_2_0(model, payment) },
        )
    }
    // Suppression d'un prêt : retire ses remboursements et leurs mouvements.
    model.confirmDeleteLoan?.let { loan ->
        val remboursements = model.loanPayments.count { it.loan_id == loan.id && it.is_deleted == 0L }
        // Only payments with is_deleted == 0 are counted. With zero payments the clause is left
        // out, giving "Le prêt avec X et leurs mouvements…". One payment gives "son
        // remboursement", and three give "ses 3 remboursements".
        TeddConfirmDialog(
            "Supprimer ce prêt ?",
            buildString {
                append("Le prêt avec ${loan.counterparty}")
                if (remboursements > 0) {
                    val s = if (remboursements == 1) "son remboursement" else "ses $remboursements remboursements"
                    append(", $s")
                }
                append(" et leurs mouvements seront retirés ; les soldes reviennent à ce qu'ils étaient. Il n'y a pas de corbeille.")
            },
            "Supprimer",
            { model.deleteLoan(loan) },
            { model.confirmDeleteLoan = null },
        )
    }
    // Soft-deleted valuations (is_deleted != 0) are left out of the history given to the dialog.
    model.valuingAsset?.let { asset ->
        val history = model.valuations.filter { it.asset_id == asset.id && it.is_deleted == 0L }
        AssetValuationDialog(
            asset, history,
            onDismiss = { model.valuingAsset = null },
            onSave = { valueMinor, date, note -> financeDialogsLambda12_2_0(model, asset, valueMinor, date, note) },
        )
    }
    if (model.categoryManagerOpen) {
        FinanceCategoryManager(model.categories, repos, { model.categoryManagerOpen = false })
    }
    // Filtre d'une dépense en attente.
    model.pendingExpense?.let { pending ->
        CartesianFilterScreen(
            expense = pending,
            categories = model.categories,
            onAsNeed = { model.confirmPendingAsNeed() },
            onAsDesire = { model.masterPendingDesire() },
            onCancel = { model.dismissPendingExpense() },
        )
    }
    // Portefeuille d'un achat, passation en paiement, et création / édition d'une liste d'achats.
    val scope = rememberCoroutineScope()
    // Reads the item again from expenseListItems so changes made while the panel is open are
    // shown. If the item is no longer in the list, the copy that was opened is used.
    model.walletItem?.let { open ->
        // Relit la version à jour de l'achat.
        val item = model.expenseListItems.firstOrNull { it.id == open.id } ?: open
        // Only entries whose item_id matches the item shown here are passed, so the panel never
        // sees another item's lines.
        ExpenseWalletPanel(
            item = item,
            entries = model.expenseEntries.filter { it.item_id == item.id },
            currency = model.currency,
            accounts = model.accounts,
            selectedAccountId = model.selectedId,
            onAddShop = { shop, amount, mode -> financeDialogsLambda15_2_0(model, item, shop, amount, mode) },
            onAddLine = { product, amount, shop, mode -> financeDialogsLambda15_3_0(model, item, product, amount, shop, mode) },
            onUpdateLine = { entry, product, amount, mode -> financeDialogsLambda15_4_0(model, entry, product, amount, mode) },
            onRemoveLine = { entry -> financeDialogsLambda15_5_0(model, entry) },
            onDismiss = { model.walletItem = null },
        )
    }
    // If the item's list is not found, "—" is shown as its name.
    model.markingItem?.let { item ->
        val list = model.expenseLists.firstOrNull { it.id == item.list_id }
        // The amount is prefilled with what paidForItem returns for this item.
        MarkItemDonePanel(
            item = item,
            listName = list?.name ?: "—",
            categories = model.categories,
            accounts = model.accounts,
            selectedAccountId = model.selectedId,
            prefillAmountMinor = model.paidForItem(item.id),
            onDismiss = { model.markingItem = null },
            onSave = { amount, date, account, category, comment -> financeDialogsLambda16_2_0(model, item, amount, date, account, category, comment) },
        )
    }
    if (model.editingList != null || model.creatingList) {
        // existing is read once so that onSave and onDelete act on the same list. When a list is
        // being created, onDelete is null.
        val existing = model.editingList
        // The scope from rememberCoroutineScope is cancelled when FinanceDialogs leaves the
        // composition, and any save launched in it is cancelled with it.
        ListEditPanel(
            existing = existing,
            onDismiss = { model.editingList = null; model.creatingList = false },
            onSave = { draft -> financeDialogsLambda18_0(scope, model, existing, repos, draft) },
            onDelete = existing?.let { e -> { model.deleteList(e) } },
        )
    }
    // Création / édition d'un contenant.
    if (model.editingAccount != null || model.creatingAccount) {
        // Like the list panel, onSave and onDelete share the captured account. onDelete is null
        // when creating.
        val existing = model.editingAccount
        AccountEditPanel(
            existing = existing,
            onDismiss = { model.editingAccount = null; model.creatingAccount = false },
            onSave = { draft -> financeDialogsLambda21_0(scope, model, existing, repos, draft) },
            onDelete = existing?.let { e -> { model.deleteAccount(e) } },
        )
    }
    // Panneau d'ajout d'une transaction.
    val account = model.account
    // account is copied to a local val so it can be smart-cast to non-null. The add panel stays
    // hidden while no account is selected, even if showAdd is true.
    if (model.showAdd && account != null) {
        AddTransactionPanel(
            account = account,
            accounts = model.accounts,
            categories = model.categories,
            onDismiss = { model.showAdd = false },
            onSave = { a, c, amt, d, l, cmt, e -> financeDialogsLambda24_0(model, account, a, c, amt, d, l, cmt, e) },
            onCreateCategory = { nom, type -> model.createCategory(nom, type) },
        )
    }
    // Édition d'une transaction existante, sur le compte qui la porte.
    model.editingTx?.let { tx ->
        val compte = model.accounts.firstOrNull { it.id == tx.account_id }
        // An edited transaction opens on the account that holds it, not on the selected account.
        // If that account is not in model.accounts, nothing is shown, but editingTx stays set.
        if (compte != null) {
            // onDelete sets confirmDeleteTx without clearing editingTx, so the edit panel and the
            // delete confirmation can both be showing.
            AddTransactionPanel(
                account = compte,
                accounts = model.accounts,
                categories = model.categories,
                onDismiss = { model.editingTx = null },
                onSave = { a, c, amt, d, l, cmt, e -> financeDialogsLambda26_2_0(model, tx, a, c, amt, d, l, cmt, e) },
                editing = tx,
                onDelete = { model.confirmDeleteTx = tx },
                onCreateCategory = { nom, type -> model.createCategory(nom, type) },
            )
        }
    }
    // Confirmation de suppression d'une transaction (le solde est réajusté).
    model.confirmDeleteTx?.let { tx ->
        ProjectsConfirmDelete(
            title = "Supprimer la transaction ?",
            target = tx.description?.takeIf { it.isNotBlank() } ?: "Transaction du ${tx.date}",
            consequence = "Le solde du compte sera réajusté en conséquence.",
            onCancel = { model.confirmDeleteTx = null },
            onConfirm = { model.deleteTx(tx) },
        )
    }
}
