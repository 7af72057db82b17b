/*
 * Holds the finance screen's state and actions. rememberFinanceModel builds one FinanceModel. It
 * turns each repository flow into a StateFlow in the model's scope. On every recomposition it
 * copies their latest lists into Compose state properties, which the getters and actions read.
 * Dialog and selection flags are plain Compose state: the UI sets them and the actions reset them.
 * Write actions launch repository calls without waiting, so the lists change only when the
 * observed flows emit again. An expense flagged by needsCartesianFilter is parked in
 * pendingExpense until one of three resolution methods writes it and records it in the core
 * session.
 */
package org.dortador.project.ui.finance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valriza.db.Asset
import com.valriza.db.Asset_valuation
import com.valriza.db.Expense_entry
import com.valriza.db.Expense_list
import com.valriza.db.Expense_list_item
import com.valriza.db.Finance_account
import com.valriza.db.Finance_category
import com.valriza.db.Finance_transaction
import com.valriza.db.Loan
import com.valriza.db.Loan_payment
import com.valriza.db.Simulation
import com.valriza.db.Simulation_line
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.dortador.project.core.CoreFacts
import org.dortador.project.core.CoreSession
import org.dortador.project.core.LocalCoreSession
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.TeddRepositories
import org.dortador.project.finance.FinanceScheduler
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.rememberScreenModel

private const val PREF_DEFAULT_ACCOUNT = "finance.default_account"

/**
 * Passes the core session, or "finance" when there is none, to rememberScreenModel. Its lambda
 * receives the coroutine scope that every launched write of the model uses.
 */
@Composable
fun rememberFinanceModel(repos: TeddRepositories): FinanceModel {
    val session = LocalCoreSession.current
    // A fresh TeddSnackbarState is created together with each model built by this lambda.
    val model = rememberScreenModel(repos, session ?: "finance", "finance") {
        FinanceModel(repos, it, TeddSnackbarState(), session)
    }

    // Keyed on Unit, so FinanceScheduler.runDue runs once when this composable enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { FinanceScheduler.runDue(repos) }

    // Reload the default account whenever the number of accounts changes.
    val nAccounts = model.accounts.size
    // accounts is filled from accountsFlow below, so the first run sees an empty list. The effect
    // fires again once the count changes, letting loadDefaultAccount auto-select an account that
    // now exists.
    LaunchedEffect(nAccounts) { model.loadDefaultAccount() }

    // These assignments run on every recomposition. collectAsState keeps a collector on each hot
    // flow, and each value starts as the flow's current value, an empty list before the first
    // emission.
    model.accounts = model.accountsFlow.collectAsState().value
    model.categories = model.categoriesFlow.collectAsState().value
    model.transactions = model.transactionsFlow.collectAsState().value
    model.expenseLists = model.expenseListsFlow.collectAsState().value
    model.expenseListItems = model.expenseListItemsFlow.collectAsState().value
    model.expenseEntries = model.expenseEntriesFlow.collectAsState().value
    model.assets = model.assetsFlow.collectAsState().value
    model.valuations = model.valuationsFlow.collectAsState().value
    model.simulations = model.simulationsFlow.collectAsState().value
    model.simulationLines = model.simulationLinesFlow.collectAsState().value
    model.loans = model.loansFlow.collectAsState().value
    model.loanPayments = model.loanPaymentsFlow.collectAsState().value
    return model
}

/**
 * État racine de l'écran Finances. Porte les FLUX observés (transactions, comptes, listes, …),
 * l'état des vues/onglets/filtres, et les actions métier qui délèguent aux repositories
 * (TeddRepositories) et au core.
 */
