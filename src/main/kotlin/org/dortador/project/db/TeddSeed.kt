/*
 * Fills an empty database with a fixed set of demo records covering goals, projects, finance and
 * focus sessions. populateIfEmpty is the only public entry point. It creates categories first,
 * then objectives with their milestone and task trees, then the project and kanban board, then
 * finance data, and last the focus sessions. Records link to each other through hard-coded string
 * ids such as "cat_health", "a5" or "t6", so a helper that references an id must run after the
 * helper that creates it. The file also holds date-to-day-number conversions and a seeded
 * pseudo-random generator used by no shown method.
 */
package org.dortador.project.db

import com.valriza.db.PomodoroItemQueries
import kotlinx.coroutines.flow.first
import org.dortador.project.ui.TeddDates

/**
 * Jeu de données de démo — objectifs, projets, finances et sessions de focus
 * (Pomodoro).
 *
 * Ne fait rien si un objectif existe déjà.
 */
object TeddSeed {

    /**
     * Kept as a fixed ISO date rather than computed, so any values derived from it are the same on
     * every run.
     */
    private const val HABITS_TODAY_ISO = "2026-05-22"

    /**
     * Suspends while it reads the objectives flow and while it awaits each repository call.
     * Records are created strictly one after another in source order.
     */
    suspend fun populateIfEmpty(repos: TeddRepositories) {
        // Only objectives are checked: first() takes the first list the flow emits, and a
        // non-empty list ends the seed before anything is written. Other tables are not inspected.
        if (repos.objectives.observeAll().first().isNotEmpty()) return

        // Must run before any objective is created, because the objectives below pass category ids
        // that seedCategories assigns.
        seedCategories(repos)

        // These literals must match the ids written by seedCategories exactly, since they are
        // passed as plain strings and not looked up.
        val catHealth = "cat_health"; val catCareer = "cat_career"; val catFinance = "cat_finance"

        val objMarathon = repos.objectives.create("Courir un marathon", catHealth, "Boucler 42,2 km à Lyon, sous 4h, sans blessure.",
            "Prouver que la régularité bat le talent.", "2026-10-04", 2026, progressManual = 64, id = "obj_marathon")
        // Uses the id returned by create, so the milestones attach to whatever id the repository
        // actually stored for "obj_marathon".
        seedMarathonTree(repos, objMarathon)

        val objApp = repos.objectives.create("Lancer TEDD en v1", catCareer, "Sortir une version publique stable — Mac, iOS, Watch.",
            "Construire l'outil que je n'ai jamais trouvé.", "2026-12-01", 2026, progressManual = 42, id = "obj_app")
        // Same pattern as the marathon tree: the objective must exist first so its returned id can
        // parent the milestones.
        seedAppTree(repos, objApp)

        val objSave = repos.objectives.create("Constituer un fonds de sécurité", catFinance, "12 000 € liquides — couvrir 6 mois de dépenses fixes.",
            "Liberté = pouvoir dire non.", "2026-12-31", 2026, progressManual = 78, id = "obj_save")
        // The audit milestone is seeded inline because this objective has only this one milestone
        // and one task.
        val msAudit = repos.milestones.create(objSave, "Audit dépenses mensuelles", deadline = "2025-12-15", progressManual = 100, id = "ms_audit")
        // ParentKind.Milestone tells the task repository that msAudit is a milestone id, not a
        // project id.
        repos.tasks.create(ParentKind.Milestone, "Catégoriser 6 mois de relevés", msAudit, status = "done", effort = 4, dueDate = "2025-12-10", id = "c1")

        // Receives objApp so the demo project is linked to the "Lancer TEDD en v1" objective.
        seedProjects(repos, objApp)

        // Finance data uses its own ids ("acc_", "fc_") and references nothing created above.
        seedFinance(repos)
        // Must stay last: focus items refer by id to tasks a1–a5 from the marathon tree and to t1,
        // t3 and t6 from seedProjects.
        seedFocus(repos)
    }

