package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.datetime.LocalDate
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.LocalAppSettings
import org.dortador.project.ui.TeddBottomSheet
import org.dortador.project.ui.TeddCollapsingLayout
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav

// ── Compact layout ────────────────────────────────────────────────

@Composable
private fun FinanceCompactLayout(model: FinanceModel, repos: TeddRepositories, onNavigate: (Section) -> Unit) {
    val appSettings = LocalAppSettings.current

    // These flags use plain remember, so open sheets and dialogs reset after a configuration
    // change.
    var showQuickAdd by remember { mutableStateOf(false) }
    var showSwitcher by remember { mutableStateOf(false) }
    var showAllTx by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }

    // Copying to a local val lets the null check below smart-cast it for the lambdas and sheets
    // that use it.
    val acc = model.account

    Box(Modifier.fillMaxSize().background(TeddTokens.bg)) {
        Column(
            Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start,
        ) {
            // Header row — always fixed, always visible
            FinanceCompactHeader(
                onToggleHide = { appSettings.applyHideBalance(!appSettings.hideBalance) },
                hidden = appSettings.hideBalance,
                onSettings = { showSettings = true },
            )

            if (acc != null) {
                TeddCollapsingLayout(
                    topContent = {
                        FinancePeriodSelectorContent(
                            period = model.period,
                            onPrev = { model.shiftPeriod(-1) },
                            onNext = { model.shiftPeriod(1) },
                            onToday = { model.setPeriod(TimePeriod.Day, LocalDate.today(TZ)) },
                        )
                        FinanceAccountCardContent(
                            account = acc,
                            balance = model.balance,
                            incomeMinor = model.incomeMinor,
                            expenseMinor = model.expenseMinor,
                            onSwitch = { showSwitcher = true },
                        )
                        FinanceChartContent(points = model.chartData)
                    },
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    feedContent = {
                        if (model.accTxns.isEmpty()) {
                            FinanceEmptyState(modifier = Modifier.padding(24.dp))
                        } else {
                            // Only the Day period is capped, at 12 rows. Every other period shows
                            // all transactions inline.
                            val maxCount = if (model.period == TimePeriod.Day) 12 else Int.MAX_VALUE
                            val displayTxns = model.accTxns.take(maxCount)
                            // Day buckets are built from every transaction, not only the capped
                            // list. The millisecond timestamp becomes whole seconds, then a
                            // whole-day index, so transactions sharing an index share a group.
                            // Groups run newest day first.
                            val groups = model.accTxns.groupBy { it.dt / 1000L / LocalDate.SECONDS_PER_DAY }
                                .entries.sortedByDescending { it.key }

                            // The offset is the position among all day groups, so it still counts
                            // groups that were skipped as empty.
                            groups.forEachIndexed { gi, (day, list) ->
                                val items = list.filter { tx -> maxCount == Int.MAX_VALUE || displayTxns.contains(tx) }
                                if (items.isNotEmpty()) {
                                    // This turns the day index back into seconds at the start of
                                    // that day, which is what dayLabel receives.
                                    val sep = dayLabel(day * LocalDate.SECONDS_PER_DAY)
                                    FinanceDayGroup(
                                        separator = sep,
                                        transactions = items,
                                        categories = model.categories,
                                        showBillChip = model.selectedId == null,
                                        accounts = model.accounts,
                                        enterOffset = gi,
                                        onClick = { onTransactionSelected(model, it) },
                                    )
                                }
                            }

                            // This uses the same 12 as the cap above, so the button appears only
                            // when rows were actually cut. It opens the full, uncapped list.
                            if (model.accTxns.size > 12 && model.period == TimePeriod.Day) {
                                TeddButton(
                                    text = "VIEW ALL TRANSACTIONS (${model.accTxns.size})",
                                    onClick = { showAllTx = true },
                                    variant = TeddButtonVariant.Outline,
                                    size = TeddButtonSize.Sm,
                                    fullWidth = true,
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                )
                            }
                        }

                        // Bottom spacing for FAB
                        Box(Modifier.height(100.dp))
                    },
                )
            } else {
                // weight(1f) fills the leftover height, keeping the bottom nav pinned at the
                // bottom.
                FinanceNoAccount(Modifier.weight(1f), onCreateAccount = { model.creatingAccount = true })
            }

            TeddBottomNav(current = Section.Finance, onSelect = onNavigate, modifier = Modifier.navigationBarsPadding())
        }

        // FAB
        if (acc != null) {
            // The 88dp bottom padding lifts the FAB above the bottom nav.
            Box(Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 88.dp)) {
                FinanceCompactFab(onClick = { showQuickAdd = true })
            }

            // Bottom sheets
            TeddBottomSheet(
                open = showSwitcher,
                onClose = { showSwitcher = false },
            ) {
                switcherSheetContent(model, { showSwitcher = false })
            }

            TeddBottomSheet(
                open = showQuickAdd,
                onClose = { showQuickAdd = false },
            ) {
                quickAddSheetContent(acc, model) { showQuickAdd = false }
            }

            if (showAllTx) {
                AllTransactionsScreen(
                    account = acc,
                    transactions = model.accTxns,
                    categories = model.categories,
                    accounts = model.accounts,
                    selectedBillId = model.selectedId,
                    onBack = { showAllTx = false },
                    onSelectTx = { onTransactionSelected(model, it) },
                )
            }
        }

        // Settings dialog
        if (showSettings) {
            // Tapping outside does not close the dialog. Width is left to the content, not the
            // platform default.
            Dialog(onDismissRequest = { showSettings = false }, properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
                settingsDialogContent(onNavigate) { showSettings = false }
            }
        }

        // These come last in the Box, so they draw above the column, the FAB and the sheets.
        TeddSnackbarHost(model.snackbar)
        FinanceDialogs(model, repos)
    }
}
