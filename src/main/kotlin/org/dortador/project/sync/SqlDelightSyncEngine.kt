package org.dortador.project.sync

import com.valriza.db.TeddDatabase
import java.util.concurrent.CancellationException

/**
 * Moteur de synchronisation hors-ligne-d'abord.
 *
 * Push : pour chaque entité, pousse les lignes dirty vers l'hôte puis
 * release le flag (markSynced). Une défaillance d'un push ne suspend pas la
 * synchronisation d'autres entités.
 *
 * Pull : pour chaque entité, lit via [RemoteStore] les lignes postérieures au
 * cursor, applique via [applyOne] (applyRemote + markSynced), puis avance le
 * cursor APRÈS succès.
 *
 * Règle de conflit : lors d'un pull, si la ligne locale existe ET
 * local.updatedAt > remote.updatedAt (modification locale plus récente), la
 * ligne distante est IGNORÉE (ne pas écraser le travail local).
 *
 * Ordre de pull : [EntityKind.pullOrder].
 *
 * Pull paginé : chaque page est appliquée et committée AVANT d'interroger la
 * suivante ; le cursor n'avance qu'après ce commit. Pagination uniquement si
 * toutes les lignes de la page ont un `receivedSeq` (ordre d'arrivée) : on
 * continue tant que la page est pleine ([RemoteStore.pullPageSize]). Sinon,
 * le cursor avance au max de updatedAt et on fait un seul appel.
 *
 * Cursor serveur global : si [RemoteStore.pullAll] renvoie non-null, le moteur
 * tire toutes les entités en une seule requête ; sinon il boucle par entité via
 * [RemoteStore.pull]. Le cursor global est persisté sous la clé pseudo-table
 * [GLOBAL_CURSOR] dans sync_cursor.
 *
 * Les gros push sont ENVOYÉS par blocs (≤ PUSH_CHUNK lignes, ≤ PUSH_MAX_BYTES
 * estimés). Logique pure [pushChunks]. Les lignes sont marquées synchronisées
 * UNE fois par bloc réussi : un bloc qui échoue garde ses lignes dirty et sera
 * renvoyé au prochain sync.
 */