    /** Module Finance — comptes, catégories, transactions récentes, listes de courses,
     *  listes d'achats longs, simulations, prêts/dettes. */
    private suspend fun seedFinance(repos: TeddRepositories) {
        // Comptes
        repos.financeAccounts.create("Compte courant", "checking", "XOF", 845_250, "wallet", "#6366F1", "Ecobank", "4821", orderIndex = 0, id = "acc_courant")
        // Balances are whole Longs in each account's own currency. Four accounts use "XOF" and
        // "acc_usd" uses "USD", so balances in different currencies are not directly comparable.
        repos.financeAccounts.create("Épargne sécurité", "savings", "XOF", 2_350_000, "flame", "#10B981", "UBA", "9034", orderIndex = 1, id = "acc_epargne")
        // Accounts without a bank pass null for both the bank name and the four-character suffix.
        repos.financeAccounts.create("Wave (mobile)", "mobile", "XOF", 124_800, "spark", "#22D3EE", null, null, orderIndex = 2, id = "acc_wave")
        repos.financeAccounts.create("Carte étrangère", "card", "USD", 412, "wallet", "#F59E0B", "Wise", "0212", orderIndex = 3, id = "acc_usd")
        // orderIndex runs 0 to 4 across the five accounts, in creation order.
        repos.financeAccounts.create("Espèces", "cash", "XOF", 32_500, "wallet", "#EC4899", null, null, orderIndex = 4, id = "acc_cash")

        // Catégories — dépenses
        val expCats = listOf(
            FinCatSeed("fc_food", "Alimentation", "spark", "#F59E0B", true),
            FinCatSeed("fc_transport", "Transport", "arrow", "#6366F1"),
            FinCatSeed("fc_house", "Logement", "home", "#A855F7"),
            FinCatSeed("fc_health", "Santé", "heart", "#EF4444"),
            FinCatSeed("fc_kids", "Famille", "users", "#22D3EE"),
            FinCatSeed("fc_fun", "Loisirs", "spark", "#EC4899"),
            FinCatSeed("fc_subs", "Abonnements", "settings", "#64748B"),
            FinCatSeed("fc_edu", "Éducation", "book", "#10B981"),
        )
        // orderIndex comes from the list position, so the expense categories get 0 to 7. Only
        // "fc_food" sets isDefault to true; the others use the data class default of false.
        expCats.forEachIndexed { idx, c ->
            repos.financeCategories.create(c.name, "expense", c.icon, c.color, c.isDefault, orderIndex = idx.toLong(), id = c.id)
        }
        // Catégories — revenus
        listOf(
            FinCatSeed("fc_salary", "Salaire", "wallet", "#10B981"),
            FinCatSeed("fc_freelance", "Freelance", "target", "#6366F1"),
            FinCatSeed("fc_gift", "Cadeaux reçus", "spark", "#A855F7"),
        ).forEachIndexed { idx, c ->
            repos.financeCategories.create(c.name, "income", c.icon, c.color, orderIndex = idx.toLong(), id = c.id)
        }

        // Transactions — insertion directe via la query générée, avec id fixe
        val txs = listOf(
            FinTxSeed("tx1", "2026-05-22", "acc_courant", null, "fc_food", "expense", 12_800, "Marché Sandaga — fruits & légumes"),
            FinTxSeed("tx2", "2026-05-22", "acc_wave", null, "fc_transport", "expense", 2_500, "Taxi Plateau → bureau"),
            FinTxSeed("tx3", "2026-05-22", "acc_courant", null, "fc_subs", "expense", 6_000, "Netflix — mai"),
            FinTxSeed("tx4", "2026-05-21", "acc_courant", null, "fc_food", "expense", 24_600, "Auchan — courses semaine"),
            FinTxSeed("tx5", "2026-05-21", "acc_wave", null, "fc_fun", "expense", 18_000, "Resto avec Aïssa"),
            FinTxSeed("tx6", "2026-05-20", "acc_courant", null, "fc_health", "expense", 35_000, "Pharmacie + consultation"),
            FinTxSeed("tx7", "2026-05-20", "acc_courant", null, "fc_kids", "expense", 18_500, "Fournitures scolaires"),
            FinTxSeed("tx8", "2026-05-19", "acc_courant", null, "fc_transport", "expense", 45_000, "Plein essence + lavage"),
            FinTxSeed("tx9", "2026-05-19", "acc_wave", null, "fc_food", "expense", 4_200, "Café du matin"),
            FinTxSeed("tx10", "2026-05-18", "acc_courant", null, "fc_house", "expense", 285_000, "Loyer mai 2026"),
            FinTxSeed("tx11", "2026-05-17", "acc_courant", null, "fc_salary", "income", 950_000, "Salaire mai — Acme SA"),
            FinTxSeed("tx12", "2026-05-16", "acc_courant", null, "fc_edu", "expense", 60_000, "Cours d'allemand — bloc 6 mois"),
            FinTxSeed("tx13", "2026-05-15", "acc_courant", "acc_epargne", null, "transfer", 200_000, "Virement épargne — automatique"),
            FinTxSeed("tx14", "2026-05-15", "acc_wave", null, "fc_food", "expense", 3_800, "Sandwich midi"),
            FinTxSeed("tx15", "2026-05-13", "acc_courant", null, "fc_freelance", "income", 320_000, "Mission Acme — facture #38"),
            FinTxSeed("tx16", "2026-05-13", "acc_courant", null, "fc_subs", "expense", 14_500, "Abonnement Adobe"),
            FinTxSeed("tx17", "2026-05-12", "acc_courant", null, "fc_fun", "expense", 12_000, "Cinéma Canal Olympia"),
            FinTxSeed("tx18", "2026-05-11", "acc_wave", null, "fc_transport", "expense", 1_500, "Bus rapide"),
            FinTxSeed("tx19", "2026-05-11", "acc_courant", null, "fc_health", "expense", 22_000, "Mutuelle santé — juin"),
            FinTxSeed("tx20", "2026-05-10", "acc_courant", null, "fc_food", "expense", 31_000, "Restaurant famille"),
            FinTxSeed("tx21", "2026-05-08", "acc_courant", null, "fc_house", "expense", 32_000, "Internet fibre — mai"),
            FinTxSeed("tx22", "2026-05-05", "acc_courant", null, "fc_kids", "expense", 14_000, "Garde enfants samedi"),
        )
        // One timestamp is taken before the loop, so all 22 transactions share the same created_at
        // and updated_at.
        val now = nowMillis()
        // Goes through the generated query and not a repository, so the fixed "txN" ids are kept.
        // fund_id is null for every row.
        txs.forEach { tx ->
            repos.db.financeTransactionQueries.insert(
                id = tx.id, date = tx.date, account_id = tx.accountId,
                to_account_id = tx.toAccountId, cat_id = tx.catId, type = tx.type,
                amount = tx.amount, description = tx.description, fund_id = null,
                created_at = now, updated_at = now,
            )
        }

        // Listes de courses (active)
        repos.expenseLists.createList("Courses semaine 21", "Liste prête pour samedi.", "active", "2026-05-23", orderIndex = 0, id = "el_courses")
        // Each entry is (id, label, amount) paired with a category id; the lambda destructures it
        // as (t, cat). The list index becomes orderIndex 0 to 5.
        listOf(
            Triple("eli1", "Riz brisé 5kg", 4_500L) to "fc_food",
            Triple("eli2", "Huile", 3_200L) to "fc_food",
            Triple("eli3", "Légumes (marché)", 8_000L) to "fc_food",
            Triple("eli4", "Yaourts × 12", 4_800L) to "fc_food",
            Triple("eli5", "Lessive", 5_500L) to "fc_house",
            Triple("eli6", "Couches Yasmine", 12_000L) to "fc_kids",
        ).forEachIndexed { idx, (t, cat) ->
            repos.expenseLists.createItem("el_courses", t.second, t.third, categoryId = cat, orderIndex = idx.toLong(), id = t.first)
        }

        // Listes d'achats longs (active avec une cochée)
        repos.expenseLists.createList("Rentrée des enfants", "Fournitures + uniformes + cantine.", "active", "2026-09-10", orderIndex = 1, id = "el_rentree")
        // The first back-to-school item is created on its own because it takes extra positional
        // arguments (a second amount and a true flag). It is given orderIndex 0.
        repos.expenseLists.createItem("el_rentree", "Cartable Sékou", 22_000L, 19_500L, "fc_kids", true, 0, "elr1")
        // The loop starts these items at idx + 1, so they take orderIndex 1 to 4 and follow "elr1"
        // without a gap.
        listOf(
            Triple("elr2", "Cartable Yasmine", 18_000L) to "fc_kids",
            Triple("elr3", "Trousse complète × 2", 14_000L) to "fc_kids",
            Triple("elr4", "Uniformes (2 enfants)", 65_000L) to "fc_kids",
            Triple("elr5", "Cantine — trimestre 1", 120_000L) to "fc_edu",
        ).forEachIndexed { idx, (t, cat) ->
            repos.expenseLists.createItem("el_rentree", t.second, t.third, categoryId = cat, orderIndex = (idx + 1).toLong(), id = t.first)
        }

        // This list uses status "planned", unlike the two "active" lists above. Its items are
        // indexed again from 0.
        repos.expenseLists.createList("Voyage Dakar — 3 jours", "Week-end famille fin juin.", "planned", "2026-06-28", orderIndex = 2, id = "el_dakar")
        listOf(
            Triple("eld1", "Billets train aller-retour", 38_000L) to "fc_transport",
            Triple("eld2", "Hôtel 2 nuits", 95_000L) to "fc_fun",
            Triple("eld3", "Repas + sorties", 60_000L) to "fc_food",
        ).forEachIndexed { idx, (t, cat) ->
            repos.expenseLists.createItem("el_dakar", t.second, t.third, categoryId = cat, orderIndex = idx.toLong(), id = t.first)
        }

        // Simulations de projection
        repos.simulations.create("Voiture d'occasion", "Ce qu'elle coûte la première année, revente comprise.", id = "sim_voiture")
        // Each simulation line is stored as a label and a text expression such as "15 000 × 12" or
        // "-80% de 1 800 000". Any evaluation of these strings is left to the simulations code.
        listOf(
            "sl_v1" to ("Achat" to "1 800 000"),
            "sl_v2" to ("Assurance, 12 mois" to "15 000 × 12"),
            "sl_v3" to ("Carburant" to "40 000 × 12"),
            "sl_v4" to ("Entretien" to "10% de 1 800 000"),
            "sl_v5" to ("Revente dans un an" to "-80% de 1 800 000"),
        ).forEach { (id, line) -> repos.simulations.addLine("sim_voiture", line.first, line.second, id) }

        // Negative expressions such as "-250 000" are passed as text, exactly like the positive
        // ones.
        repos.simulations.create("Mariage de Fatou", "Première estimation.", id = "sim_mariage")
        listOf(
            "sl_m1" to ("Salle" to "350 000"),
            "sl_m2" to ("Traiteur, 120 personnes" to "120 × 6 500"),
            "sl_m3" to ("Participation des oncles" to "-250 000"),
        ).forEach { (id, line) -> repos.simulations.addLine("sim_mariage", line.first, line.second, id) }

        // Prêts / dettes
        repos.loans.create("lent", "Moussa", 50_000, 5_000, date = "2026-04-02", dueDate = "2026-12-15",
            note = "Pour sa moto.", accountId = "acc_courant", id = "loan_moussa")
        // Records a payment of 30_000 against the 50_000 loan "loan_moussa", drawn from
        // "acc_courant".
        repos.loans.addPayment("loan_moussa", 30_000, "2026-05-10", "acc_courant", id = "lp_moussa_1")
        // The due date is computed from TODAY_ISO at seed time rather than fixed, so it moves with
        // that value. Unlike the loan to Moussa, this debt passes no accountId.
        repos.loans.create("borrowed", "Le tailleur", 20_000, date = "2026-05-15",
            dueDate = TeddDates.addDays(TODAY_ISO, 6), note = "Deux boubous livrés, à régler à la fin du mois.", id = "loan_tailleur")
    }

