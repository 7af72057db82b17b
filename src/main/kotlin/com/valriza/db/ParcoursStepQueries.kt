/*
 * Reads and writes rows of the parcours_step table through a SqlDriver, with soft deletion and
 * sync tracking. Each select comes in two forms: one takes a mapper that receives the sixteen
 * columns in SELECT order, and the other passes that mapper's values into the Parcours_step
 * constructor. Selects return Query objects that listen on the "parcours_step" table key. Every
 * write ends with notifyQueries on that same key, so those queries run again. Rows carry
 * updated_at and synced_at: selectDirty picks rows that were never synced or were edited since,
 * and markSynced stamps a row only if its updated_at has not moved past the value that was pushed.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl so callers can group several of these writes in one transaction, and so
 * each write can call notifyQueries to signal the table key.
 */
class ParcoursStepQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Builds a listening query over every row with is_deleted = 0, ordered by skill_id then
   * position, so the steps of one skill come out together and in sequence. The cursor lambda reads
   * columns by index in SELECT order. The !! on non-null columns throws NullPointerException if
   * the database holds NULL there. Summary, level_name, level_desc, project_id, deleted_at and
   * synced_at pass through as nullable.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    skill_id: String,
    code: String,
    kind: String,
    position: Long,
    title: String,
    summary: String?,
    planned_min: Long,
    level_name: String?,
    level_desc: String?,
    project_id: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-2_141_481_194, arrayOf("parcours_step"), driver, "ParcoursStep.sq",
      "selectAll",
      "SELECT parcours_step.id, parcours_step.skill_id, parcours_step.code, parcours_step.kind, parcours_step.position, parcours_step.title, parcours_step.summary, parcours_step.planned_min, parcours_step.level_name, parcours_step.level_desc, parcours_step.project_id, parcours_step.created_at, parcours_step.updated_at, parcours_step.is_deleted, parcours_step.deleted_at, parcours_step.synced_at FROM parcours_step WHERE is_deleted = 0 ORDER BY skill_id, position"
      , { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  })

  /**
   * Passes the Parcours_step constructor as the mapper, so the arguments must stay in the same
   * order as the selected columns.
   */
  public fun selectAll(): Query<Parcours_step> = selectAll { id, skill_id, code, kind, position,
      title, summary, planned_min, level_name, level_desc, project_id, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Parcours_step(
      id,
      skill_id,
      code,
      kind,
      position,
      title,
      summary,
      planned_min,
      level_name,
      level_desc,
      project_id,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Uses the same column mapping as selectAll but delegates to SelectBySkillQuery, which binds
   * skill_id as a parameter and also drops soft-deleted rows. Results are ordered by position
   * only, since every row shares the skill.
   */
  public fun <T : Any> selectBySkill(skill_id: String, mapper: (
    id: String,
    skill_id: String,
    code: String,
    kind: String,
    position: Long,
    title: String,
    summary: String?,
    planned_min: Long,
    level_name: String?,
    level_desc: String?,
    project_id: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectBySkillQuery(skill_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * The lambda parameter is named skill_id_ because skill_id already names the method argument;
   * the value that reaches Parcours_step is the one read from the row.
   */
  public fun selectBySkill(skill_id: String): Query<Parcours_step> = selectBySkill(skill_id) { id,
      skill_id_, code, kind, position, title, summary, planned_min, level_name, level_desc,
      project_id, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Parcours_step(
      id,
      skill_id_,
      code,
      kind,
      position,
      title,
      summary,
      planned_min,
      level_name,
      level_desc,
      project_id,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Looks up a live step by id through SelectByIdQuery. A soft-deleted row gives an empty result
   * here, whereas selectByIdAnyState still returns it.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    skill_id: String,
    code: String,
    kind: String,
    position: Long,
    title: String,
    summary: String?,
    planned_min: Long,
    level_name: String?,
    level_desc: String?,
    project_id: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * id_ avoids shadowing the id argument; the value passed on comes from the cursor.
   */
  public fun selectById(id: String): Query<Parcours_step> = selectById(id) { id_, skill_id, code,
      kind, position, title, summary, planned_min, level_name, level_desc, project_id, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Parcours_step(
      id_,
      skill_id,
      code,
      kind,
      position,
      title,
      summary,
      planned_min,
      level_name,
      level_desc,
      project_id,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Step du projet — un seul attendu.
   */
  public fun <T : Any> selectByProject(project_id: String?, mapper: (
    id: String,
    skill_id: String,
    code: String,
    kind: String,
    position: Long,
    title: String,
    summary: String?,
    planned_min: Long,
    level_name: String?,
    level_desc: String?,
    project_id: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByProjectQuery(project_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * Step du projet — un seul attendu.
   */
  public fun selectByProject(project_id: String?): Query<Parcours_step> = selectByProject(project_id)
      { id, skill_id, code, kind, position, title, summary, planned_min, level_name, level_desc,
      project_id_, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Parcours_step(
      id,
      skill_id,
      code,
      kind,
      position,
      title,
      summary,
      planned_min,
      level_name,
      level_desc,
      project_id_,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Selectionne contenu a pousser (jamais synchronise ou modifie depuis).
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    skill_id: String,
    code: String,
    kind: String,
    position: Long,
    title: String,
    summary: String?,
    planned_min: Long,
    level_name: String?,
    level_desc: String?,
    project_id: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-671_401_977, arrayOf("parcours_step"), driver, "ParcoursStep.sq",
      "selectDirty",
      "SELECT parcours_step.id, parcours_step.skill_id, parcours_step.code, parcours_step.kind, parcours_step.position, parcours_step.title, parcours_step.summary, parcours_step.planned_min, parcours_step.level_name, parcours_step.level_desc, parcours_step.project_id, parcours_step.created_at, parcours_step.updated_at, parcours_step.is_deleted, parcours_step.deleted_at, parcours_step.synced_at FROM parcours_step WHERE synced_at IS NULL OR synced_at < updated_at"
      , { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  })

  /**
   * Selectionne contenu a pousser (jamais synchronise ou modifie depuis).
   */
  public fun selectDirty(): Query<Parcours_step> = selectDirty { id, skill_id, code, kind, position,
      title, summary, planned_min, level_name, level_desc, project_id, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Parcours_step(
      id,
      skill_id,
      code,
      kind,
      position,
      title,
      summary,
      planned_min,
      level_name,
      level_desc,
      project_id,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Unlike selectById, the underlying query has no is_deleted filter, so a soft-deleted step is
   * still found, with is_deleted = 1 and its deleted_at.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    skill_id: String,
    code: String,
    kind: String,
    position: Long,
    title: String,
    summary: String?,
    planned_min: Long,
    level_name: String?,
    level_desc: String?,
    project_id: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByIdAnyStateQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * Wraps the mapper overload with the Parcours_step constructor, in the same way as the other
   * convenience selects.
   */
  public fun selectByIdAnyState(id: String): Query<Parcours_step> = selectByIdAnyState(id) { id_,
      skill_id, code, kind, position, title, summary, planned_min, level_name, level_desc,
      project_id, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Parcours_step(
      id_,
      skill_id,
      code,
      kind,
      position,
      title,
      summary,
      planned_min,
      level_name,
      level_desc,
      project_id,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Inserts a step with the thirteen given columns. is_deleted, deleted_at and synced_at are not
   * in the column list, so they take whatever defaults the table declares. Nullable arguments are
   * bound as SQL NULL.
   */
  public fun insert(
    id: String,
    skill_id: String,
    code: String,
    kind: String,
    position: Long,
    title: String,
    summary: String?,
    planned_min: Long,
    level_name: String?,
    level_desc: String?,
    project_id: String?,
    created_at: Long,
    updated_at: Long,
  ) {
    // The same key goes to execute and notifyQueries. 13 is the parameter count and must match
    // both the placeholders and the zero-based bind indexes 0 to 12 below.
    driver.execute(897_574_984, """
        |INSERT INTO parcours_step(id, skill_id, code, kind, position, title, summary, planned_min, level_name, level_desc, project_id, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          // Bind indexes follow the column-list order. Reordering the column list without
          // reordering these binds would store values in the wrong columns.
          bindString(0, id)
          bindString(1, skill_id)
          bindString(2, code)
          bindString(3, kind)
          bindLong(4, position)
          bindString(5, title)
          bindString(6, summary)
          bindLong(7, planned_min)
          bindString(8, level_name)
          bindString(9, level_desc)
          bindString(10, project_id)
          bindLong(11, created_at)
          bindLong(12, updated_at)
        }
    // Runs after the insert, telling every query listening on "parcours_step" (each select in this
    // class) to run again.
    notifyQueries(897_574_984) { emit ->
      emit("parcours_step")
    }
  }

  /**
   * Overwrites every editable column of the step matching id; id comes last because it binds to
   * the WHERE placeholder. is_deleted, created_at and synced_at are not touched, and the WHERE has
   * no is_deleted filter, so a soft-deleted step is edited too. A newer updated_at makes the row
   * dirty again for selectDirty.
   */
  public fun update(
    skill_id: String,
    code: String,
    kind: String,
    position: Long,
    title: String,
    summary: String?,
    planned_min: Long,
    level_name: String?,
    level_desc: String?,
    project_id: String?,
    updated_at: Long,
    id: String,
  ) {
    // Twelve parameters: eleven SET values, then the id in WHERE. An unknown id changes no row and
    // raises nothing here.
    driver.execute(1_242_521_176, """
        |UPDATE parcours_step
        |SET skill_id = ?, code = ?, kind = ?, position = ?, title = ?, summary = ?, planned_min = ?, level_name = ?, level_desc = ?, project_id = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 12) {
          bindString(0, skill_id)
          bindString(1, code)
          bindString(2, kind)
          bindLong(3, position)
          bindString(4, title)
          bindString(5, summary)
          bindLong(6, planned_min)
          bindString(7, level_name)
          bindString(8, level_desc)
          bindString(9, project_id)
          bindLong(10, updated_at)
          // Index 11 is the WHERE id placeholder; the SET values occupy indexes 0 to 10.
          bindString(11, id)
        }
    notifyQueries(1_242_521_176) { emit ->
      emit("parcours_step")
    }
  }

  /**
   * Keeps the row but sets is_deleted = 1, which hides it from selectAll, selectBySkill,
   * selectById and selectByProject, while selectDirty and selectByIdAnyState still see it. Raising
   * updated_at past synced_at is what puts the deletion in selectDirty: with synced_at = 100 and
   * updated_at = 150, the check 100 < 150 holds.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    // Three parameters in the order deleted_at, updated_at, id, matching binds 0, 1 and 2.
    driver.execute(-900_471_676,
        "UPDATE parcours_step SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?", 3) {
          // deleted_at is nullable, so a null argument stores NULL even though is_deleted becomes
          // 1.
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    // Notifies listeners so the live selects drop the row on their next run.
    notifyQueries(-900_471_676) { emit ->
      emit("parcours_step")
    }
  }

  /**
   * Restauration : remet is_deleted a 0, efface deleted_at et met a jour
   * updated_at, ce qui fait repasser le step dans selectDirty.
   */
  public fun restore(updated_at: Long, id: String) {
    // deleted_at is written as a literal NULL in the SQL, so only updated_at and id are bound.
    driver.execute(1_195_400_927,
        "UPDATE parcours_step SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?", 2)
        {
          // The row counts as dirty again only if this updated_at is above its synced_at; a
          // smaller or equal value leaves selectDirty's condition false.
          bindLong(0, updated_at)
          bindString(1, id)
        }
    // Listeners run again, so the restored step reappears in the selects that filter on is_deleted
    // = 0.
    notifyQueries(1_195_400_927) { emit ->
      emit("parcours_step")
    }
  }

  /**
   * Marque synchronise, seulement si updated_at n'a pas depasse la valeur
   * fournie (une modification plus recente reste a pousser).
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // Worked case: a step read by selectDirty with updated_at = 100 is pushed, and meanwhile an
    // edit sets updated_at = 120. markSynced(now, id, 100) then matches no row because 120 <= 100
    // is false, so synced_at stays old and the step is pushed again. With no edit, 100 <= 100
    // holds and synced_at is written.
    driver.execute(302_421_942,
        "UPDATE parcours_step SET synced_at = ? WHERE id = ? AND updated_at <= ?", 3) {
          // A null synced_at stores NULL, which keeps the row matched by the IS NULL branch of
          // selectDirty.
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    // The notification is sent even when the guard matched no row.
    notifyQueries(302_421_942) { emit ->
      emit("parcours_step")
    }
  }

  /**
   * A Query subclass that keeps skill_id and binds it on each execute, so runs after a
   * notification use the same value.
   */
  private inner class SelectBySkillQuery<out T : Any>(
    public val skill_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the "parcours_step" key, which every write in this class emits, so any insert,
     * update, softDelete, restore or markSynced triggers another run.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("parcours_step", listener = listener)
    }

    /**
     * Must use the same key as addListener, or the listener stays registered with the driver.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("parcours_step", listener = listener)
    }

    /**
     * Runs the statement with one bound parameter and reads the rows through the supplied cursor
     * mapper.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_976_911_663,
        """SELECT parcours_step.id, parcours_step.skill_id, parcours_step.code, parcours_step.kind, parcours_step.position, parcours_step.title, parcours_step.summary, parcours_step.planned_min, parcours_step.level_name, parcours_step.level_desc, parcours_step.project_id, parcours_step.created_at, parcours_step.updated_at, parcours_step.is_deleted, parcours_step.deleted_at, parcours_step.synced_at FROM parcours_step WHERE skill_id = ? AND is_deleted = 0 ORDER BY position""",
        mapper, 1) {
      bindString(0, skill_id)
    }

    /**
     * Label naming the .sq file and the query, returned when the query is printed.
     */
    override fun toString(): String = "ParcoursStep.sq:selectBySkill"
  }

  /**
   * Same structure as SelectBySkillQuery, filtering on id and is_deleted = 0.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("parcours_step", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("parcours_step", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_961_366_275,
        """SELECT parcours_step.id, parcours_step.skill_id, parcours_step.code, parcours_step.kind, parcours_step.position, parcours_step.title, parcours_step.summary, parcours_step.planned_min, parcours_step.level_name, parcours_step.level_desc, parcours_step.project_id, parcours_step.created_at, parcours_step.updated_at, parcours_step.is_deleted, parcours_step.deleted_at, parcours_step.synced_at FROM parcours_step WHERE id = ? AND is_deleted = 0""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ParcoursStep.sq:selectById"
  }

  /**
   * project_id is nullable, and its nullness changes the SQL text itself, as execute shows.
   */
  private inner class SelectByProjectQuery<out T : Any>(
    public val project_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("parcours_step", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("parcours_step", listener = listener)
    }

    /**
     * In SQL, = NULL never matches, so a null project_id switches the operator to IS. Binding NULL
     * then finds a live step with no project, while "p1" gives project_id = ?. Because the text
     * differs between the two forms, the key is null, so the driver does not reuse one prepared
     * statement for both. LIMIT 1 caps the result at one row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT parcours_step.id, parcours_step.skill_id, parcours_step.code, parcours_step.kind, parcours_step.position, parcours_step.title, parcours_step.summary, parcours_step.planned_min, parcours_step.level_name, parcours_step.level_desc, parcours_step.project_id, parcours_step.created_at, parcours_step.updated_at, parcours_step.is_deleted, parcours_step.deleted_at, parcours_step.synced_at FROM parcours_step WHERE project_id ${ if (project_id == null) "IS" else "=" } ? AND is_deleted = 0 LIMIT 1""",
        mapper, 1) {
      // A null project_id binds SQL NULL, which pairs with the IS form chosen above.
      bindString(0, project_id)
    }

    override fun toString(): String = "ParcoursStep.sq:selectByProject"
  }

  /**
   * The only query here that looks up a single id without an is_deleted condition.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("parcours_step", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("parcours_step", listener = listener)
    }

    /**
     * With WHERE id = ? alone, soft-deleted rows are returned with is_deleted = 1 and their
     * deleted_at.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(275_362_338,
        """SELECT parcours_step.id, parcours_step.skill_id, parcours_step.code, parcours_step.kind, parcours_step.position, parcours_step.title, parcours_step.summary, parcours_step.planned_min, parcours_step.level_name, parcours_step.level_desc, parcours_step.project_id, parcours_step.created_at, parcours_step.updated_at, parcours_step.is_deleted, parcours_step.deleted_at, parcours_step.synced_at FROM parcours_step WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ParcoursStep.sq:selectByIdAnyState"
  }
}
