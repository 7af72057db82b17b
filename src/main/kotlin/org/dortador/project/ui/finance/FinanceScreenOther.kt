package org.dortador.project.ui.finance

// Left out of the build: the compact layout and the tab wiring of another version of the finance
// screen (periods, charts, plan lines, user scope). FinanceScreen.kt builds those of this FinanceModel.

@Composable
private fun FinanceTabContentOther(model: FinanceModel, compact: Boolean) {
    when (model.tab) {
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

    }
}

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