    /**
     * Carries one finance category row. isDefault defaults to false, so only entries that pass
     * true are marked.
     */
    private data class FinCatSeed(val id: String, val name: String, val icon: String, val color: String, val isDefault: Boolean = false)
    /**
     * toAccountId is set only for the "transfer" row (tx13), and catId is null only there. Every
     * other row has the opposite pattern.
     */
    private data class FinTxSeed(val id: String, val date: String, val accountId: String, val toAccountId: String?, val catId: String?, val type: String, val amount: Long, val description: String?)

    /**
     * Each Quintuple is destructured into (id, name, color, icon, idx). The Long idx, 0 to 5,
     * becomes the category's order.
     */
    suspend private fun seedCategories(repos: TeddRepositories) {
        listOf(
            Quintuple("cat_health", "Santé", "#10B981", "heart", 0L),
            Quintuple("cat_career", "Carrière", "#6366F1", "target", 1L),
            Quintuple("cat_finance", "Finance", "#22D3EE", "wallet", 2L),
            Quintuple("cat_perso", "Personnel", "#A855F7", "spark", 3L),
            Quintuple("cat_edu", "Éducation", "#F59E0B", "book", 4L),
            Quintuple("cat_relat", "Relations", "#EF4444", "users", 5L),
        ).forEach { (id, name, color, icon, idx) ->
            repos.categories.create(name, color, icon, idx, id)
        }
    }

