/*
 * Prepares the SQLDelight TeddDatabase and brings the on-device schema up to date before any query
 * can run. createTeddDatabase gets a driver from the factory, runs applyTeddMigrations on it, and
 * only then wraps it. runTeddCatchUp takes the finished database and hands it to
 * RecurrenceScheduler, so it belongs after createTeddDatabase. applyTeddMigrations replays its
 * whole list on every open through tryExec, so each statement must be harmless when repeated:
 * CREATE ... IF NOT EXISTS, DROP ... IF EXISTS, or an ALTER ... ADD COLUMN whose failure on an
 * existing column is ignored. Order inside the list matters, because a table must exist before its
 * indexes and before later ALTERs on it.
 */
package org.dortador.project.db

import app.cash.sqldelight.db.SqlDriver
import com.valriza.db.TeddDatabase

/** Construit la base SQLDelight **et** applique les migrations idempotentes (cf. [applyTeddMigrations]).
 * Ne pas câbler `TeddDatabase(driver)` directement. */
fun createTeddDatabase(factory: DatabaseDriverFactory): TeddDatabase {
    // Migrations run on this raw driver before the TeddDatabase wrapper exists, so nothing built
    // on the returned database can query the schema before it has been brought up to date.
    val driver = factory.createDriver()
    // Runs the full list on every call, not only on first install. On an up-to-date database each
    // ALTER fails and is ignored, and each CREATE ... IF NOT EXISTS is a no-op.
    applyTeddMigrations(driver)
    // The returned database wraps the same driver that was just migrated; no second driver is
    // opened here.
    return TeddDatabase(driver)
}

/** Rattrapage des récurrences : à exécuter après [createTeddDatabase]. */
suspend fun runTeddCatchUp(db: TeddDatabase) {
    // Takes a database rather than a driver, so the migrations have already run by the time this
    // is reachable through createTeddDatabase. Being suspend, it must be called from a coroutine.
    RecurrenceScheduler.catchUp(db)
}

/* Migrations appliquées à chaque ouverture de la base. Elles sont idempotentes : les erreurs
 * (« column/table already exists ») sont ignorées, donc ajouter une colonne ici suffit à ce
 * qu'elle existe sur l'appareil au prochain lancement. */
