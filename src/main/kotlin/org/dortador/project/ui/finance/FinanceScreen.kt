/*
 * Renders the finance section. A model from rememberFinanceModel holds most screen state, and the
 * composables here only read it and write its fields. FinanceScreen applies an optional starting
 * tab and publishes the hide-balance flag and the full-screen-form choice through composition
 * locals. FinanceLayoutFor then picks the compact layout (header, hero, tab bar, bottom nav, FAB
 * and bottom sheets) or the expanded one (nav rail, account sidebar, hero, tab bar, settings
 * drawer). Both layouts share FinanceTabContent for the active tab and FinanceDialogs for every
 * editor, panel and confirmation. A tab callback typically sets a model field such as editingLoan
 * or creatingList, FinanceDialogs shows the matching dialog on the next composition, and
 * dismissing or saving clears the field again.
 */
package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valriza.db.Asset
import com.valriza.db.Expense_entry
import com.valriza.db.Expense_list
import com.valriza.db.Expense_list_item
import com.valriza.db.Finance_account
import com.valriza.db.Finance_transaction
import com.valriza.db.Loan
import com.valriza.db.Loan_payment
import com.valriza.db.Simulation
import com.valriza.db.Simulation_line
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.AppSettings
import org.dortador.project.ui.LocalAppSettings
import org.dortador.project.ui.LocalUseFullScreenForm
import org.dortador.project.ui.TeddBottomSheet
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCollapsingLayout
import org.dortador.project.ui.TeddConfirmDialog
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.projects.ProjectsConfirmDelete
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.SettingsDrawerState
import org.dortador.project.ui.settings.SettingsScreen
import org.dortador.project.ui.settings.rememberSettingsDrawer

// Builds the finance model, applies the initial tab when its key matches a known tab,
// and hands the content to the window-class wrapper.
@Composable
fun FinanceScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
    initialTab: String? = null,
) {
    // The model is the one state holder passed to every child below, so all tabs, layouts and
    // dialogs read and write the same instance.
    val model = rememberFinanceModel(repos)
    // Keyed on initialTab, the effect runs on first composition and again only when initialTab
    // changes. A tab the user picks afterwards is therefore not overwritten by later
    // recompositions.
    LaunchedEffect(initialTab) {
        // Matches by key, so a null or unknown initialTab (for example "foo") yields null and the
        // current tab is left as it is.
        val tab = FinanceTab.entries.firstOrNull { it.key == initialTab }
        if (tab != null) model.tab = tab
    }
    // The flag is read from app settings here and re-published below as LocalHideBalance, so
    // section composables can read it without taking the settings object.
    val hide = LocalAppSettings.current.hideBalance
    // The window class decides the layout and whether forms open full screen. Both decisions are
    // made in FinanceScreenProviders.
    WithWindowClass(modifier.fillMaxSize()) { wc -> FinanceScreenProviders(hide, model, repos, onNavigate, wc) }
}

/**
 * Chooses the body from model.tab. Each tab gets read-only slices of the model plus callbacks that
 * route into the small helpers further down, and those helpers only assign model fields or forward
 * to model methods. compact is true only from the compact layout, and onSeeAll is null in the
 * expanded layout.
 */