    /**
     * Milestones use position 0 and 1 to fix their order under the objective. Task ids a1 to a5
     * are referenced later by seedFocus.
     */
    suspend private fun seedMarathonTree(repos: TeddRepositories, objectiveId: String) {
        val msBase = repos.milestones.create(objectiveId, "Base aérobie 10 km", deadline = "2026-04-15", progressManual = 100, position = 0, id = "ms_base")
        repos.tasks.create(ParentKind.Milestone, "Plan 8 semaines de runs faciles", msBase, status = "done", effort = 2, dueDate = "2026-02-01", estimatedMinutes = 30, id = "a1")
        repos.tasks.create(ParentKind.Milestone, "Test 10 km officiel", msBase, status = "done", effort = 4, dueDate = "2026-04-12", estimatedMinutes = 75, id = "a2")

        val msSemi = repos.milestones.create(objectiveId, "Semi-marathon en 1h45", deadline = "2026-06-21", progressManual = 80, position = 1, id = "ms_semi")
        repos.tasks.create(ParentKind.Milestone, "Inscription semi Annecy", msSemi, status = "done", effort = 1, dueDate = "2026-03-10", estimatedMinutes = 15, id = "a3")
        repos.tasks.create(ParentKind.Milestone, "Bloc spécifique 6 semaines", msSemi, status = "done", effort = 5, dueDate = "2026-05-30", id = "a4")
        // This is the only marathon task left "pending", and the focus session seeded for today
        // points at it ("pi_t1").
        repos.tasks.create(ParentKind.Milestone, "Sortie longue 18 km", msSemi, status = "pending", effort = 4, dueDate = "2026-05-25", estimatedMinutes = 105, id = "a5")
    }