internal fun applyTeddMigrations(driver: SqlDriver) {
    // Sous-notes : hiérarchie (parent_id) sur notebook, objectifs sur project.
    tryExec(driver, "ALTER TABLE notebook ADD COLUMN parent_id TEXT")
    // These ALTERs target tables that are not created in this function, so they rely on those
    // tables already existing. If a table is absent, its error is swallowed exactly like an
    // "already exists" error.
    tryExec(driver, "ALTER TABLE project ADD COLUMN objectives TEXT")
    // Most tables below share the same tail: created_at and updated_at are required integers,
    // is_deleted defaults to 0 so new rows are live, and deleted_at and synced_at are nullable.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS review_card (id TEXT NOT NULL PRIMARY KEY, title TEXT NOT NULL, content TEXT NOT NULL DEFAULT '', topic TEXT, box INTEGER NOT NULL DEFAULT 0, next_date TEXT NOT NULL, last_reviewed_at INTEGER, order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // card_id holds a review_card id, but no foreign key is declared, so keeping the link
    // consistent is left to the code that writes rows.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS review_log (id TEXT NOT NULL PRIMARY KEY, card_id TEXT NOT NULL, date TEXT NOT NULL, grade TEXT NOT NULL DEFAULT 'good', from_box INTEGER NOT NULL DEFAULT 0, to_box INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // Répétition espacée : colonnes de contexte sur la trace de révision.
    tryExec(driver, "ALTER TABLE review_log ADD COLUMN grade TEXT NOT NULL DEFAULT 'good'")
    // On a fresh install, review_log was just created with grade, from_box and to_box, so these
    // three ALTERs fail and are ignored. They only add the columns to a review_log created earlier
    // without them. SQLite accepts ADD COLUMN ... NOT NULL only with a non-null DEFAULT, which is
    // why each one has a default. Existing rows receive 'good', 0 and 0.
    tryExec(driver, "ALTER TABLE review_log ADD COLUMN from_box INTEGER NOT NULL DEFAULT 0")
    tryExec(driver, "ALTER TABLE review_log ADD COLUMN to_box INTEGER NOT NULL DEFAULT 0")
    // Rows inserted without these values get intensity 3, mood 4, duration_min 0 and an empty
    // time. distance is the only REAL column; pages is a nullable integer.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS activity_session (id TEXT NOT NULL PRIMARY KEY, date TEXT NOT NULL, time TEXT NOT NULL DEFAULT '', activity_type TEXT NOT NULL, title TEXT, duration_min INTEGER NOT NULL DEFAULT 0, intensity INTEGER NOT NULL DEFAULT 3, mood INTEGER NOT NULL DEFAULT 4, distance REAL, pages INTEGER, note TEXT, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // A trigger that has never run keeps last_run_date NULL, while next_run_date is required.
    // is_active defaults to 1, so a new trigger starts active.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS finance_trigger (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, icon TEXT NOT NULL, color TEXT NOT NULL, frequency TEXT NOT NULL, anchor_day INTEGER, next_run_date TEXT NOT NULL, last_run_date TEXT, is_active INTEGER NOT NULL DEFAULT 1, order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // Legs point to their trigger through trigger_id without a declared foreign key. amount is an
    // INTEGER, as are the amounts in the other finance tables here, so stored values carry no
    // fractional part.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS finance_trigger_leg (id TEXT NOT NULL PRIMARY KEY, trigger_id TEXT NOT NULL, source_type TEXT NOT NULL, source_id TEXT NOT NULL, dest_account_id TEXT NOT NULL, dest_fund_id TEXT, amount INTEGER NOT NULL DEFAULT 0, order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // Lists that existed before this column was added receive 'once'.
    tryExec(driver, "ALTER TABLE expense_list ADD COLUMN recurrence TEXT NOT NULL DEFAULT 'once'")
    // Both reset dates are nullable, so existing lists start with no next or last reset recorded.
    tryExec(driver, "ALTER TABLE expense_list ADD COLUMN next_reset_date TEXT")
    tryExec(driver, "ALTER TABLE expense_list ADD COLUMN last_reset_date TEXT")
    // Mode de réinitialisation de la liste au cycle.
    tryExec(driver, "ALTER TABLE expense_list ADD COLUMN reset_mode TEXT NOT NULL DEFAULT 'reset'")
    // Both thresholds are nullable and stay NULL on existing accounts until a value is written.
    tryExec(driver, "ALTER TABLE finance_account ADD COLUMN low_threshold INTEGER")
    tryExec(driver, "ALTER TABLE finance_account ADD COLUMN high_threshold INTEGER")
    // A new timer row defaults to not running, with planned_minutes 25 and paused_accum_ms 0.
    // started_at and paused_at are nullable.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS timer_state (id TEXT NOT NULL PRIMARY KEY, running INTEGER NOT NULL DEFAULT 0, started_at INTEGER, planned_minutes INTEGER NOT NULL DEFAULT 25, item_id TEXT, skill_id TEXT, paused_at INTEGER, paused_accum_ms INTEGER NOT NULL DEFAULT 0, device TEXT, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // A flashcard box defaults to 1, while a review_card box defaults to 0, so code handling both
    // kinds of card must not assume the same starting box.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS flashcard (id TEXT NOT NULL PRIMARY KEY, skill_id TEXT, front TEXT NOT NULL, back TEXT NOT NULL, note TEXT, box INTEGER NOT NULL DEFAULT 1, due_date TEXT NOT NULL, last_review TEXT, reviews INTEGER NOT NULL DEFAULT 0, lapses INTEGER NOT NULL DEFAULT 0, order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // Patrimoine : actifs évalués au fil du temps.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS asset (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, kind TEXT NOT NULL, currency TEXT NOT NULL DEFAULT 'XOF', value INTEGER, purchase_price INTEGER, acquired_date TEXT, valued_at TEXT, note TEXT, archived INTEGER NOT NULL DEFAULT 0, order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // value is required here but nullable on asset itself. A valuation refers to its asset only
    // through asset_id, with no declared foreign key.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS asset_valuation (id TEXT NOT NULL PRIMARY KEY, asset_id TEXT NOT NULL, date TEXT NOT NULL, value INTEGER NOT NULL, note TEXT, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")

    // Compétences, et ancrage compétence (skill_id) sur les sessions, objectifs et projets.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS skill (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, color TEXT NOT NULL DEFAULT '#22508A', icon TEXT NOT NULL DEFAULT 'book', intention TEXT, target_hours INTEGER NOT NULL DEFAULT 1000, archived INTEGER NOT NULL DEFAULT 0, order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // The three skill_id columns are nullable, so sessions, objectives and projects that existed
    // earlier stay without a skill.
    tryExec(driver, "ALTER TABLE focus_session ADD COLUMN skill_id TEXT")
    tryExec(driver, "ALTER TABLE objective ADD COLUMN skill_id TEXT")
    // project receives objectives and skill_id through two separate statements, because SQLite's
    // ADD COLUMN adds one column per ALTER.
    tryExec(driver, "ALTER TABLE project ADD COLUMN skill_id TEXT")
    // Pont id serveur → id local.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS server_id_map (server_id TEXT NOT NULL PRIMARY KEY, local_id TEXT NOT NULL)")
    // Trousseaux (clé wrappée + entrées).
    tryExec(driver, "CREATE TABLE IF NOT EXISTS keychain (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, icon TEXT NOT NULL, color TEXT NOT NULL, wrapped_key TEXT NOT NULL, kdf TEXT NOT NULL, order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // payload is a required text column. The index on keychain_id that follows can only be created
    // after this table exists.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS keychain_item (id TEXT NOT NULL PRIMARY KEY, keychain_id TEXT NOT NULL, payload TEXT NOT NULL, order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // Because of the WHERE is_deleted = 0 clause, only live rows go into this partial index.
    // SQLite uses a partial index only for queries whose WHERE clause implies the same condition.
    tryExec(driver, "CREATE INDEX IF NOT EXISTS keychain_item_keychain_idx ON keychain_item(keychain_id) WHERE is_deleted = 0")
    // Observatoire des cravings : sensations, zones, intensité et issue.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS craving_observation (id TEXT NOT NULL PRIMARY KEY, habit TEXT NOT NULL, date TEXT NOT NULL, sensations TEXT NOT NULL DEFAULT '', zones TEXT NOT NULL DEFAULT '', intensity INTEGER NOT NULL DEFAULT 5, outcome TEXT NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // Verdict sur les dépenses.
    tryExec(driver, "ALTER TABLE finance_transaction ADD COLUMN verdict TEXT")
    // Étiquettes, épinglage, échéance des compétences, note de session, bilans par objectif :
    // tous optionnels (NULL / 0 par défaut).
    tryExec(driver, "ALTER TABLE skill ADD COLUMN tags TEXT")
    // The skill table is created earlier in this function, so on a fresh install these ALTERs
    // succeed immediately. Placed above that CREATE, they would fail silently, and the columns
    // would only appear on the next launch. pinned needs its DEFAULT 0 because of the NOT NULL
    // rule for added columns.
    tryExec(driver, "ALTER TABLE skill ADD COLUMN pinned INTEGER NOT NULL DEFAULT 0")
    tryExec(driver, "ALTER TABLE skill ADD COLUMN deadline TEXT")
    tryExec(driver, "ALTER TABLE focus_session ADD COLUMN note TEXT")
    // attempt defaults to 1. missed_deadline is optional text, and each reflection is tied to its
    // objective by objective_id alone.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS objective_reflection (id TEXT NOT NULL PRIMARY KEY, objective_id TEXT NOT NULL, attempt INTEGER NOT NULL DEFAULT 1, text TEXT NOT NULL, missed_deadline TEXT, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // Parcours structuré : étapes, step_id sur objective, livrable tracé sur task
    // (kind/deliverable/acceptance), estimation en minutes sur pomodoro_item.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS parcours_step (id TEXT NOT NULL PRIMARY KEY, skill_id TEXT NOT NULL, code TEXT NOT NULL, kind TEXT NOT NULL, position INTEGER NOT NULL DEFAULT 0, title TEXT NOT NULL, summary TEXT, planned_min INTEGER NOT NULL DEFAULT 0, level_name TEXT, level_desc TEXT, project_id TEXT, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // step_id refers to a parcours_step row created just above. It is nullable, so existing
    // objectives stay outside any step.
    tryExec(driver, "ALTER TABLE objective ADD COLUMN step_id TEXT")
    // kind, deliverable and acceptance each need their own ALTER. All three are nullable, so
    // existing tasks are left unchanged.
    tryExec(driver, "ALTER TABLE task ADD COLUMN kind TEXT")
    tryExec(driver, "ALTER TABLE task ADD COLUMN deliverable TEXT")
    tryExec(driver, "ALTER TABLE task ADD COLUMN acceptance TEXT")
    // estimated_minutes stays NULL on existing items until it is set.
    tryExec(driver, "ALTER TABLE pomodoro_item ADD COLUMN estimated_minutes INTEGER")
    // Revue de blocs : provenance du bloc + estimation mémorisée dans le bloc passé en revue.
    tryExec(driver, "ALTER TABLE pomodoro_check ADD COLUMN source_type TEXT")
    // source_type and source_id are both nullable, so checks recorded before this change carry no
    // provenance.
    tryExec(driver, "ALTER TABLE pomodoro_check ADD COLUMN source_id TEXT")
    tryExec(driver, "ALTER TABLE pomodoro_check ADD COLUMN estimated_minutes INTEGER")
    // Référentiels de compétences : familles, compétences, critères évalués et pièces du
    // portfolio, avec leurs index.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS competence_family (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, description TEXT, color TEXT NOT NULL DEFAULT '#22508A', icon TEXT NOT NULL DEFAULT 'book', order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // Every index in this group comes after the CREATE TABLE it indexes, so it succeeds on the
    // same launch.
    tryExec(driver, "CREATE INDEX IF NOT EXISTS competence_family_order_idx ON competence_family(order_index) WHERE is_deleted = 0")
    tryExec(driver, "CREATE TABLE IF NOT EXISTS competence (id TEXT NOT NULL PRIMARY KEY, family_id TEXT NOT NULL, skill_id TEXT, name TEXT NOT NULL, description TEXT, order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // The (family_id, order_index) key lets a lookup by family also return rows already sorted by
    // order_index.
    tryExec(driver, "CREATE INDEX IF NOT EXISTS competence_family_idx ON competence(family_id, order_index) WHERE is_deleted = 0")
    // skill_id is nullable in competence, so this index also holds live competences that have no
    // skill.
    tryExec(driver, "CREATE INDEX IF NOT EXISTS competence_skill_idx ON competence(skill_id) WHERE is_deleted = 0")
    // level defaults to 0 and evaluated_at is nullable, so a criterion that has never been
    // evaluated has level 0 and no timestamp.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS competence_criterion (id TEXT NOT NULL PRIMARY KEY, competence_id TEXT NOT NULL, label TEXT NOT NULL, description TEXT, level INTEGER NOT NULL DEFAULT 0, evaluated_at INTEGER, evaluation_note TEXT, order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    tryExec(driver, "CREATE INDEX IF NOT EXISTS competence_criterion_competence_idx ON competence_criterion(competence_id, order_index) WHERE is_deleted = 0")
    // New pieces default to status 'draft' and pinned 0. links and images are plain nullable text
    // columns.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS portfolio_piece (id TEXT NOT NULL PRIMARY KEY, title TEXT NOT NULL, subtitle TEXT, body TEXT NOT NULL DEFAULT '', links TEXT, images TEXT, date_start TEXT, date_end TEXT, project_id TEXT, step_id TEXT, status TEXT NOT NULL DEFAULT 'draft', pinned INTEGER NOT NULL DEFAULT 0, order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // With pinned first and order_index second, this index matches listings that group pieces by
    // pin state and then by order.
    tryExec(driver, "CREATE INDEX IF NOT EXISTS portfolio_piece_order_idx ON portfolio_piece(pinned, order_index) WHERE is_deleted = 0")
    tryExec(driver, "CREATE INDEX IF NOT EXISTS portfolio_piece_project_idx ON portfolio_piece(project_id) WHERE is_deleted = 0")
    // competence_id is required, while criterion_id is optional, so a link can name a competence
    // without naming a specific criterion.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS portfolio_piece_competence (id TEXT NOT NULL PRIMARY KEY, piece_id TEXT NOT NULL, competence_id TEXT NOT NULL, criterion_id TEXT, note TEXT, order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    tryExec(driver, "CREATE INDEX IF NOT EXISTS portfolio_piece_competence_piece_idx ON portfolio_piece_competence(piece_id, order_index) WHERE is_deleted = 0")
    tryExec(driver, "CREATE INDEX IF NOT EXISTS portfolio_piece_competence_competence_idx ON portfolio_piece_competence(competence_id) WHERE is_deleted = 0")
    // Carte mentale : cartes, nœuds et liaison nœud↔note, index inclus.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS mind_map (id TEXT NOT NULL PRIMARY KEY, title TEXT NOT NULL, color TEXT, skill_id TEXT, objective_id TEXT, order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // The key (order_index, updated_at) orders maps by order_index and breaks ties by updated_at.
    tryExec(driver, "CREATE INDEX IF NOT EXISTS mind_map_order_idx ON mind_map(order_index, updated_at) WHERE is_deleted = 0")
    // Adding skill_id IS NOT NULL keeps maps without a skill out of this index. The same applies
    // to objective_id in the next index.
    tryExec(driver, "CREATE INDEX IF NOT EXISTS mind_map_skill_idx ON mind_map(skill_id) WHERE is_deleted = 0 AND skill_id IS NOT NULL")
    tryExec(driver, "CREATE INDEX IF NOT EXISTS mind_map_objective_idx ON mind_map(objective_id) WHERE is_deleted = 0 AND objective_id IS NOT NULL")
    // parent_id is nullable, which lets a node have no parent within its map. source_kind and
    // source_id are both optional.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS mind_map_node (id TEXT NOT NULL PRIMARY KEY, map_id TEXT NOT NULL, parent_id TEXT, text TEXT NOT NULL DEFAULT '', color TEXT, source_kind TEXT, source_id TEXT, order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    tryExec(driver, "CREATE INDEX IF NOT EXISTS mind_map_node_map_idx ON mind_map_node(map_id, order_index) WHERE is_deleted = 0")
    // Indexing (parent_id, order_index) serves lookups of a node's children in order.
    tryExec(driver, "CREATE INDEX IF NOT EXISTS mind_map_node_parent_idx ON mind_map_node(parent_id, order_index) WHERE is_deleted = 0")
    // Each row links one node_id to one note_id. Nothing here prevents the same pair from being
    // linked twice.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS mind_map_node_note (id TEXT NOT NULL PRIMARY KEY, node_id TEXT NOT NULL, note_id TEXT NOT NULL, order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    tryExec(driver, "CREATE INDEX IF NOT EXISTS mind_map_node_note_node_idx ON mind_map_node_note(node_id, order_index) WHERE is_deleted = 0")
    tryExec(driver, "CREATE INDEX IF NOT EXISTS mind_map_node_note_note_idx ON mind_map_node_note(note_id) WHERE is_deleted = 0")
    // Fichiers joints : métadonnées dans attachment, contenu dans file_blob.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS attachment (id TEXT NOT NULL PRIMARY KEY, owner_kind TEXT NOT NULL, owner_id TEXT NOT NULL, file_name TEXT NOT NULL, mime_type TEXT NOT NULL, size_bytes INTEGER NOT NULL, storage_key TEXT, sha256 TEXT, width INTEGER, height INTEGER, status TEXT NOT NULL DEFAULT 'pending', order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // An owner is identified by owner_kind and owner_id together, so lookups must supply both.
    // status defaults to 'pending'.
    tryExec(driver, "CREATE INDEX IF NOT EXISTS attachment_owner_idx ON attachment(owner_kind, owner_id) WHERE is_deleted = 0")
    // Unlike attachment, this table has no updated_at, soft-delete or sync columns, only id, the
    // bytes and kept_at.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS file_blob (id TEXT NOT NULL PRIMARY KEY, bytes BLOB NOT NULL, kept_at INTEGER NOT NULL)")
    // Historique des notes : le trigger garde l'ancienne version au plus une fois par
    // 10 min (600000 ms) et ne conserve que les 20 dernières révisions par note.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS note_revision (id TEXT NOT NULL PRIMARY KEY, note_id TEXT NOT NULL, title TEXT, body TEXT NOT NULL, created_at INTEGER NOT NULL, kept_at INTEGER NOT NULL)")
    // This index on (note_id, kept_at) serves the trigger below, which both searches and trims
    // revisions by note_id and kept_at.
    tryExec(driver, "CREATE INDEX IF NOT EXISTS note_revision_note_idx ON note_revision(note_id, kept_at)")
    // Fires only when an UPDATE names title or body, and it reads new.updated_at, so that UPDATE
    // must also set updated_at. Example: a revision kept at 700000 blocks a new one for an update
    // at 1000000, since 700000 > 400000. One kept at 300000 does not block it. Notes whose old
    // title and body are both empty are never snapshotted. A NULL title and an empty title compare
    // as equal. The revision id is 16 lowercase hex characters from eight random bytes.
    tryExec(driver, "CREATE TRIGGER IF NOT EXISTS note_revision_keep BEFORE UPDATE OF title, body ON note WHEN (coalesce(old.title, '') != coalesce(new.title, '') OR old.body != new.body) AND (old.body != '' OR coalesce(old.title, '') != '') AND NOT EXISTS (SELECT 1 FROM note_revision WHERE note_id = old.id AND kept_at > new.updated_at - 600000) BEGIN INSERT INTO note_revision(id, note_id, title, body, created_at, kept_at) VALUES (lower(hex(randomblob(8))), old.id, old.title, old.body, old.updated_at, new.updated_at); DELETE FROM note_revision WHERE note_id = old.id AND id NOT IN (SELECT id FROM note_revision WHERE note_id = old.id ORDER BY kept_at DESC LIMIT 20); END")
    // Dépenses prévisionnelles : sous-dépenses d'un élément de liste.
    // tx_id : lien optionnel vers la transaction payée.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS expense_entry (id TEXT NOT NULL PRIMARY KEY, item_id TEXT NOT NULL, label TEXT NOT NULL, amount INTEGER NOT NULL, date TEXT, note TEXT, tx_id TEXT, order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // The index needs the table from the line above. On installs where expense_entry already
    // existed, CREATE TABLE IF NOT EXISTS leaves it unchanged, which is why tx_id is added
    // separately just after.
    tryExec(driver, "CREATE INDEX IF NOT EXISTS expense_entry_item_idx ON expense_entry(item_id, order_index) WHERE is_deleted = 0")
    // Tables expense_entry créées sans tx_id.
    tryExec(driver, "ALTER TABLE expense_entry ADD COLUMN tx_id TEXT")
    // Simulations : pavé libre de calcul.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS simulation (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, note TEXT, order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // Simulations are listed by order_index, and deleted rows are kept out of the index.
    tryExec(driver, "CREATE INDEX IF NOT EXISTS simulation_order_idx ON simulation(order_index) WHERE is_deleted = 0")
    // L'expression est le calcul, le label son nom.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS simulation_line (id TEXT NOT NULL PRIMARY KEY, simulation_id TEXT NOT NULL, label TEXT NOT NULL, expression TEXT NOT NULL, order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // The (simulation_id, order_index) key returns one simulation's lines in display order.
    tryExec(driver, "CREATE INDEX IF NOT EXISTS simulation_line_sim_idx ON simulation_line(simulation_id, order_index) WHERE is_deleted = 0")
    // Prêts personnels et leurs remboursements, liés aux transactions via tx_id.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS loan (id TEXT NOT NULL PRIMARY KEY, direction TEXT NOT NULL, counterparty TEXT NOT NULL, principal INTEGER NOT NULL, interest INTEGER NOT NULL DEFAULT 0, currency TEXT NOT NULL DEFAULT 'XOF', date TEXT NOT NULL, due_date TEXT, note TEXT, account_id TEXT, tx_id TEXT, status TEXT NOT NULL DEFAULT 'open', order_index INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // status defaults to 'open'. Indexing (status, order_index) groups loans by status and then by
    // order.
    tryExec(driver, "CREATE INDEX IF NOT EXISTS loan_status_idx ON loan(status, order_index) WHERE is_deleted = 0")
    // account_id is required on a payment but optional on the loan itself. tx_id is optional on
    // both.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS loan_payment (id TEXT NOT NULL PRIMARY KEY, loan_id TEXT NOT NULL, amount INTEGER NOT NULL, date TEXT NOT NULL, account_id TEXT NOT NULL, tx_id TEXT, note TEXT, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // Indexing (loan_id, date) returns a loan's payments in date order.
    tryExec(driver, "CREATE INDEX IF NOT EXISTS loan_payment_loan_idx ON loan_payment(loan_id, date) WHERE is_deleted = 0")
    // Temps protégé : bloc = créneau nommé d'une journée (minutes de début/fin), rattaché
    // optionnellement à un item ; status planned par défaut.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS time_block (id TEXT NOT NULL PRIMARY KEY, day TEXT NOT NULL, start_min INTEGER NOT NULL, end_min INTEGER NOT NULL, title TEXT NOT NULL, item_id TEXT, status TEXT NOT NULL DEFAULT 'planned', confirmed_at INTEGER, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // start_min and end_min are integer minutes within the day. The (day, start_min) index returns
    // a day's blocks sorted by start time.
    tryExec(driver, "CREATE INDEX IF NOT EXISTS time_block_day_idx ON time_block(day, start_min) WHERE is_deleted = 0")
    tryExec(driver, "CREATE INDEX IF NOT EXISTS time_block_item_idx ON time_block(item_id) WHERE is_deleted = 0")
    // Trousseau de relations : coffre (clé wrappée) et entrées opaques (payload).
    tryExec(driver, "CREATE TABLE IF NOT EXISTS relation_vault (id TEXT NOT NULL PRIMARY KEY, wrapped_key TEXT NOT NULL, kdf TEXT NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // payload is opaque text tied to its vault by vault_id. Unlike keychain_item, there is no
    // order_index here.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS relation_item (id TEXT NOT NULL PRIMARY KEY, vault_id TEXT NOT NULL, payload TEXT NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    tryExec(driver, "CREATE INDEX IF NOT EXISTS relation_item_vault_idx ON relation_item(vault_id) WHERE is_deleted = 0")
    // wall_card = cartes du mur.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS wall_card (id TEXT NOT NULL PRIMARY KEY, kind TEXT NOT NULL DEFAULT 'idea', body TEXT NOT NULL, author TEXT, source TEXT, tags TEXT, pinned INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // New cards default to kind 'idea' and pinned 0. The index sorts by pin state, then by
    // creation time.
    tryExec(driver, "CREATE INDEX IF NOT EXISTS wall_card_order_idx ON wall_card(pinned, created_at) WHERE is_deleted = 0")
    // Ressources de compétences et conversations de l'assistant.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS skill_resource (id TEXT NOT NULL PRIMARY KEY, skill_id TEXT NOT NULL, step_id TEXT, origin TEXT NOT NULL, format TEXT NOT NULL, title TEXT NOT NULL, url TEXT, body TEXT, order_index INTEGER NOT NULL DEFAULT 0, index_status TEXT, index_error TEXT, indexed_at INTEGER, refresh_error TEXT, push_error TEXT, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // step_id is optional on a resource, while skill_id is required. The index lists a skill's
    // resources in order.
    tryExec(driver, "CREATE INDEX IF NOT EXISTS skill_resource_skill_idx ON skill_resource(skill_id, order_index) WHERE is_deleted = 0")
    // last_message_at is nullable, so a conversation with no message yet has no value there.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS assistant_conversation (id TEXT NOT NULL PRIMARY KEY, skill_id TEXT NOT NULL, title TEXT, created_at INTEGER NOT NULL, last_message_at INTEGER, push_error TEXT, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    tryExec(driver, "CREATE INDEX IF NOT EXISTS assistant_conversation_skill_idx ON assistant_conversation(skill_id) WHERE is_deleted = 0")
    // status has no default and is NOT NULL, so every insert must supply it. sources and
    // error_code are optional.
    tryExec(driver, "CREATE TABLE IF NOT EXISTS assistant_message (id TEXT NOT NULL PRIMARY KEY, conversation_id TEXT NOT NULL, role TEXT NOT NULL, content TEXT NOT NULL, sources TEXT, status TEXT NOT NULL, error_code TEXT, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, deleted_at INTEGER, synced_at INTEGER)")
    // Indexing (conversation_id, created_at) returns a conversation's messages in creation order.
    tryExec(driver, "CREATE INDEX IF NOT EXISTS assistant_message_conversation_idx ON assistant_message(conversation_id, created_at) WHERE is_deleted = 0")
    // Dates de début (frise des objectifs) sur jalons et actions.
    tryExec(driver, "ALTER TABLE milestone ADD COLUMN start_date TEXT")
    // Both start_date columns are nullable, so milestones and tasks that existed earlier have no
    // start date. The DROP that follows runs on every open, so any blog_article table is removed
    // again whenever it reappears.
    tryExec(driver, "ALTER TABLE task ADD COLUMN start_date TEXT")
    // Blog : la table blog_article est supprimée.
    tryExec(driver, "DROP TABLE IF EXISTS blog_article")
}

/** Exécute `sql` en ignorant toute erreur (notamment « column/table already exists ») :
 * c'est ce qui rend les migrations idempotentes. */
private fun tryExec(driver: SqlDriver, sql: String) {
    // Any Throwable is caught, so the caller cannot tell whether a statement was applied or
    // skipped.
    try {
        // A null identifier means SQLDelight does not cache the prepared statement, and 0 is the
        // count of bound parameters, since every statement here is literal SQL.
        driver.execute(null, sql, 0)
    } catch (_: Throwable) {
        // déjà présent
    }
}
