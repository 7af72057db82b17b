package org.dortador.project.ui.finance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import org.dortador.project.core.LocalCoreSession
import org.dortador.project.db.TeddRepositories
import org.dortador.project.finance.FinanceScheduler
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.rememberScreenModel

/**
 * The default-account toggle writes this same key as a literal, so both strings must stay equal.
 */
private const val PREF_DEFAULT_ACCOUNT = "finance.default_account"

@Composable
fun rememberFinanceModel(repos: TeddRepositories): FinanceModel {
    val session = LocalCoreSession.current
    val model = rememberScreenModel(repos, session, "finance") {
        FinanceModel(repos, it, TeddSnackbarState(), session)
    }

    // Keyed on Unit, so due scheduled work runs once on entering composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { FinanceScheduler.runDue(repos) }

    // Reload the default account whenever the number of accounts changes.
    val nAccounts = model.accounts.size
    LaunchedEffect(nAccounts) { model.loadDefaultAccount() }

    // These fields are reassigned from the flows on every recomposition; nAccounts above reads the
    // value left by the previous pass.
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