    /**
     * Task ids b1 to b4 are not referenced by any focus item.
     */
    suspend private fun seedAppTree(repos: TeddRepositories, objectiveId: String) {
        val msArch = repos.milestones.create(objectiveId, "Architecture sync 3-écrans", deadline = "2026-05-15", progressManual = 100, position = 0, id = "ms_arch")
        repos.tasks.create(ParentKind.Milestone, "Choix backend (Supabase RLS)", msArch, status = "done", effort = 3, dueDate = "2026-02-28", id = "b1")
        repos.tasks.create(ParentKind.Milestone, "POC sync watch ↔ phone", msArch, status = "done", effort = 5, dueDate = "2026-04-10", id = "b2")

        val msCore = repos.milestones.create(objectiveId, "Modules cœur (objectifs + focus)", deadline = "2026-08-01", progressManual = 65, position = 1, id = "ms_core")
        // One task is "in_progress" and one is "pending", matching the milestone's partial
        // progress of 65.
        repos.tasks.create(ParentKind.Milestone, "CRUD Objectifs / Jalons / Actions", msCore, status = "in_progress", effort = 5, dueDate = "2026-06-10", id = "b3")
        repos.tasks.create(ParentKind.Milestone, "Sessions de focus chronométrées", msCore, status = "pending", effort = 4, dueDate = "2026-07-15", id = "b4")
    }