@Composable
private fun FinanceTabContent(model: FinanceModel, compact: Boolean, onSeeAll: (() -> Unit)?) {
    when (model.tab) {
        // The trailing lambda only raises categoryManagerOpen. The manager itself is shown by
        // FinanceDialogs.
        FinanceTab.Dashboard -> DashboardTab(model.accTxns, model.categories, model.selectedId, model.currency, compact) {
            model.categoryManagerOpen = true
        }
        // The filter, period, category and search values live on the model, and each comes with a
        // setter. This keeps them across tab switches and layout changes. Tapping a row sets
        // editingTx, which opens the edit panel in FinanceDialogs.
        FinanceTab.Transactions -> TransactionsTab(model.accTxns, model.categories, model.accounts, model.selectedId, model.txFilter, { onTxFilterChanged(model, it) }, model.txPeriod, { onTxPeriodChanged(model, it) }, model.txCategoryId, { onTxCategoryChanged(model, it) }, model.search, { onSearchChanged(model, it) }, compact, onSeeAll) { onEditTx(model, it) }
        // Adding an asset or a loan raises a creating flag, while editing stores the object
        // itself. Deleting an asset calls the model right away, whereas deleting a loan only
        // stores it in confirmDeleteLoan so that FinanceDialogs can ask first.
        FinanceTab.Patrimoine -> PatrimoineTab(
            assets = model.assets,
            valuations = model.valuations,
            loans = model.loans,
            payments = model.loanPayments,
            currency = model.currency,
            compact = compact,
            onAddAsset = { model.creatingAsset = true },
            onEditAsset = { onEditAsset(model, it) },
            onValueAsset = { onValueAsset(model, it) },
            onDeleteAsset = { onDeleteAsset(model, it) },
            onAddLoan = { model.creatingLoan = true },
            onEditLoan = { onEditLoan(model, it) },
            onRepayLoan = { onRepayLoan(model, it) },
            onViewLoanPayments = { onViewLoanPayments(model, it) },
            onDeleteLoan = { onConfirmDeleteLoan(model, it) },
        )
        // Item deletion and unticking pass only the item id. Marking done and opening the wallet
        // store the whole item so that their panels can show it.
        FinanceTab.Lists -> ListsTab(
            lists = model.expenseLists,
            items = model.expenseListItems,
            entries = model.expenseEntries,
            categories = model.categories,
            expandedListId = model.expandedListId,
            currency = model.currency,
            onExpand = { onToggleExpanded(model, it) },
            onCreateList = { model.creatingList = true },
            onEditList = { onEditList(model, it) },
            onCloneList = { onCloneList(model, it) },
            onAddItem = { listId, name, planned, catId, qty -> onAddItem(model, listId, name, planned, catId, qty) },
            onEditItem = { item, name, planned, catId -> onEditItem(model, item, name, planned, catId) },
            onDeleteItem = { onDeleteItem(model, it.id) },
            onMarkDone = { onMarkItem(model, it) },
            onUntick = { onUntickItem(model, it.id) },
            onOpenWallet = { onSetWallet(model, it) },
            onSendToPomodoro = { onSendToPomodoro(model, it) },
        )
        // Deletion is deferred to a confirmation dialog. Line moves pass a signed delta, whose
        // meaning (steps up or down) is left to model.moveSimulationLine.
        FinanceTab.Simulation -> SimulationTab(
            simulations = model.simulations,
            lines = model.simulationLines,
            selected = model.selectedSimulation,
            currency = model.currency,
            compact = compact,
            onSelect = { onSelectSimulation(model, it) },
            onCreate = { model.creatingSimulation = true },
            onRename = { onRenameSimulation(model, it) },
            onDuplicate = { onDuplicateSimulation(model, it) },
            onDelete = { onConfirmDeleteSimulation(model, it) },
            onAddLine = { id, label, expr -> onAddSimulationLine(model, id, label, expr) },
            onEditLine = { line, label, expr -> onEditSimulationLine(model, line, label, expr) },
            onDeleteLine = { onDeleteSimulationLine(model, it) },
            onMoveLine = { line, delta -> onMoveSimulationLine(model, line, delta) },
        )
    }
}

// The expanded finance layout reads the app settings, sets up the settings drawer and
// shows the dialogs and the snackbar host for the finance model.
// Members used here, declared elsewhere in the file:
//   private fun FinanceDialogs(model: FinanceModel, repos: TeddRepositories)
//   private fun FinanceExpandedContent(onNavigate: (Section) -> Unit, drawer: SettingsDrawerState, model: FinanceModel, appSettings: AppSettings)
@Composable private fun FinanceExpandedLayout(
    model: FinanceModel, repos: TeddRepositories, onNavigate: (Section) -> Unit,
) {
    // Read here and handed down, so the expanded content reads the hide flag and applies toggles
    // on the same settings object.
    val appSettings = LocalAppSettings.current
    // Drawer state is remembered per composition of this layout, and the nav rail's settings
    // button opens it.
    val drawer = rememberSettingsDrawer()
    SettingsDrawerHost(drawer, onNavigate) {
        FinanceExpandedContent(onNavigate, drawer, model, appSettings)
    }
    // The dialogs and the snackbar are composed outside the drawer host, beside it rather than
    // inside its content.
    FinanceDialogs(model, repos)
    TeddSnackbarHost(model.snackbar)
}

// ── Compact layout ────────────────────────────────────────────────