class SqlDelightSyncEngine(
  private val db: TeddDatabase,
  private val remote: RemoteStore,
  private val clock: Clock,
) : SyncEngine {

  override suspend fun sync(): SyncResult {
    // Push runs before pull, and a push failure does not prevent the pull.
    val failures = pushCollecting(EntityKind.pushOrder) +
      pullCollecting(EntityKind.pullOrder)
    return failuresToResult(failures)
  }

  /** Synchronise uniquement les entités du périmètre donné (push dirty + pull). */
  override suspend fun syncOnly(entities: List<EntityKind>): SyncResult {
    val failures = pushCollecting(entities) + pullCollecting(entities)
    return failuresToResult(failures)
  }

  override suspend fun pushOnly(): SyncResult {
    return pushEntities(EntityKind.pushOrder)
  }

  override suspend fun pullOnly(): SyncResult {
    return pullEntities(EntityKind.pullOrder)
  }

  /** Défaillance d'une entité au pull/push (niveau avant agrégation). */
  private data class EntityFailure(
    val entity: EntityKind,
    val cause: Throwable,
    val rows: Int,
  )

  private fun failuresToResult(failures: List<EntityFailure>): SyncResult {
    if (failures.isEmpty()) return SyncResult.Success
    /**
     * The top-level entity and cause come from the first failure. In sync, push failures come
     * before pull failures.
     */
    val first = failures.first()
    val structured = failures.map { f ->
      SyncEntityFailure(
        entity = f.entity,
        rows = f.rows,
        message = f.cause.message?.lineSequence()?.firstOrNull()?.take(80)
          ?: f.cause::class.simpleName ?: "erreur",
      )
    }
    val summary = structured.joinToString(" · ") {
      "${it.entity.tableName} (${it.rows} lignes) : ${it.message}"
    }
    return SyncResult.Failure(
      entity = first.entity,
      cause = first.cause,
      summary = summary,
      failures = structured,
    )
  }

  override suspend fun remoteCount(entity: EntityKind): Long? = remote.count(entity)

  private suspend fun pushEntities(order: List<EntityKind>): SyncResult =
    failuresToResult(pushCollecting(order))

  // Un push qui échoue ne suspend pas les autres entités : les lignes restent
  // dirty et seront retentées au prochain déclenchement (offline-first).
  private suspend fun pushCollecting(order: List<EntityKind>): List<EntityFailure> {
    val failures = mutableListOf<EntityFailure>()
    for (entity in order) {
      // Tri updated_at ASC pour toutes les entités : les lignes sont poussées
      // de la plus ancienne à la plus récente.
      val dirty = SyncEntityOps.selectDirty(entity, db)
        .sortedBy { it.updatedAt }
      try {
        if (dirty.isEmpty()) continue
        // Envoi en blocs bornés.
        for (chunk in pushChunks(dirty)) {
          remote.push(entity, chunk)
          // The time is taken only after the host accepts the chunk. A chunk that throws is never
          // marked.
          val syncedAt = clock.now()
          db.transaction {
            chunk.forEach { remoteRow ->
              SyncEntityOps.markSynced(entity, db, remoteRow.id, remoteRow.updatedAt, syncedAt)
            }
          }
        }
      } catch (e: Throwable) {
        // Cancellation is rethrown so it stops the sync rather than being recorded as an entity
        // failure.
        if (e is CancellationException) throw e
        // Push échoué : les lignes du bloc restent dirty, le prochain sync les
        // renvoie. L'entité reste en failure, on continue.
        failures += EntityFailure(entity, e, dirty.size)
      }
    }
    return failures
  }

  private suspend fun pullEntities(order: List<EntityKind>): SyncResult =
    failuresToResult(pullCollecting(order))

  // Pull incrémental : d'abord une tentative de pull global via pullAll ;
  // à défaut, pull entité par entité avec un curseur propre à chaque table.
  private suspend fun pullCollecting(order: List<EntityKind>): List<EntityFailure> {
    val failures = mutableListOf<EntityFailure>()
    // With no stored row, the cursor starts at 0 and a full pull is requested.
    val globalSince = db.syncCursorQueries.getCursor(GLOBAL_CURSOR).executeAsOneOrNull() ?: 0L
    val global = try {
      remote.pullAll(globalSince)
    } catch (e: Throwable) {
      if (e is CancellationException) throw e
      // A failed pullAll ends the pull at once, with no per-entity fallback. The failure goes to
      // the first requested entity, or UserProfile when the list is empty, with 0 rows.
      return listOf(EntityFailure(order.firstOrNull() ?: EntityKind.UserProfile, e, 0))
    }
    if (global != null) {
      val now = clock.now()
      // This path applies every entity in pullOrder whatever was requested, with one transaction
      // per entity.
      for (entity in EntityKind.pullOrder) {
        val rows = global.rows[entity] ?: emptyList()
        try {
          db.transaction {
            rows.forEach { remoteRow -> applyOne(entity, remoteRow, now) }
          }
        } catch (e: Throwable) {
          if (e is CancellationException) throw e
          failures += EntityFailure(entity, e, rows.size)
        }
      }
      // Le curseur global n'avance que si toutes les entités ont été appliquées.
      if (failures.isEmpty() && global.cursor != globalSince) {
        db.syncCursorQueries.upsertCursor(GLOBAL_CURSOR, global.cursor)
      }
      return failures
    }
    for (entity in order) {
      var since = db.syncCursorQueries.getCursor(entity.tableName).executeAsOneOrNull() ?: 0L
      try {
        while (true) {
          val remotes = remote.pull(entity, since)
          if (remotes.isEmpty()) break
          val now = clock.now()
          db.transaction {
            remotes.forEach { remoteRow -> applyOne(entity, remoteRow, now) }
          }
          // Avec receivedSeq sur toutes les lignes : on avance par le max de seq.
          // Sinon on avance par le max updated_at. Le curseur n'avance qu'APRÈS le
          // commit du batch.
          val allHaveSeq = remotes.all { it.receivedSeq != null }
          // The non-null assertion holds because allHaveSeq was just checked.
          val newCursor = if (allHaveSeq) remotes.maxOf { it.receivedSeq!! }
          else remotes.maxOf { it.updatedAt }
          // En mode receivedSeq, un curseur au-delà de ce seuil est comparé comme 0.
          val effectiveSince = if (allHaveSeq && since > 100_000_000_000L) 0L else since
          // Stop when the page brings no newer cursor; otherwise a server returning the same page
          // would loop forever.
          if (newCursor <= effectiveSince) break
          db.syncCursorQueries.upsertCursor(entity.tableName, newCursor)
          since = newCursor
          val pageSize = remote.pullPageSize
          // Avec seq : continue par curseur tant que la page est PLEINE. Sinon : une seule page.
          if (!allHaveSeq || pageSize == null || remotes.size < pageSize) break
        }
      } catch (e: Throwable) {
        if (e is CancellationException) throw e
        // Isoler l'échec par entité : les pages déjà committées restent acquises
        // (le curseur est à jour jusqu'à la dernière page OK).
        failures += EntityFailure(entity, e, 0)
      }
    }
    return failures
  }

  /**
   * Applique une ligne distante selon la règle de conflit (updatedAt
   * local vs distant) puis la marque synchronisée.
   *
   * Règle de conflit :
   *  - ligne locale existante (quel que soit son état) plus récente que la
   *    distante (local.updatedAt > remote.updatedAt) → la distante est IGNORÉE ;
   *  - sinon (ligne absente, OU local.updatedAt ≤ remote.updatedAt) → on
   *    applique via [SyncEntityOps.applyRemote], puis on marque synced.
   *
   * Les exceptions remontent à la transaction appelante.
   */
  private fun applyOne(entity: EntityKind, remoteRow: RemoteRow, now: Long) {
    val local = SyncEntityOps.selectByIdAnyState(entity, db, remoteRow.id)
    // Conflit : modification locale plus récente que la distante → on garde le local.
    if (local != null && local.updatedAt > remoteRow.updatedAt) return
    // Order matter: apply first, then mark. applyRemote success → markSynced
    // guarantees we never mark an unapplied row.
    SyncEntityOps.applyRemote(entity, db, remoteRow)
    // syncedAt is the remote updatedAt here. Push uses clock.now() instead.
    SyncEntityOps.markSynced(entity, db, remoteRow.id, remoteRow.updatedAt, remoteRow.updatedAt)
  }

  companion object {
    /** Nombre max de lignes par requête push. */
    const val PUSH_CHUNK = 200

    /** Plafond de l'estimation de taille d'un bloc de push. */
    const val PUSH_MAX_BYTES = 1_200_000

    /** Clé pseudo-table du cursor serveur global dans sync_cursor. */
    const val GLOBAL_CURSOR = "__server"

    /**
     * Découpe [rows] en blocs bornés pour le push, sans dépasser [PUSH_CHUNK]
     * lignes ni [PUSH_MAX_BYTES] d'estimation par bloc. Une ligne seule plus
     * lourde que le seuil reste dans son propre bloc. L'ordre est conservé.
     * Le poids ≈ somme des longueurs des valeurs + frais par valeur et par ligne.
     */
    internal fun pushChunks(rows: List<RemoteRow>): List<List<RemoteRow>> {
      val chunks = mutableListOf<List<RemoteRow>>()
      var current = mutableListOf<RemoteRow>()
      var bytes = 0
      for (row in rows) {
        val weight = weightOf(row)
        // Bloc plein (bornes atteintes) et non vide : on ferme AVANT d'ajouter
        // la ligne suivante. Une ligne seule > seuil n'est jamais séparée.
        if (current.isNotEmpty() && (current.size >= PUSH_CHUNK || bytes + weight > PUSH_MAX_BYTES)) {
          chunks += current
          current = mutableListOf()
          bytes = 0
        }
        current += row
        bytes += weight
      }
      if (current.isNotEmpty()) chunks += current
      return chunks
    }

    private fun weightOf(row: RemoteRow): Int {
      // Null counts as 4 characters. Example: {"a": "hello", "b": null} gives (5+16)+(4+16)=41,
      // plus 160 = 201, or 402 as a tombstone.
      val valuesLen = row.payload.values.sumOf { (it?.toString()?.length ?: 4) + 16 }
      val base = valuesLen + 160
      // Les tombstones comptent double.
      return if (row.isDeleted) base * 2 else base
    }
  }
}