    /** Organisation, projet rattaché à l'objectif applicatif, statuts kanban et tâches du projet. */
    suspend private fun seedProjects(repos: TeddRepositories, objAppId: String) {
        // Organisation TEDD
        val orgTedd = repos.organizations.create("TEDD", "#6366F1", "spark", "Construire le produit", orderIndex = 0, id = "org_tedd")

        // Projet — rattaché à l'objectif "Lancer TEDD en v1"
        val projV1 = repos.projects.create(
            organizationId = orgTedd,
            name = "TEDD v1 — beta publique",
            color = "#6366F1",
            icon = "target",
            objectiveId = objAppId,
            description = "Sortir la beta cross-device. Sync temps réel via Supabase.",
            orderIndex = 0,
            id = "proj_v1",
        )

        // Statuts kanban
        val stIdea   = repos.projectStatus.create(projV1, "Idéation",  "#A855F7", 0, id = "s_idea")
        // Status positions run from 0 to 4. Only the ids of Idéation, À faire and En cours are
        // kept, because only those columns receive tasks.
        val stTodo   = repos.projectStatus.create(projV1, "À faire",   "#6366F1", 1, id = "s_todo")
        val stDoing  = repos.projectStatus.create(projV1, "En cours",  "#22D3EE", 2, id = "s_doing")
        repos.projectStatus.create(projV1, "Revue",     "#F59E0B", 3, id = "s_review")
        // This status passes an extra positional true before its id, unlike the four above.
        repos.projectStatus.create(projV1, "Terminé",   "#10B981", 4, true,  "s_done")

        // Quelques tâches kanban — rattachées au projet via parentKind/parentId
        repos.tasks.create(ParentKind.Project, "Schéma RLS pour partage équipe", projV1, stTodo, description = "Étendre les policies pour les organisations.", priority = "high", dueDate = "2026-06-15", id = "t3")
        repos.tasks.create(ParentKind.Project, "CRUD Objectifs (3 écrans)", projV1, stDoing, priority = "high", dueDate = "2026-06-01", id = "t6")
        // This task has no due date; t1 is also the source of the focus item "pi_y2".
        repos.tasks.create(ParentKind.Project, "Carnet d'idées : modules secondaires (V2)", projV1, stIdea, priority = "low", id = "t1")
    }

