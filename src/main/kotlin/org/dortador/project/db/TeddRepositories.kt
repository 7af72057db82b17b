/*
 * Gathers one repository or service per data area over a single TeddDatabase, and exposes the
 * suspend startup steps the app runs against that shared set. createRepositories opens the
 * database from a driver factory and wraps it, so every repository and service reads and writes
 * through the same db instance. Services are wired from repositories created above them, which
 * makes the order of the property declarations matter. The startup methods hand the whole
 * container to top-level functions, so each of those functions can reach any repository it needs.
 */
package org.dortador.project.db

import com.valriza.db.TeddDatabase
import com.valriza.db.User_profile
import org.dortador.project.db.repo.AccountRepository
import org.dortador.project.db.repo.AssetRepository
import org.dortador.project.db.repo.AssistantRepository
import org.dortador.project.db.repo.CategoryRepository
import org.dortador.project.db.repo.CravingRepository
import org.dortador.project.db.repo.ExpenseListRepository
import org.dortador.project.db.repo.FinanceAccountRepository
import org.dortador.project.db.repo.FinanceCategoryRepository
import org.dortador.project.db.repo.FinanceTransactionRepository
import org.dortador.project.db.repo.FlashcardRepository
import org.dortador.project.db.repo.FocusSessionRepository
import org.dortador.project.db.repo.KeychainRepository
import org.dortador.project.db.repo.LoanRepository
import org.dortador.project.db.repo.MilestoneRepository
import org.dortador.project.db.repo.MindMapRepository
import org.dortador.project.db.repo.NoteRepository
import org.dortador.project.db.repo.NotebookRepository
import org.dortador.project.db.repo.ObjectiveProgressHistoryRepository
import org.dortador.project.db.repo.ObjectiveReflectionRepository
import org.dortador.project.db.repo.ObjectiveRepository
import org.dortador.project.db.repo.OrganizationRepository
import org.dortador.project.db.repo.PomodoroCheckRepository
import org.dortador.project.db.repo.PomodoroItemRepository
import org.dortador.project.db.repo.PomodoroSessionRepository
import org.dortador.project.db.repo.PortfolioRepository
import org.dortador.project.db.repo.PreferencesRepository
import org.dortador.project.db.repo.ProjectRepository
import org.dortador.project.db.repo.ProjectStatusRepository
import org.dortador.project.db.repo.RecueilRepository
import org.dortador.project.db.repo.RelationRepository
import org.dortador.project.db.repo.SimulationRepository
import org.dortador.project.db.repo.SkillRepository
import org.dortador.project.db.repo.SkillResourceRepository
import org.dortador.project.db.repo.TaskRepository
import org.dortador.project.db.repo.TimeBlockRepository
import org.dortador.project.db.repo.TimerStateRepository
import org.dortador.project.db.repo.UserProfileRepository
import org.dortador.project.db.repo.WallRepository
import org.dortador.project.ensureUserProfileExists
import org.dortador.project.getUserProfileSuspend
import org.dortador.project.loadPreferencesSuspend
import org.dortador.project.runDatabaseCatchUp
import org.dortador.project.runDueFinanceSchedules
import org.dortador.project.parcours.ParcoursImporter
import org.dortador.project.parcours.ParcoursRepository

/**
 * No property is lazy: constructing the container builds every repository and service at once, in
 * declaration order, all sharing the db passed in.
 */
class TeddRepositories(val db: TeddDatabase) {
    val accounts = AccountRepository(db)
    val notes = NoteRepository(db)
    val notebooks = NotebookRepository(db)
    val mindMaps = MindMapRepository(db)
    val keychains = KeychainRepository(db)
    val preferences = PreferencesRepository(db)
    val userProfile = UserProfileRepository(db)
    val focusSessions = FocusSessionRepository(db)
    val categories = CategoryRepository(db)
    val objectives = ObjectiveRepository(db)
    val milestones = MilestoneRepository(db)
    val objectiveHistory = ObjectiveProgressHistoryRepository(db)
    val reflections = ObjectiveReflectionRepository(db)
    val cravings = CravingRepository(db)
    val skills = SkillRepository(db)
    val assets = AssetRepository(db)
    val flashcards = FlashcardRepository(db)
    val timerState = TimerStateRepository(db)
    /**
     * Kotlin runs property initializers top to bottom, so objectiveHistory must stay declared
     * above this line; declared below, it would still be null when handed to ProgressService.
     */
    val progress = ProgressService(db, objectiveHistory)
    val parcours = ParcoursRepository(db)
    /**
     * The importer receives the same ProgressService instance as the rest of the container rather
     * than a separate one, so progress must already be initialized here.
     */
    val parcoursImporter = ParcoursImporter(db, progress)
    val recueil = RecueilRepository(db)
    val portfolio = PortfolioRepository(db)
    val pomodoroSessions = PomodoroSessionRepository(db)
    val pomodoroItems = PomodoroItemRepository(db)
    val pomodoroChecks = PomodoroCheckRepository(db)
    /**
     * Takes the session and item repositories declared just above, plus the shared progress
     * service; pomodoroChecks is not passed in, so it is reached only through the container.
     */
    val pomodoro = PomodoroService(db, pomodoroSessions, pomodoroItems, progress)
    val organizations = OrganizationRepository(db)
    val projects = ProjectRepository(db)
    val projectStatus = ProjectStatusRepository(db)
    val tasks = TaskRepository(db)
    val financeAccounts = FinanceAccountRepository(db)
    val financeCategories = FinanceCategoryRepository(db)
    val financeTxns = FinanceTransactionRepository(db)
    val expenseLists = ExpenseListRepository(db)
    val simulations = SimulationRepository(db)
    val loans = LoanRepository(db)
    val timeBlocks = TimeBlockRepository(db)
    val wall = WallRepository(db)
    val relations = RelationRepository(db)
    val skillResources = SkillResourceRepository(db)
    val assistant = AssistantRepository(db)

    // ── Démarrage (dans cet ordre) ──

    /** Préférences enregistrées (clé → valeur), lues avant l'ouverture de la fenêtre. */
    suspend fun loadInitialPrefs(): Map<String, String> = loadPreferencesSuspend(this)

    /** Garantit la ligne du profil utilisateur. */
    suspend fun prepareDatabase() {
        // Receives the whole container rather than db alone, so the helper works through the
        // repositories.
        ensureUserProfileExists(this)
    }

    /**
     * The return type allows null, so callers must handle an absent profile themselves.
     */
    suspend fun loadInitialProfile(): User_profile? = getUserProfileSuspend(this)

    /** Rattrapage des récurrences de tâches, puis réinitialisation des listes de dépenses dues. */
    suspend fun runMigrations() {
        // Both calls are awaited one after the other: the finance schedules start only once the
        // catch-up has returned, and an exception thrown by the catch-up skips them.
        runDatabaseCatchUp(this)
        runDueFinanceSchedules(this)
    }

    /** Données de démonstration, seulement dans une base sans objectif. */
    suspend fun seedDefaults() {
        // The check for an empty base is done inside TeddSeed, not here; this method only passes
        // the container along.
        TeddSeed.populateIfEmpty(this)
    }
}

/** Ouvre la base (schéma créé ou mis à niveau) et construit les dépôts dessus. */
fun createRepositories(factory: DatabaseDriverFactory): TeddRepositories =
    TeddRepositories(createTeddDatabase(factory))