@Stable
class FinanceModel(
 private val repos: TeddRepositories,
 private val scope: CoroutineScope,
 val snackbar: TeddSnackbarState,
 private val core: CoreSession? = null,
) {
 /**
  * Shares a repository flow as a StateFlow in the model's scope. It starts with an empty list,
  * runs while at least one collector exists, and stops 5000 ms after the last one leaves, so a
  * short gap between collectors does not restart the upstream query.
  */
 private fun <T> Flow<List<T>>.hot(): StateFlow<List<T>> =
  stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())
 /**
  * Each flow is created once, at construction. The rest of the class reads the Compose properties
  * below rather than these flows.
  */
 internal val accountsFlow = repos.financeAccounts.observeAll().hot()
 internal val categoriesFlow = repos.financeCategories.observeAll().hot()
 internal val transactionsFlow = repos.financeTxns.observeAll().hot()
 internal val expenseListsFlow = repos.expenseLists.observeAll().hot()
 internal val expenseListItemsFlow = repos.expenseLists.observeAllItems().hot()
 internal val expenseEntriesFlow = repos.expenseLists.observeAllEntries().hot()
 internal val assetsFlow = repos.assets.observeAll().hot()
 internal val valuationsFlow = repos.assets.observeValuations().hot()
 internal val simulationsFlow = repos.simulations.observeAll().hot()
 internal val simulationLinesFlow = repos.simulations.observeAllLines().hot()
 internal val loansFlow = repos.loans.observeAll().hot()
 internal val loanPaymentsFlow = repos.loans.observeAllPayments().hot()

 /**
  * rememberFinanceModel overwrites these lists on each recomposition, so they are only as fresh as
  * the last pass.
  */
 var accounts by mutableStateOf<List<Finance_account>>(emptyList())
 var categories by mutableStateOf<List<Finance_category>>(emptyList())
 var transactions by mutableStateOf<List<Finance_transaction>>(emptyList())
 var expenseLists by mutableStateOf<List<Expense_list>>(emptyList())
 var expenseListItems by mutableStateOf<List<Expense_list_item>>(emptyList())
 var assets by mutableStateOf<List<Asset>>(emptyList())
 var valuations by mutableStateOf<List<Asset_valuation>>(emptyList())
 var simulations by mutableStateOf<List<Simulation>>(emptyList())
 var simulationLines by mutableStateOf<List<Simulation_line>>(emptyList())
 var loans by mutableStateOf<List<Loan>>(emptyList())
 var loanPayments by mutableStateOf<List<Loan_payment>>(emptyList())

 // Sélection / vue
 var selectedAccountId by mutableStateOf<String?>(null)
 /**
  * Only loadDefaultAccount and toggleDefaultAccount write this. It mirrors the stored preference,
  * while selectedAccountId holds the explicit choice that takes precedence over it in selectedId.
  */
 var defaultAccountId by mutableStateOf<String?>(null); private set
 var tab by mutableStateOf(FinanceTab.Transactions)
 var txFilter by mutableStateOf(TxFilter.All)
 var txPeriod by mutableStateOf(TxPeriod.ThisMonth)
 var txCategoryId by mutableStateOf<String?>(null)
 var search by mutableStateOf("")
 var expandedListId by mutableStateOf<String?>(null)
 var showAdd by mutableStateOf(false)
 var editingTx by mutableStateOf<Finance_transaction?>(null)
 var confirmDeleteTx by mutableStateOf<Finance_transaction?>(null)
 var markingItem by mutableStateOf<Expense_list_item?>(null)
 /**
  * Although it sits among the view flags, this list is fed from expenseEntriesFlow in
  * rememberFinanceModel and read by paidForItem.
  */
 var expenseEntries by mutableStateOf<List<Expense_entry>>(emptyList())
 var walletItem by mutableStateOf<Expense_list_item?>(null)
 var editingAccount by mutableStateOf<Finance_account?>(null)
 var creatingAccount by mutableStateOf(false)
 var editingList by mutableStateOf<Expense_list?>(null)
 var creatingList by mutableStateOf(false)
 var categoryManagerOpen by mutableStateOf(false)
 var creatingAsset by mutableStateOf(false)
 var editingAsset by mutableStateOf<Asset?>(null)
 var valuingAsset by mutableStateOf<Asset?>(null)
 var creatingLoan by mutableStateOf(false)
 var editingLoan by mutableStateOf<Loan?>(null)
 var repayingLoan by mutableStateOf<Loan?>(null)
 var viewingLoanPayments by mutableStateOf<Loan?>(null)
 var confirmDeleteLoan by mutableStateOf<Loan?>(null)
 /**
  * Non-null while an expense waits for the user's decision. createTx sets it, and the three
  * pending-resolution methods clear it before writing.
  */
 var pendingExpense by mutableStateOf<PendingExpense?>(null)
 var selectedSimulationId by mutableStateOf<String?>(null)
 var creatingSimulation by mutableStateOf(false)
 var renamingSimulation by mutableStateOf<Simulation?>(null)
 var confirmDeleteSimulation by mutableStateOf<Simulation?>(null)

 // ---------- Actions métier ----------
 suspend fun loadDefaultAccount() {
  // Reads the preference on each call, so a missing value sets defaultAccountId back to null.
  val id = repos.preferences.get("finance.default_account")
  defaultAccountId = id
  // Auto-sélection (si pas de sélection manuelle et si le compte existe encore).
  if (selectedAccountId == null && id != null && accounts.any { it.id == id }) selectedAccountId = id
 }
 /**
  * defaultAccountId changes at once, before the launched preference write completes. For example,
  * with default "a", toggling "a" gives null and deletes the key, while toggling "b" stores "b".
  */
 fun toggleDefaultAccount(accountId: String) {
  val next = if (defaultAccountId == accountId) null else accountId
  defaultAccountId = next
  scope.launch {
   if (next == null) repos.preferences.delete("finance.default_account")
   else repos.preferences.set("finance.default_account", next)
  }
 }

 fun addEntry(item: Expense_list_item, label: String, amount: Long, date: String?, note: String?) {
  scope.launch { repos.expenseLists.addEntry(item.id, label, amount, date, note) }
 }

 /**
  * Unlike addEntry, this passes the whole item and a paying account, and always a null note.
  */
 fun addEntryPaid(item: Expense_list_item, label: String, amount: Long, date: String?, accountId: String) {
  scope.launch { repos.expenseLists.addEntryPaid(item, label, amount, date, null, accountId) }
 }

 // Somme des entrées actives de l'article déjà réglées par une transaction.
 fun paidForItem(itemId: String): Long =
  expenseEntries.filter { it.item_id == itemId && it.is_deleted == 0L && it.tx_id != null }.sumOf { it.amount }

 fun updateEntry(entry: Expense_entry, label: String, amount: Long, date: String?, note: String?) {
  scope.launch { repos.expenseLists.updateEntry(entry, label, amount, date, note) }
 }

 fun deleteEntry(entry: Expense_entry) {
  scope.launch { repos.expenseLists.deleteEntry(entry) }
 }

 // Renvoie l'id d'une catégorie active de même type et même nom (sans casse), sinon en crée une.
 suspend fun createCategory(name: String, type: String): String? {
  // Trimming first makes a blank name such as "  " return null without writing anything.
  val clean = name.trim()
  if (clean.isEmpty()) return null
  // Deleted categories are skipped, so a name that matches only a deleted one creates a new row.
  // For example, "Food " against an active "food" of the same type returns that category's id.
  val existing = categories.firstOrNull { it.is_deleted == 0L && it.type == type && it.name.equals(clean, ignoreCase = true) }
  if (existing != null) return existing.id
  // The icon is "arrow-down" for income and "tag" for any other type, with a fixed color. The
  // order index is the current list size, deleted rows included.
  return repos.financeCategories.create(
   clean, type, if (type == "income") "arrow-down" else "tag", "#6F7D8C",
   orderIndex = categories.size.toLong(),
  )
 }

 /**
  * Only one list is expanded at a time, and toggling the open one collapses it.
  */
 fun toggleExpanded(listId: String) {
  expandedListId = if (expandedListId == listId) null else listId
 }

 fun sendItemToPomodoro(item: Expense_list_item) {
  // The title embeds the planned amount, formatted in the selected account's currency. The
  // duplicate check compares this exact string, so a changed price or currency counts as a new
  // entry.
  val title = "Payer : " + item.name + " (" + fmtMoney(item.planned, currency, true) + ")"
  scope.launch {
   // The session for TODAY_ISO supplies the id whose items are scanned for a non-deleted quick
   // entry with the same title.
   val session = repos.pomodoro.openTodaySession(TODAY_ISO)
   val dup = repos.pomodoroItems.listBySession(session.id)
    .any { it.source_type == "quick" && it.custom_title == title && it.is_deleted == 0L }
   // When a duplicate is found, only the snackbar is shown and nothing is added.
   if (dup) {
    snackbar.show("Déjà dans la liste Pomodoro")
    return@launch
   }
   repos.pomodoro.addQuick(TODAY_ISO, title)
   snackbar.show("Ajouté au Pomodoro du jour")
  }
 }

 fun editItem(item: Expense_list_item, name: String, planned: Long, catId: String?) {
  scope.launch {
   // Keeps the item's actual amount, done flag and order index. Only the trimmed name, the planned
   // amount and the category change.
   repos.expenseLists.updateItem(item.id, name.trim(), planned, item.actual_, catId, item.is_done == 1L, item.order_index)
  }
 }

 fun cloneList(list: Expense_list) {
  scope.launch {
   // A null id from the repository picks the failure message.
   val newId = repos.expenseLists.cloneList(list.id, list.name + " (copie)")
   snackbar.show(if (newId != null) "Liste dupliquée" else "Duplication impossible")
  }
 }

 /**
  * A new asset gets the current list size as its order index. An update keeps the existing
  * valuation date, archived flag and order index. The dialog flags are reset right away, before
  * the launched write runs.
  */
 fun saveAsset(
  existing: Asset?, name: String, kind: String, currency: String, value: Long?,
  purchasePrice: Long?, acquired: String?, note: String?,
 ) {
  scope.launch {
   if (existing == null) repos.assets.create(name, kind, currency, value, purchasePrice, acquired, note, assets.size.toLong())
   else repos.assets.update(
    existing.id, name, kind, currency, value, purchasePrice, acquired,
    existing.valued_at, note, existing.archived != 0L, existing.order_index,
   )
  }
  creatingAsset = false
  editingAsset = null
 }

 fun recordValuation(asset: Asset, value: Long, date: String, note: String?) {
  // The dialog closes and the snackbar confirms without waiting for the launched write.
  scope.launch { repos.assets.recordValuation(asset.id, value, date, note) }
  valuingAsset = null
  snackbar.show("Valeur constatée")
 }

 fun deleteAsset(asset: Asset) {
  scope.launch { repos.assets.softDelete(asset.id) }
 }

 /**
  * When accountId is null or matches no account, the loan takes the selected account's currency,
  * or "XOF" when no account resolves.
  */
 fun createLoan(
  direction: String, counterparty: String, principal: Long, interest: Long,
  date: String, dueDate: String?, note: String?, accountId: String?,
 ) {
  creatingLoan = false
  // Le prêt prend la devise du compte choisi, sinon celle du compte courant.
  val loanCurrency = accounts.firstOrNull { it.id == accountId }?.currency ?: currency
  scope.launch {
   repos.loans.create(direction, counterparty, principal, interest, loanCurrency, date, dueDate, note, accountId)
  }
 }

 fun updateLoan(loan: Loan, counterparty: String, interest: Long, dueDate: String?, note: String?) {
  editingLoan = null
  scope.launch { repos.loans.update(loan.id, counterparty, interest, dueDate, note) }
 }

 fun repayLoan(loan: Loan, amount: Long, date: String, accountId: String, note: String?) {
  repayingLoan = null
  scope.launch {
   // The repository refuses (throws) a payment above the remaining amount.
   val id = runCatching { repos.loans.addPayment(loan.id, amount, date, accountId, note) }.getOrNull()
   // runCatching maps any exception from addPayment to a null id, which shows the overpayment
   // message. Otherwise a "lent" loan gets the received-payment text and any other direction gets
   // the recorded text.
   snackbar.show(
    when {
     id == null -> "Le remboursement dépasse le restant"
     loan.direction == "lent" -> "Remboursement reçu"
     else -> "Remboursement enregistré"
    }
   )
  }
 }

 fun deleteLoanPayment(payment: Loan_payment) {
  scope.launch { repos.loans.deletePayment(payment) }
 }

 fun deleteLoan(loan: Loan) {
  confirmDeleteLoan = null
  scope.launch { repos.loans.delete(loan.id) }
 }

 fun untickItem(itemId: String) {
  scope.launch { repos.expenseLists.toggleItemDone(itemId) }
 }

 fun deleteItem(itemId: String) {
  scope.launch { repos.expenseLists.softDeleteItem(itemId) }
 }

 /**
  * The caller's currentCount becomes the new item's order index. For example, a list already
  * holding 3 items gives index 3.
  */
 fun addItem(listId: String, name: String, planned: Long, catId: String?, currentCount: Int) {
  scope.launch {
   repos.expenseLists.createItem(listId, name, planned, categoryId = catId, orderIndex = currentCount.toLong())
  }
 }

 /**
  * The source account's balance is 0 when the account is unknown. Only expenses go through
  * needsCartesianFilter, so income and transfers are written at once.
  */
 fun createTx(
  accountId: String, date: String, type: String, amount: Long,
  description: String?, catId: String?, toAccountId: String?,
 ) {
  val balance = accounts.firstOrNull { it.id == accountId }?.balance ?: 0L
  // Une dépense soumise au filtre cartésien attend la décision de l'utilisateur.
  if (type == "expense" && needsCartesianFilter(amount, balance)) {
   // The pending record snapshots the account's currency, falling back to the selected one. Its
   // later resolution therefore does not depend on what is selected then.
   pendingExpense = PendingExpense(accountId, date, amount, description, catId, accounts.firstOrNull { it.id == accountId }?.currency ?: currency)
   return
  }
  scope.launch {
   repos.financeTxns.create(date, accountId, toAccountId, catId, type, amount, description, null)
  }
 }

 /**
  * Clearing pendingExpense first makes a repeated call return early instead of writing twice. The
  * transaction is written at its full amount, then its verdict is set, then it is recorded in the
  * core; the last two steps need the new id.
  */
 fun confirmPendingAsNeed(verdict: String = "need") {
  val pe = pendingExpense ?: return
  pendingExpense = null
  scope.launch {
   val id = repos.financeTxns.create(pe.date, pe.accountId, null, pe.catId, "expense", pe.amount, pe.description, null)
   repos.financeTxns.setVerdict(id, verdict)
   recordExpense(id, pe, verdict)
  }
 }

 // La dépense est annulée : une transaction à montant nul en garde la trace.
 fun masterPendingDesire() {
  val pe = pendingExpense ?: return
  pendingExpense = null
  scope.launch {
   // Keeps the user's description, or a fallback when it is blank, and appends the amount given
   // up, formatted by fmtMoney.
   val description = buildString {
    append(pe.description?.takeIf { it.isNotBlank() } ?: "Dépense annulée")
    append(" · désir maîtrisé (")
    append(fmtMoney(pe.amount, pe.currency, true))
    append(")")
   }
   // The amount written is 0, so the real amount survives only in the description text.
   val id = repos.financeTxns.create(pe.date, pe.accountId, null, pe.catId, "expense", 0L, description, null)
   repos.financeTxns.setVerdict(id, "mastered")
   recordExpense(id, pe, "mastered")
   snackbar.show("Désir maîtrisé · décision réussie")
  }
 }

 /**
  * Dismissing still writes the expense at its full amount, tagged "impulse" instead of "need".
  */
 fun dismissPendingExpense() {
  confirmPendingAsNeed("impulse")
 }

 // Trace la dépense dans le core (montant nul si le désir a été maîtrisé).
 private fun recordExpense(txId: String, pending: PendingExpense, verdict: String) {
  // The category name falls back to "non classé" when catId is null or unknown.
  val category = categories.firstOrNull { it.id == pending.catId }?.name ?: "non classé"
  // Nothing is recorded when the model has no core session. The boolean passed is false only for
  // "impulse", and the text covers the three verdicts the callers use.
  core?.record(
   "1ebb51ce-dca7-49b5-b657-401e32ca348d",
   CoreFacts.expenseLogged(
    txId,
    if (verdict == "mastered") 0.0 else pending.amount.toDouble(),
    pending.currency,
    category,
    verdict != "impulse",
    when (verdict) {
     "need" -> "Besoin réel"
     "mastered" -> "Désir maîtrisé, dépense annulée"
     else -> "Enregistrée sans réponse au filtre"
    },
   ),
  )
 }

 /**
  * Recomputed on each read from non-deleted transactions whose date lies in
  * MONTH_START..MONTH_END. That range compares strings, so it relies on dates that sort as text.
  * rationalRate receives their verdicts, nulls included.
  */
 val monthRationalRate: Int?
  get() = rationalRate(
   transactions.filter { it.is_deleted == 0L && it.date in MONTH_START..MONTH_END }.map { it.verdict }
  )

 fun updateTx(
  old: Finance_transaction, date: String, type: String, amount: Long,
  description: String?, catId: String?, toAccountId: String?,
 ) {
  scope.launch {
   // The account is always taken from old, so an edit cannot move a transaction to another
   // account, and edits do not go through needsCartesianFilter.
   repos.financeTxns.update(old, date, old.account_id, toAccountId, catId, type, amount, description, null)
  }
 }

 fun deleteTx(tx: Finance_transaction) {
  scope.launch { repos.financeTxns.softDelete(tx) }
  confirmDeleteTx = null
  editingTx = null
 }

 fun markItemDone(item: Expense_list_item, actual: Long, accountId: String, date: String, description: String) {
  scope.launch { repos.expenseLists.markDone(item, actual, accountId, date, description) }
  markingItem = null
 }

 fun deleteAccount(acc: Finance_account) {
  scope.launch { repos.financeAccounts.softDelete(acc.id) }
  // The check uses selectedId, so it also matches an account shown as the default or first entry.
  // Clearing the manual choice lets selectedId resolve again from the default and the first
  // account.
  if (selectedId == acc.id) selectedAccountId = null
  editingAccount = null
 }

 fun deleteList(list: Expense_list) {
  scope.launch { repos.expenseLists.softDeleteList(list.id) }
  editingList = null
 }

 fun deleteSimulation(sim: Simulation) {
  confirmDeleteSimulation = null
  // Clearing the selection makes selectedSimulation fall back to the first simulation.
  if (selectedSimulationId == sim.id) selectedSimulationId = null
  scope.launch { repos.simulations.delete(sim.id) }
 }

 /**
  * Falls back to the first simulation when nothing is selected or the id is gone. It is null only
  * when the list is empty.
  */
 val selectedSimulation: Simulation? get() = simulations.firstOrNull { it.id == selectedSimulationId } ?: simulations.firstOrNull()

 fun createSimulation(name: String, note: String?) {
  creatingSimulation = false
  // The selection is set only after the repository returns the new id. Until the flow emits the
  // new row, selectedSimulation falls back to the first entry.
  scope.launch { val id = repos.simulations.create(name, note); selectedSimulationId = id }
 }

 fun renameSimulation(sim: Simulation, name: String, note: String?) {
  renamingSimulation = null
  scope.launch { repos.simulations.rename(sim.id, name, note) }
 }

 fun duplicateSimulation(sim: Simulation) {
  scope.launch {
   val id = repos.simulations.duplicate(sim.id, sim.name + " (copie)")
   // The copy becomes selected only when duplication succeeded.
   if (id != null) selectedSimulationId = id
   snackbar.show(if (id != null) "Brouillon dupliqué" else "Duplication impossible")
  }
 }

 fun addSimulationLine(simulationId: String, label: String, expression: String) {
  scope.launch { repos.simulations.addLine(simulationId, label, expression) }
 }

 fun editSimulationLine(line: Simulation_line, label: String, expression: String) {
  scope.launch { repos.simulations.updateLine(line.id, label, expression) }
 }

 fun deleteSimulationLine(line: Simulation_line) {
  scope.launch { repos.simulations.deleteLine(line.id) }
 }

 fun moveSimulationLine(line: Simulation_line, delta: Int) {
  scope.launch { repos.simulations.moveLine(line.id, delta) }
 }

 // ---------- Helpers ----------
 val selectedId: String? get() = selectedAccountId ?: (defaultAccountId?.takeIf { id -> accounts.any { it.id == id } }) ?: accounts.firstOrNull()?.id
 /**
  * Resolved through selectedId: manual choice first, then the stored default if still listed, then
  * the first account. For example, with no selection, default "b" absent and accounts [a, c], the
  * result is a.
  */
 val account: Finance_account? get() = accounts.firstOrNull { it.id == selectedId }
 /**
  * Only this getter drops deleted accounts. selectedId, account and currency work on the full
  * list.
  */
 val activeAccounts: List<Finance_account> get() = accounts.filter { it.is_deleted == 0L }
 /**
  * The pending-expense, loan and Pomodoro-title fallbacks all use this value, which is "XOF" when
  * no account resolves.
  */
 val currency: String get() = account?.currency ?: "XOF"
 /**
  * Includes transfers into the account through to_account_id as well as its own rows, without
  * filtering deleted ones. The list is empty when no account resolves.
  */
 val accTxns: List<Finance_transaction> get() { val id = selectedId ?: return emptyList(); return transactions.filter { it.account_id == id || it.to_account_id == id } }
}