    /** Données de focus : quatre sessions (aujourd'hui et les trois jours précédents)
     *  mêlant actions d'objectifs, tâches de projet et actions rapides. */
    suspend private fun seedFocus(repos: TeddRepositories) {
        // The three query objects write sessions, session items and item checklists. Items
        // reference session ids and checks reference item ids, so inserts follow that order.
        val q = repos.db.pomodoroSessionQueries
        val qi = repos.db.pomodoroItemQueries
        val qc = repos.db.pomodoroCheckQueries
        // Horodatage de référence de la session du jour
        val tToday07 = 1_779_426_000_000L
        // One day in milliseconds (24 × 60 × 60 × 1000). Each earlier session is offset from
        // tToday07 by whole multiples of it.
        val day = 86_400_000L

        // Aujourd'hui — session active, éléments de plusieurs types
        val sToday = "pom_today"
        // The date string is written separately from the timestamps, so the two must be kept in
        // step by hand. The active session leaves null the slot that the finished sessions fill
        // with a later timestamp.
        q.insert(sToday, "2026-05-22", null, "active", 25, tToday07, null, tToday07, tToday07)
        // The fourth and fifth literal arguments are the priority and the orderIndex. Items of
        // type "action" and "project_task" pass null as the custom title.
        focusItem(qi, "pi_t1", sToday, "action",        "a5",       null, 1L, 0L, completed = false, completedAt = null,                     now = tToday07)
        focusItem(qi, "pi_t2", sToday, "project_task",  "t6",       null, 2L, 1L, completed = false, completedAt = null,                     now = tToday07)
        focusItem(qi, "pi_t3", sToday, "project_task",  "t3",       null, 3L, 2L, completed = false, completedAt = null,                     now = tToday07)
        // "quick" items point at a "qk_" id that no seeded table creates, and carry their text in
        // customTitle.
        focusItem(qi, "pi_t4", sToday, "quick",         "qk_inbox", "Inbox zero — répondre aux 3 messages",         4L, 3L, completed = false, completedAt = null,             now = tToday07)
        // The only completed item today, finished 2 h (2 × 3_600_000 ms) after the session start.
        focusItem(qi, "pi_t5", sToday, "action",        "a3",       null, 4L, 4L, completed = true,  completedAt = tToday07 + 2 * 3_600_000L, now = tToday07)
        focusItem(qi, "pi_t6", sToday, "quick",         "qk_read",  "Lecture Annie Dillard — chapitre 3",           5L, 5L, completed = false, completedAt = null,             now = tToday07)

        // Checklist de préparation — pi_t1 a trois préparatifs
        qc.insert("pc_t1a", "pi_t1", "Préparer le sac la veille", null, checked = 1L, order_index = 0L, created_at = tToday07, updated_at = tToday07)
        qc.insert("pc_t1b", "pi_t1", "Boire 500 ml d'eau avant", null, checked = 0L, order_index = 1L, created_at = tToday07, updated_at = tToday07)
        qc.insert("pc_t1c", "pi_t1", "Étirements 10 min après", null, checked = 0L, order_index = 2L, created_at = tToday07, updated_at = tToday07)

        // Hier — session terminée
        val sY = "pom_y"
        // Each past session is anchored the same way: tToday07 minus n days.
        val tY = tToday07 - day
        // The session is marked "done" and both of its end slots are set to 13 h after the start.
        q.insert(sY, "2026-05-21", null, "done", 45, tY, tY + 13 * 3_600_000L, tY, tY + 13 * 3_600_000L)
        focusItem(qi, "pi_y1", sY, "action",       "a4",    null, 3L, 0L, completed = true, completedAt = tY + 4 * 3_600_000L, now = tY)
        focusItem(qi, "pi_y2", sY, "project_task", "t1",    null, 2L, 1L, completed = true, completedAt = tY + 8 * 3_600_000L, now = tY)
        focusItem(qi, "pi_y3", sY, "quick",        "qk_coach","Appel coach — bilan semaine",                                        4L, 2L, completed = true, completedAt = tY + 10 * 3_600_000L, now = tY)
        // A finished session can still contain an unfinished item: "pi_y4" stays uncompleted with
        // a null completedAt.
        focusItem(qi, "pi_y4", sY, "action",       "a2",    null, 5L, 3L, completed = false, completedAt = null,                         now = tY)

        // Jours précédents
        val sM2 = "pom_m2"; val tM2 = tToday07 - 2 * day
        // Two days back: this session ends 11 h after its start.
        q.insert(sM2, "2026-05-20", null, "done", 25, tM2, tM2 + 11 * 3_600_000L, tM2, tM2 + 11 * 3_600_000L)
        focusItem(qi, "pi_m2_1", sM2, "project_task", "t3",    null, 1L, 0L, completed = true, completedAt = tM2 + 4 * 3_600_000L, now = tM2)
        focusItem(qi, "pi_m2_2", sM2, "action",       "a1",    null, 3L, 1L, completed = true, completedAt = tM2 + 7 * 3_600_000L, now = tM2)
        // Another quick item left open inside a finished session.
        focusItem(qi, "pi_m2_3", sM2, "quick",        "qk_audit","Audit perf site",                                                4L, 2L, completed = false, completedAt = null,                    now = tM2)

        val sM3 = "pom_m3"; val tM3 = tToday07 - 3 * day
        // Three days back: this session ends 10 h after its start. Both of its items are
        // completed.
        q.insert(sM3, "2026-05-19", null, "done", 25, tM3, tM3 + 10 * 3_600_000L, tM3, tM3 + 10 * 3_600_000L)
        focusItem(qi, "pi_m3_1", sM3, "project_task", "t6",    null, 2L, 0L, completed = true, completedAt = tM3 + 4 * 3_600_000L, now = tM3)
        focusItem(qi, "pi_m3_2", sM3, "quick",        "qk_review","Review pull request #84",                                       3L, 1L, completed = true, completedAt = tM3 + 7 * 3_600_000L, now = tM3)
    }

    /**
     * Narrows the generated insert to the fields the seed varies. It also keeps the
     * Boolean-to-Long conversion in one place.
     */
    private fun focusItem(
        q: PomodoroItemQueries,
        id: String, sessionId: String, sourceType: String, sourceId: String,
        customTitle: String?, priority: Long, orderIndex: Long, completed: Boolean,
        completedAt: Long?, now: Long,
    ) {
        // completed is stored as 1L or 0L. The slot after completedAt is always null, and now
        // fills both created and updated timestamps.
        q.insert(id, sessionId, sourceType, sourceId, customTitle, priority, orderIndex,
            if (completed) 1L else 0L, completedAt, null, now, now)
    }