@Composable
private fun FinanceCompactLayout(model: FinanceModel, repos: TeddRepositories, onNavigate: (Section) -> Unit) {
    // The toggles below are local UI state, kept across recompositions but not on the model. They
    // reset when this layout leaves composition, for example on a switch to the expanded layout.
    val appSettings = LocalAppSettings.current
    val showQuickAdd = remember { mutableStateOf(false) }
    val showSwitcher = remember { mutableStateOf(false) }
    val showAllTx = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    // Read once per composition. The hero, the FAB and both sheets exist only while an account is
    // selected.
    val acc = model.account

    // A Box rather than a plain Column, so the FAB and the overlays can be aligned over the
    // column.
    Box(Modifier.fillMaxSize().background(TeddTokens.bg)) {
        Column(Modifier.fillMaxSize()) {
            // The hide toggle writes to app settings. FinanceScreen reads the new flag back and
            // re-provides it, so every section picks it up.
            FinanceCompactHeader(
                onToggleHide = { appSettings.applyHideBalance(!appSettings.hideBalance) },
                hideBalance = appSettings.hideBalance,
                onOpenSettings = { showSettings.setSettingsShown(true) },
            )
            // With an account, the hero and tab bar sit at the top and the tab content takes all
            // remaining height through weight(1f), which keeps the bottom nav at the bottom.
            if (acc != null) {
                FinanceCompactColumn(model, acc, showSwitcher)
                Box(Modifier.weight(1f).fillMaxWidth()) { CompactTabBox(model, showAllTx) }
            } else {
                // Without an account, the empty state takes the same weighted slot, so the bottom
                // nav stays in place. Its button raises creatingAccount, which opens
                // AccountEditPanel in FinanceDialogs.
                FinanceNoAccount(Modifier.weight(1f), onCreate = { model.creatingAccount = true })
            }
            // Padded for the system navigation bar so the nav items are not drawn under it.
            TeddBottomNav(current = Section.Finance, onNavigate = onNavigate, modifier = Modifier.navigationBarsPadding())
        }
        if (acc != null) {
            // The FAB sits 20.dp from the end and 88.dp above the bottom edge of the Box, which
            // puts it over the area where the bottom nav is drawn.
            Box(Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 88.dp)) {
                FinanceCompactFab(onClick = { showQuickAdd.setQuickAddShown(true) })
            }
            // Bottom sheets
            TeddBottomSheet(open = showSwitcher.isSwitcherShown(), onClose = { showSwitcher.setSwitcherShown(false) }) {
                // The sheet's onClose and the switcher's own dismiss both clear the same
                // showSwitcher state.
                AccountSwitcherSection(model, showSwitcher)
            }
            TeddBottomSheet(open = showQuickAdd.isQuickAddShown(), onClose = { showQuickAdd.setQuickAddShown(false) }) {
                // acc is passed in, so quick-added transactions go to the account selected when
                // this composition ran.
                QuickAddSection(acc, model, showQuickAdd)
            }
        }
        // The settings screen is composed after the column, filling the Box, and its back action
        // only clears showSettings.
        if (showSettings.isSettingsShown()) financeCompactLayoutSettings(onNavigate, showSettings)
        TeddSnackbarHost(model.snackbar)
        // Dialogs are composed last inside the Box, after the FAB and sheets.
        FinanceDialogs(model, repos)
    }
}

// Empty state for the finance screen: an icon, a title and a hint,
// and a button that creates the first account.
@Composable
private fun FinanceNoAccount(
    modifier: Modifier,
    onCreate: () -> Unit,
) = Column(
    modifier = modifier.fillMaxWidth().padding(28.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    // The tile is clipped and filled with the same rounded shape, so the tint follows the rounded
    // corners.
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(RoundedCornerShape(TeddTokens.RMd))
            .background(
                TeddTokens.limeSoft,
                shape = RoundedCornerShape(TeddTokens.RMd),
            ),
        contentAlignment = Alignment.Center,
    ) { TeddIcon(name = "wallet", size = 28.dp, tint = TeddTokens.limeStrong) }
    Spacer(Modifier.height(14.dp))
    Text(
        "Aucun compte",
        color = TeddTokens.ink,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(4.dp))
    Text(
        "Crée ton premier compte pour démarrer.",
        color = TeddTokens.inkMuted,
        fontSize = 12.sp,
    )
    Spacer(Modifier.height(16.dp))
    TeddButton("Nouveau compte", onCreate, kind = TeddButtonKind.Primary, size = TeddButtonSize.Md, leadingIcon = {
        TeddIcon(name = "plus", size = 16.dp)
    })
}

/**
 * Each block below is gated on its own model field: a Boolean for "creating", a nullable object
 * for "editing", "viewing" or "confirming". Several can be composed at once if several fields are
 * set. Dismiss callbacks reset only their own field.
 */
