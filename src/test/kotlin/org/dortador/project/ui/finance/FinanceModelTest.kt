/*
 * Tests FinanceModel against a file database in a temporary directory, with a scope that is
 * cancelled, and the directory deleted, after each test. The model writes in the background, so
 * the eventually helper re-reads the repository every 20 ms until it returns a non-null value,
 * failing after 5 s. One test shows a large expense held as pending until it is confirmed as a
 * need, then saved with that verdict. The other shows a loan repayment above the remaining amount
 * writes no payment, while the exact amount settles the loan.
 */
package org.dortador.project.ui.finance

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.createRepositories
import org.dortador.project.ui.TeddSnackbarState

class FinanceModelTest {
    private val dir: File = Files.createTempDirectory("tedd-finance").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterTest
    fun cleanUp() {
        scope.cancel()
        dir.deleteRecursively()
    }

    private fun open(): TeddRepositories = createRepositories(DatabaseDriverFactory(File(dir, "tedd.db").path))

    /** Waits for the model's background write to show in the base. */
    private suspend fun <T : Any> eventually(read: suspend () -> T?): T = withTimeout(5_000) {
        var v = read()
        while (v == null) { delay(20); v = read() }
        v
    }

    @Test
    fun aLargeExpenseWaitsForTheNeedCheckThenIsSavedWithItsVerdict() = runBlocking {
        val repos = open()
        val acc = repos.financeAccounts.create("Courant", "checking", "XOF", 100_000, "wallet", "#6366F1")
        val model = FinanceModel(repos, scope, TeddSnackbarState())
        // The model's account list is filled from the repository's current list before any action
        // uses it.
        model.accounts = repos.financeAccounts.observeAll().first()

        // A 60,000 expense on an account opened with 100,000 is held as pendingExpense, and the
        // check below shows no transaction is written yet.
        model.createTx(acc, TODAY_ISO, "expense", 60_000, "Téléphone", null, null)
        assertNotNull(model.pendingExpense)
        assertEquals(0, repos.financeTxns.observeAll().first().size)

        model.confirmPendingAsNeed()
        // The verdict is written just after the transaction, so wait for both.
        val tx = eventually { repos.financeTxns.observeAll().first().singleOrNull()?.takeIf { it.verdict != null } }
        assertEquals(60_000L, tx.amount)
        assertEquals("need", tx.verdict)
        assertNull(model.pendingExpense)
    }

    @Test
    fun aRepaymentAboveWhatRemainsIsRefusedAndTheExactOneSettlesTheLoan() = runBlocking {
        val repos = open()
        val acc = repos.financeAccounts.create("Courant", "checking", "XOF", 50_000, "wallet", "#6366F1")
        val model = FinanceModel(repos, scope, TeddSnackbarState())
        model.accounts = repos.financeAccounts.observeAll().first()
        // A 10,000 loan with 0 as the fifth argument, drawn on the same account.
        model.createLoan("lent", "Moussa", 10_000, 0, TODAY_ISO, null, null, acc)
        val loan = eventually { repos.loans.observeAll().first().singleOrNull() }

        // 12,000 is above the 10,000 still owed.
        model.repayLoan(loan, 12_000, TODAY_ISO, acc, null)
        // A refused repayment leaves nothing to wait for, so a fixed 300 ms gives any stray
        // background write time to land before the count is checked.
        delay(300)
        assertEquals(0, repos.loans.observeAllPayments().first().size)

        // Repaying exactly the 10,000 still owed records one payment and moves the loan to
        // "settled".
        model.repayLoan(loan, 10_000, TODAY_ISO, acc, null)
        eventually { repos.loans.observeAllPayments().first().singleOrNull() }
        assertEquals("settled", eventually { repos.loans.observeAll().first().single().status.takeIf { it == "settled" } })
    }
}