    /**
     * Pairs an id and a frequency string with a Double rate.
     */
    private data class HabitMeta(val id: String, val frequency: String, val rate: Double)

    /** Mulberry32 — PRNG 32 bits déterministe. */
    private class Mulberry32(seedInt: Int) {
        /**
         * The only state; the output sequence depends solely on the seed, so equal seeds give
         * equal sequences.
         */
        private var state: Int = seedInt

        /**
         * Each call advances state by a fixed increment and mixes it with xor-shifts and
         * multiplications. Int arithmetic wraps on overflow, as Kotlin defines.
         */
        fun next(): Double {
            state += 0x6d2b79f5L.toInt()
            var t = state
            // toUInt() before shr gives a logical shift, so the sign bit does not spread into the
            // high bits.
            t = (t xor (t.toUInt() shr 15).toInt()) * (t or 1)
            t = t + (t xor (t.toUInt() shr 7).toInt()) * (t or 0x3d) xor t
            // Masking with 0xffffffffL reads the 32 bits as unsigned, giving a value from 0 to 4
            // 294 967 295.
            val unsigned = (t xor (t.toUInt() shr 14).toInt()).toLong() and 0xffffffffL
            // Dividing by 2^32 maps the result into [0, 1); the largest possible value, 4 294 967
            // 295, stays below 1.
            return unsigned / 4_294_967_296.0
        }
    }

    /** Helpers de conversion date ISO ↔ jours depuis l'epoch. */
    private object HabitsDate {
        /**
         * Reads fixed character positions, so the input must be zero-padded "yyyy-MM-dd". A
         * shorter string throws before any arithmetic. Worked example: "1970-01-01" gives ya 1969,
         * era 4, yoe 369, mp 10, doy 306, doe 135 080, and 4 × 146 097 + 135 080 − 719 468 = 0.
         */
        fun fromIso(iso: String): Long {
            val y = iso.substring(0, 4).toInt()
            val m = iso.substring(5, 7).toInt()
            val d = iso.substring(8, 10).toInt()
            // January and February count as the end of the previous year, so the leap day falls
            // last and doy needs no leap-year test.
            val ya = if (m <= 2) y - 1 else y
            // Subtracting 399 for negative years makes the integer division round down instead of
            // toward zero.
            val era = (if (ya >= 0) ya else ya - 399) / 400
            val yoe = (ya - era * 400).toLong()
            val mp = if (m > 2) m - 3 else m + 9
            val doy = ((153 * mp + 2) / 5) + d - 1
            val doe = yoe * 365L + yoe / 4 - yoe / 100 + doy
            return era * 146097L + doe - 719468L
        }

        /**
         * The inverse of fromIso, and its output is zero-padded. Worked example: 0 gives z 719
         * 468, era 4, doe 135 080, yoe 369, doy 306, mp 10, d 1, m 1, and year 1969 + 1 = 1970, so
         * "1970-01-01".
         */
        fun toIso(days: Long): String {
            val z = days + 719468L
            val era = (if (z >= 0) z else z - 146096) / 146097
            val doe = z - era * 146097                                          // [0, 146096]
            val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365     // [0, 399]
            val y = yoe + era * 400
            val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)                  // [0, 365]
            val mp = (5 * doy + 2) / 153                                        // [0, 11]
            val d = doy - (153 * mp + 2) / 5 + 1                                // [1, 31]
            val m = if (mp < 10) mp + 3 else mp - 9                             // [1, 12]
            // Undoes the March-based year: January and February belong to the following calendar
            // year.
            val yr = if (m <= 2) y + 1 else y
            return "${yr.toString().padStart(4, '0')}-" +
                    "${m.toString().padStart(2, '0')}-" +
                    "${d.toString().padStart(2, '0')}"
        }

        /**
         * Returns 0 for Sunday through 6. Day 0 gives (0 + 4) % 7 = 4, matching 1970-01-01 as a
         * Thursday.
         */
        fun dayOfWeekSundayZero(days: Long): Int {
            // Kotlin's % keeps the dividend's sign, so adding 7 and taking % 7 again turns −1 into
            // 6. That gives (6 + 4) % 7 = 3 for the day before day 0.
            val mod = ((days % 7) + 7) % 7
            return ((mod + 4) % 7).toInt()
        }
    }
}