@Composable
private fun FinanceDialogs(model: FinanceModel, repos: TeddRepositories) {
    // Création / renommage / suppression d'une simulation.
    if (model.creatingSimulation) {
        // Passing null as the simulation puts the dialog in create mode. The rename dialog below
        // passes the simulation being renamed.
        SimulationNameDialog(null, { model.creatingSimulation = false }) { name, note -> model.createSimulationAction(name, note) }
    }
    model.renamingSimulation?.let { sim ->
        SimulationNameDialog(sim, { model.renamingSimulation = null }) { name, note -> model.renameSimulationAction(sim, name, note) }
    }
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
        AssetEditor(
            asset = model.editingAsset,
            currency = model.currency,
            onDismiss = { model.creatingAsset = false; model.editingAsset = null },
        ) { name, kind, currency, value, price, acquired, note ->
            model.saveAssetAction(name, kind, currency, value, price, acquired, note)
        }
    }
    // Création / édition d'un prêt, son remboursement et sa suppression.
    if (model.creatingLoan || model.editingLoan != null) {
        // New loans go through onSave with the full set of terms. An existing loan goes through
        // onUpdate, which carries only counterparty, interest, due date and note, so principal,
        // direction, date and account are not changed there.
        LoanEditor(
            loan = model.editingLoan,
            accounts = model.accounts,
            selectedAccountId = model.selectedId,
            currency = model.currency,
            onDismiss = { model.creatingLoan = false; model.editingLoan = null },
            onSave = { direction, counterparty, principal, interest, date, dueDate, note, accountId -> model.createLoanAction(direction, counterparty, principal, interest, date, dueDate, note, accountId) },
            onUpdate = { loan, counterparty, interest, dueDate, note -> model.updateLoanAction(loan, counterparty, interest, dueDate, note) },
        )
    }
    // The dialog receives all loan payments and all accounts, plus the selected account id as a
    // default.
    model.repayingLoan?.let { loan ->
        LoanRepayDialog(
            loan, model.loanPayments, model.accounts, model.selectedId,
            onDismiss = { model.repayingLoan = null },
            onRepay = { amount, date, accountId, note -> model.repayLoanAction(loan, amount, date, accountId, note) },
        )
    }
    // Synthèse des remboursements d'un prêt.
    model.viewingLoanPayments?.let { opened ->
        // La copie « ouverte » peut avoir changé : on relit la version à jour.
        val loan = model.loans.firstOrNull { it.id == opened.id } ?: opened
        LoanPaymentsDialog(
            loan, model.loanPayments, model.accounts,
            onDismiss = { model.viewingLoanPayments = null },
            onDeletePayment = { payment -> model.deleteLoanPaymentAction(payment) },
        )
    }
    // Suppression d'un prêt : retire ses remboursements et leurs mouvements.
    model.confirmDeleteLoan?.let { loan ->
        val remboursements = model.loanPayments.count { it.loan_id == loan.id && it.is_deleted == 0L }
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
    model.valuingAsset?.let { asset ->
        val history = model.valuations.filter { it.asset_id == asset.id && it.is_deleted == 0L }
        AssetValuationDialog(
            asset, history,
            onDismiss = { model.valuingAsset = null },
            onSave = { valueMinor, date, note -> model.recordValuationAction(asset, valueMinor, date, note) },
        )
    }
    if (model.categoryManagerOpen) {
        // The category manager receives the repositories directly, not a model method, so its
        // saves go straight to storage.
        FinanceCategoryManager(model.categories, repos, { model.categoryManagerOpen = false })
    }
    // Filtre d'une dépense en attente.
    model.pendingExpense?.let { pending ->
        CartesianFilterScreen(
            pending = pending,
            categories = model.categories,
            onNeed = { model.confirmPendingAsNeed() },
            onMastered = { model.masterPendingDesire() },
            onDismiss = { model.dismissPendingExpense() },
        )
    }
    // Portefeuille d'un achat, passation en paiement, et création / édition d'une liste d'achats.
    val scope = rememberCoroutineScope()
    model.walletItem?.let { open ->
        // Relit la version à jour de l'achat.
        val item = model.expenseListItems.firstOrNull { it.id == open.id } ?: open
        // Only the entries of the displayed item are passed. Adding without an account and adding
        // as paid with an account are separate callbacks.
        ExpenseWalletPanel(
            item = item,
            entries = model.expenseEntries.filter { it.item_id == item.id },
            currency = model.currency,
            accounts = model.accounts,
            selectedAccountId = model.selectedId,
            onAdd = { label, amount, date -> model.addEntryAction(item, label, amount, date) },
            onAddPaid = { label, amount, date, accountId -> model.addEntryPaidAction(item, label, amount, date, accountId) },
            onUpdate = { entry, label, amount, date -> model.updateEntryAction(entry, label, amount, date) },
            onDelete = { entry -> model.deleteEntryAction(entry) },
            onDismiss = { model.walletItem = null },
        )
    }
    model.markingItem?.let { item ->
        val list = model.expenseLists.firstOrNull { it.id == item.list_id }
        MarkItemDonePanel(
            item = item,
            listName = list?.name ?: "—",
            categories = model.categories,
            accounts = model.accounts,
            defaultAccountId = model.selectedId,
            alreadyPaid = model.paidForItem(item.id),
            onClose = { model.markingItem = null },
            onConfirm = { amount, account, date, description, fundId -> model.markItemDoneAction(item, amount, account, date, description, fundId) },
        )
    }
    if (model.editingList != null || model.creatingList) {
        // existing is captured once, so onSave and onDelete act on the same list. onDelete is null
        // in create mode, so there is nothing to delete.
        val existing = model.editingList
        ListEditPanel(
            existing = existing,
            onDismiss = { model.editingList = null; model.creatingList = false },
            onSave = { draft -> saveListAction(scope, model, existing, repos, draft) },
            onDelete = existing?.let { e -> { model.deleteList(e) } },
        )
    }
    // Création / édition d'un contenant.
    if (model.editingAccount != null || model.creatingAccount) {
        val existing = model.editingAccount
        // As with lists, onDelete is null while creating, and the draft is saved through a
        // coroutine launched on the remembered scope.
        AccountEditPanel(
            existing = existing,
            onDismiss = { model.editingAccount = null; model.creatingAccount = false },
            onSave = { draft -> saveAccountAction(scope, model, existing, repos, draft) },
            onDelete = existing?.let { e -> { model.deleteAccount(e) } },
        )
    }
    // Panneau d'ajout d'une transaction.
    val account = model.account
    // The panel needs a selected account. If there is none, showAdd can stay true without anything
    // being shown.
    if (model.showAdd && account != null) {
        AddTransactionPanel(
            account = account,
            accounts = model.accounts,
            categories = model.categories,
            onDismiss = { model.showAdd = false },
            onSave = { a, c, amt, d, l, cmt, e -> createTxAction(model, account, a, c, amt, d, l, cmt, e) },
            onCreateCategory = { nom, type -> model.createCategory(nom, type) },
        )
    }
    // Édition d'une transaction existante, sur le compte qui la porte.
    model.editingTx?.let { tx ->
        val compte = model.accounts.firstOrNull { it.id == tx.account_id }
        if (compte != null) {
            AddTransactionPanel(
                account = compte,
                accounts = model.accounts,
                categories = model.categories,
                onDismiss = { model.editingTx = null },
                onSave = { a, c, amt, d, l, cmt, e -> updateTxAction(model, tx, a, c, amt, d, l, cmt, e) },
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

// Picks the layout that fits the window class.
@Composable
private fun FinanceLayoutFor(
    wc: WindowClass,
    model: FinanceModel,
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
) {
    // Only WindowClass.Compact gets the compact layout, and every other class gets the expanded
    // one.
    if (wc == WindowClass.Compact) {
        FinanceCompactLayout(model = model, repos = repos, onNavigate = onNavigate)
    } else {
        FinanceExpandedLayout(model = model, repos = repos, onNavigate = onNavigate)
    }
}

/**
 * Wraps the chosen layout in the two composition locals, so they are set before any section
 * composable reads them.
 */
@Composable
private fun FinanceScreenProviders(
    hideBalance: Boolean,
    model: FinanceModel,
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
    windowClass: WindowClass,
) {
    // Provide the hide-balance flag to every section composable, and use
    // full-screen forms on compact windows.
    CompositionLocalProvider(
        LocalHideBalance provides hideBalance,
        LocalUseFullScreenForm provides (windowClass == WindowClass.Compact),
    ) {
        FinanceLayoutFor(windowClass, model, repos, onNavigate)
    }
}

/**
 * This setter and the ones after it only assign one model field. Because FinanceTabContent and
 * FinanceDialogs read those fields, an assignment changes what is shown on the next composition.
 */
private fun onTxFilterChanged(
    model: FinanceModel,
    it: TxFilter,
) {
    model.txFilter = it
}

private fun onTxPeriodChanged(
    model: FinanceModel,
    it: TxPeriod,
) {
    model.txPeriod = it
}

private fun onTxCategoryChanged(
    model: FinanceModel,
    it: String?,
) {
    model.txCategoryId = it
}

private fun onSearchChanged(
    model: FinanceModel,
    it: String,
) {
    model.search = it
}

/**
 * A non-null editingTx opens the transaction editor in FinanceDialogs.
 */
private fun onEditTx(
    model: FinanceModel,
    it: Finance_transaction,
) {
    model.editingTx = it
}

/**
 * A non-null editingAsset puts AssetEditor in edit mode.
 */
private fun onEditAsset(
    model: FinanceModel,
    it: Asset,
) {
    model.editingAsset = it
}

/**
 * Opens AssetValuationDialog for this asset.
 */
private fun onValueAsset(
    model: FinanceModel,
    it: Asset,
) {
    model.valuingAsset = it
}

/**
 * Deletes at once, with no confirmation field in between, unlike loans and simulations.
 */
private fun onDeleteAsset(
    model: FinanceModel,
    it: Asset,
) = model.deleteAsset(it)

/**
 * Opens LoanEditor in update mode.
 */
private fun onEditLoan(
    model: FinanceModel,
    it: Loan,
) {
    model.editingLoan = it
}

/**
 * Opens LoanRepayDialog for this loan.
 */
private fun onRepayLoan(
    model: FinanceModel,
    it: Loan,
) {
    model.repayingLoan = it
}

/**
 * Opens LoanPaymentsDialog, which re-reads the loan by id from model.loans.
 */
private fun onViewLoanPayments(
    model: FinanceModel,
    it: Loan,
) {
    model.viewingLoanPayments = it
}

/**
 * Only asks for confirmation. The loan is deleted when the dialog's confirm action runs.
 */
private fun onConfirmDeleteLoan(
    model: FinanceModel,
    it: Loan,
) {
    model.confirmDeleteLoan = it
}

/**
 * Expands or collapses the list whose id is given, through the model.
 */
private fun onToggleExpanded(
    model: FinanceModel,
    it: String,
) = model.toggleExpanded(it)

/**
 * Opens MarkItemDonePanel, which shows what has already been paid for the item.
 */
private fun onMarkItem(
    model: FinanceModel,
    it: Expense_list_item,
) {
    model.markingItem = it
}

/**
 * Passes only the item id to the model.
 */
private fun onUntickItem(
    model: FinanceModel,
    it: String,
) = model.untickItem(it)

/**
 * Opens ListEditPanel in edit mode.
 */
private fun onEditList(
    model: FinanceModel,
    it: Expense_list,
) {
    model.editingList = it
}

/**
 * planned is a Long and qty an Int. Both are forwarded unchanged.
 */
private fun onAddItem(
    model: FinanceModel,
    listId: String,
    name: String,
    planned: Long,
    catId: String?,
    qty: Int,
) = model.addItem(listId, name, planned, catId, qty)

/**
 * Deletes by id, without a confirmation dialog.
 */
private fun onDeleteItem(
    model: FinanceModel,
    it: String,
) = model.deleteItem(it)

/**
 * Forwards the new name, planned amount and category for the item.
 */
private fun onEditItem(
    model: FinanceModel,
    item: Expense_list_item,
    name: String,
    planned: Long,
    catId: String?,
) = model.editItem(item, name, planned, catId)

/**
 * The copy itself is made by the model.
 */
private fun onCloneList(
    model: FinanceModel,
    it: Expense_list,
) = model.cloneList(it)

/**
 * Hands the item to the model's Pomodoro action.
 */
private fun onSendToPomodoro(
    model: FinanceModel,
    it: Expense_list_item,
) = model.sendItemToPomodoro(it)

/**
 * Opens ExpenseWalletPanel for this item.
 */
private fun onSetWallet(
    model: FinanceModel,
    it: Expense_list_item,
) {
    model.walletItem = it
}

/**
 * Selects a simulation by id; SimulationTab receives the result as model.selectedSimulation.
 */
private fun onSelectSimulation(
    model: FinanceModel,
    it: String,
) {
    model.selectedSimulationId = it
}

/**
 * Opens SimulationNameDialog in rename mode.
 */
private fun onRenameSimulation(
    model: FinanceModel,
    it: Simulation,
) {
    model.renamingSimulation = it
}

/**
 * Duplicates straight away, with no dialog.
 */
private fun onDuplicateSimulation(
    model: FinanceModel,
    it: Simulation,
) = model.duplicateSimulation(it)

/**
 * Only asks for confirmation. The dialog's confirm calls model.deleteSimulation.
 */
private fun onConfirmDeleteSimulation(
    model: FinanceModel,
    it: Simulation,
) {
    model.confirmDeleteSimulation = it
}

/**
 * id is the simulation that receives the new line, and expr is passed on as typed.
 */
private fun onAddSimulationLine(
    model: FinanceModel,
    id: String,
    label: String,
    expr: String,
) = model.addSimulationLine(id, label, expr)

/**
 * Forwards the new label and expression for the line.
 */
private fun onEditSimulationLine(
    model: FinanceModel,
    line: Simulation_line,
    label: String,
    expr: String,
) = model.editSimulationLine(line, label, expr)

/**
 * Removes the line at once, with no confirmation.
 */
private fun onDeleteSimulationLine(
    model: FinanceModel,
    it: Simulation_line,
) = model.deleteSimulationLine(it)

/**
 * Forwards the line and the signed delta to the model.
 */
private fun onMoveSimulationLine(
    model: FinanceModel,
    line: Simulation_line,
    delta: Int,
) = model.moveSimulationLine(line, delta)

private fun onSelectAccount(
    model: FinanceModel,
    it: String,
) {
    model.selectedAccountId = it
}

private fun onToggleDefaultAccount(
    model: FinanceModel,
    it: String,
) = model.toggleDefaultAccount(it)

private fun onSetTab(
    model: FinanceModel,
    it: FinanceTab,
) {
    model.tab = it
}

// No-op Section handler.
private fun noNavigate(_s: Section) = Unit

// Column content of the compact finance layout: the account hero, the tab bar and the
// counts that feed it.
@Composable
private fun FinanceCompactColumn(
    model: FinanceModel,
    account: Finance_account,
    showSwitcher: MutableState<Boolean>,
) {
    // The hero, the tab bar and the counts that feed the tab bar.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The full hero, with the account's transactions and an edit action, appears only on the
        // Transactions tab. Other tabs get the slim hero, which keeps only the account and the
        // switcher.
        if (model.tab == FinanceTab.Transactions) {
            FinanceCompactHero(
                account = account,
                txns = model.accTxns,
                accountCount = model.activeAccounts.size,
                onOpenSwitcher = remember { { showSwitcher.value = true } },
                onEdit = remember(model, account) { { model.editingAccount = account } },
            )
        } else {
            FinanceCompactHeroSlim(
                account = account,
                accountCount = model.activeAccounts.size,
                onOpenSwitcher = remember { { showSwitcher.value = true } },
            )
        }
        FinanceCompactTabBar(
            tab = model.tab,
            onTabChange = remember(model) { { t -> model.tab = t } },
            txnCount = model.accTxns.size,
            listsCount = model.expenseLists.size,
            // Live assets plus open, non-deleted loans.
            assetsCount = model.assets.count { it.is_deleted == 0L } +
                model.loans.count { it.is_deleted == 0L && it.status == "open" },
            simulationsCount = model.simulations.size,
        )
    }
}

@Composable
private fun CompactTabBox(
    model: FinanceModel,
    showAllTx: MutableState<Boolean>,
) {
    // Compact tab content always gets a non-null onSeeAll, which sets the local showAllTx state.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        FinanceTabContent(model, compact = true, onSeeAll = { showAllTx.value = true })
    }
}

@Composable
private fun AccountSwitcherSection(
    model: FinanceModel,
    showSwitcher: MutableState<Boolean>,
) {
    // The switcher lists activeAccounts, while the expanded sidebar lists model.accounts.
    // Selecting only changes selectedAccountId, and closing is left to onDismiss.
    FinanceAccountSwitcherSheet(
        accounts = model.activeAccounts,
        selectedId = model.selectedId,
        onSelect = { model.selectedAccountId = it },
        onCreate = { model.creatingAccount = true },
        onDismiss = { showSwitcher.value = false },
        defaultAccountId = model.defaultAccountId,
        onToggleDefault = model::toggleDefaultAccount,
    )
}

@Composable
private fun QuickAddSection(
    account: Finance_account,
    model: FinanceModel,
    showQuickAdd: MutableState<Boolean>,
) {
    // Quick add always books on today's date (TODAY_ISO) with no transfer target. onAdvanced opens
    // the full AddTransactionPanel through showAdd.
    FinanceQuickAddSheet(
        account = account,
        categories = model.categories,
        onDismiss = { showQuickAdd.value = false },
        onAdvanced = { model.showAdd = true },
        onSave = { type, amount, text, catId ->
            // A blank description is stored as no description.
            model.createTx(
                account.id, TODAY_ISO, type, amount,
                text.ifBlank { null }, catId, null,
            )
        },
    )
}

private fun editTx(model: FinanceModel, tx: Finance_transaction) {
    model.editingTx = tx
}

/**
 * The overlay is closed before navigating, so it is not left shown when the screen comes back.
 */
private fun openBackup(onNavigate: (Section) -> Unit, showSettings: MutableState<Boolean>) {
    showSettings.value = false
    onNavigate(Section.Backup)
}

/** Settings shown full-size over the compact finance layout. Back closes it; the extra action
 *  hands navigation over to [onNavigate]. */
@Composable
private fun financeCompactLayoutSettings(
    onNavigate: (Section) -> Unit,
    showSettings: MutableState<Boolean>,
) = SettingsScreen(
    onBack = { showSettings.setSettingsShown(false) },
    modifier = Modifier.fillMaxSize(),
    onOpenBackup = { openBackup(onNavigate, showSettings) },
)

// Accessors for the compact layout's toggle states.
private fun MutableState<Boolean>.isQuickAddShown() = value
private fun MutableState<Boolean>.setQuickAddShown(v: Boolean) { value = v }
private fun MutableState<Boolean>.isSwitcherShown() = value
private fun MutableState<Boolean>.setSwitcherShown(v: Boolean) { value = v }
private fun MutableState<Boolean>.isAllTxShown() = value
private fun MutableState<Boolean>.setAllTxShown(v: Boolean) { value = v }
private fun MutableState<Boolean>.isSettingsShown() = value
private fun MutableState<Boolean>.setSettingsShown(v: Boolean) { value = v }

/**
 * These extensions forward dialog callbacks to model methods, in some cases filling arguments the
 * dialog does not supply.
 */
private fun FinanceModel.createSimulationAction(name: String, note: String?) = createSimulation(name, note)
private fun FinanceModel.renameSimulationAction(sim: Simulation, name: String, note: String?) = renameSimulation(sim, name, note)
/**
 * editingAsset is read when the save runs. Null creates a new asset, and otherwise that asset is
 * updated.
 */
private fun FinanceModel.saveAssetAction(name: String, kind: String, currency: String, value: Long?, price: Long?, acquired: String?, note: String?) = saveAsset(editingAsset, name, kind, currency, value, price, acquired, note)
private fun FinanceModel.createLoanAction(direction: String, counterparty: String, principal: Long, interest: Long, date: String, dueDate: String?, note: String?, accountId: String?) = createLoan(direction, counterparty, principal, interest, date, dueDate, note, accountId)
private fun FinanceModel.updateLoanAction(loan: Loan, counterparty: String, interest: Long, dueDate: String?, note: String?) = updateLoan(loan, counterparty, interest, dueDate, note)
private fun FinanceModel.repayLoanAction(loan: Loan, amount: Long, date: String, accountId: String, note: String?) = repayLoan(loan, amount, date, accountId, note)
private fun FinanceModel.deleteLoanPaymentAction(payment: Loan_payment) = deleteLoanPayment(payment)
private fun FinanceModel.recordValuationAction(asset: Asset, value: Long, date: String, note: String?) = recordValuation(asset, value, date, note)
/**
 * The model's last argument is passed as null for entries added from the wallet.
 */
private fun FinanceModel.addEntryAction(item: Expense_list_item, label: String, amount: Long, date: String?) = addEntry(item, label, amount, date, null)
private fun FinanceModel.addEntryPaidAction(item: Expense_list_item, label: String, amount: Long, date: String?, accountId: String) = addEntryPaid(item, label, amount, date, accountId)
/**
 * Keeps the entry's existing note, because the wallet panel does not edit notes.
 */
private fun FinanceModel.updateEntryAction(entry: Expense_entry, label: String, amount: Long, date: String?) = updateEntry(entry, label, amount, date, entry.note)
private fun FinanceModel.deleteEntryAction(entry: Expense_entry) = deleteEntry(entry)
/**
 * Forwards the item, amount, account, date and description to markItemDone.
 */
private fun FinanceModel.markItemDoneAction(item: Expense_list_item, actual: Long, accId: String, date: String, desc: String, extra: String?) = markItemDone(item, actual, accId, date, desc)

/**
 * The save runs in a coroutine, while the flags are cleared right away. The panel therefore closes
 * before the save finishes, and a save that fails happens with the panel already closed.
 */
private fun saveListAction(
    scope: CoroutineScope,
    model: FinanceModel,
    existing: Expense_list?,
    repos: TeddRepositories,
    draft: ListDraft,
) {
    scope.launch { saveExpenseList(existing, repos, draft, model) }
    model.editingList  = null
    model.creatingList = false
}

/**
 * Same pattern as saveListAction: the account save is launched and the panel is closed without
 * waiting for it.
 */
private fun saveAccountAction(
    scope: CoroutineScope,
    model: FinanceModel,
    existing: Finance_account?,
    repos: TeddRepositories,
    draft: AccountDraft,
) {
    scope.launch { saveFinanceAccount(existing, repos, draft, model) }
    model.editingAccount  = null
    model.creatingAccount = false
}


/**
 * The panel's first arguments map in order to date, type, amount, description, category and
 * transfer target. The add panel is closed only after model.createTx returns.
 */
private fun createTxAction(model: FinanceModel, account: Finance_account, date: String, type: String, amount: Long, description: String?, catId: String?, toAccountId: String?, extra: String?) {
    model.createTx(account.id, date, type, amount, description, catId, toAccountId)
    model.showAdd = false
}
/**
 * Same mapping as createTxAction. The existing transaction is updated, then the editor is closed.
 */
private fun updateTxAction(model: FinanceModel, tx: Finance_transaction, date: String, type: String, amount: Long, description: String?, catId: String?, toAccountId: String?, extra: String?) {
    model.updateTx(tx, date, type, amount, description, catId, toAccountId)
    model.editingTx = null
}

@Composable
private fun FinanceExpandedContent(
    onNavigate: (Section) -> Unit,
    drawer: SettingsDrawerState,
    model: FinanceModel,
    appSettings: AppSettings,
) {
    Column(Modifier.fillMaxSize().background(TeddTokens.bg)) {
        Row(Modifier.fillMaxSize()) {
            // The rail's settings button opens the drawer. The sidebar next to it also switches to
            // the Transactions tab when an account is picked. Its month list keeps only expense
            // transactions whose date string lies between MONTH_START and MONTH_END, both ends
            // included.
            TeddNavRail(Section.Finance, onNavigate, onOpenSettings = drawer::open)
            // Sidebar
            FinanceSidebar(
                accounts = model.accounts,
                selectedId = model.selectedId,
                onSelect = { model.selectedAccountId = it; model.tab = FinanceTab.Transactions },
                monthTxns = model.accTxns.filter { it.date >= MONTH_START && it.date <= MONTH_END && it.type == "expense" },
                categories = model.categories,
                hideBalance = appSettings.hideBalance,
                onToggleHide = { appSettings.applyHideBalance(!appSettings.hideBalance) },
                onCreateAccount = { model.creatingAccount = true },
                defaultAccountId = model.defaultAccountId,
                onToggleDefault = { model.toggleDefaultAccount(it) },
            )
            // Main panel
            Column(Modifier.weight(1f).fillMaxHeight().background(TeddTokens.bg)) {
                // The hero's edit action does nothing while no account is selected.
                FinanceHero(model.account, model.accTxns) {
                    model.account?.let { model.editingAccount = it }
                }
                // The assets badge adds live assets to open, live loans. For example, 2 assets
                // plus 1 open loan shows 3, while a closed or deleted loan adds nothing.
                FinanceTabBar(
                    tab = model.tab,
                    onTabChange = { model.tab = it },
                    txnCount = model.accTxns.size,
                    listsCount = model.expenseLists.size,
                    assetsCount = model.assets.count { it.is_deleted == 0L } + model.loans.count { it.is_deleted == 0L && it.status == "open" },
                    simulationsCount = model.simulations.size,
                    onAddClick = { model.showAdd = true },
                )
                // Tab content takes all height left under the hero and tab bar, and gets no
                // onSeeAll in this layout.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    FinanceTabContent(model, compact = false, onSeeAll = null)
                }
            }
        }
    }
}
