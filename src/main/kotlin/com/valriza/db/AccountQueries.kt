/*
 * Wraps each SQL statement on the account table in a method on one SqlDriver. Reads return Query
 * objects that run their SQL only when executed and map each cursor row by column position. Writes
 * run at once and then notify listeners keyed on "account", so any Query observed through
 * addListener is told to re-run. Each read has a generic overload taking a per-column mapper, and
 * a plain overload that builds Account from it.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class AccountQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * COUNT(*) always yields one non-null row, so the !! cannot trip; an empty table gives 0.
   */
  public fun count(): Query<Long> = Query(-111842240, arrayOf("account"), driver, "Account.sq",
      "count", "SELECT COUNT(*) FROM account") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Columns are read by index 0 to 6 in SELECT order; only last_login_at may be null, so it alone
   * skips the !!.
   */
  public fun <T : Any> getCurrent(mapper: (
    id: String,
    email: String,
    password_hash: String,
    salt: String,
    biometric_enrolled: Long,
    created_at: Long,
    last_login_at: Long?,
  ) -> T): Query<T> = Query(276903090, arrayOf("account"), driver, "Account.sq", "getCurrent",
      """SELECT account.id, account.email, account.password_hash, account.salt, account.biometric_enrolled, account.created_at, account.last_login_at FROM account LIMIT 1""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)
    )
  }

  /**
   * LIMIT 1 means this yields at most one Account even when several rows exist.
   */
  public fun getCurrent(): Query<Account> = getCurrent { id, email, password_hash, salt,
      biometric_enrolled, created_at, last_login_at ->
    Account(
      id,
      email,
      password_hash,
      salt,
      biometric_enrolled,
      created_at,
      last_login_at
    )
  }

  public fun <T : Any> selectByEmail(email: String, mapper: (
    id: String,
    email: String,
    password_hash: String,
    salt: String,
    biometric_enrolled: Long,
    created_at: Long,
    last_login_at: Long?,
  ) -> T): Query<T> = SelectByEmailQuery(email) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)
    )
  }

  /**
   * Naming the lambda parameter email_ keeps it from shadowing the email parameter bound into the
   * WHERE clause.
   */
  public fun selectByEmail(email: String): Query<Account> = selectByEmail(email) { id, email_,
      password_hash, salt, biometric_enrolled, created_at, last_login_at ->
    Account(
      id,
      email_,
      password_hash,
      salt,
      biometric_enrolled,
      created_at,
      last_login_at
    )
  }

  public fun insert(
    id: String,
    email: String,
    password_hash: String,
    salt: String,
    biometric_enrolled: Long,
    created_at: Long,
  ) {
    // Placeholders bind by zero-based index and 6 is the parameter count; last_login_at is not
    // written here.
    driver.execute(998641064, """
        |INSERT INTO account(id, email, password_hash, salt, biometric_enrolled, created_at)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, id)
          bindString(1, email)
          bindString(2, password_hash)
          bindString(3, salt)
          bindLong(4, biometric_enrolled)
          bindLong(5, created_at)
        }
    notifyQueries(998641064) { emit ->
      emit("account")
    }
  }

  public fun markBiometricEnrolled(id: String) {
    // Stores 1 in the Long biometric_enrolled column as the enrolled flag; an id with no matching
    // row updates nothing.
    driver.execute(1965877889, """UPDATE account SET biometric_enrolled = 1 WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1965877889) { emit ->
      emit("account")
    }
  }

  public fun updateLastLogin(last_login_at: Long?, id: String) {
    driver.execute(261875099, """UPDATE account SET last_login_at = ? WHERE id = ?""", 2) {
          // A null last_login_at binds SQL NULL, clearing the stored time.
          bindLong(0, last_login_at)
          bindString(1, id)
        }
    notifyQueries(261875099) { emit ->
      emit("account")
    }
  }

  public fun updateCredentials(
    email: String,
    password_hash: String,
    salt: String,
    id: String,
  ) {
    // Besides replacing email, hash and salt, this also sets biometric_enrolled to 1.
    driver.execute(616317988, """UPDATE account SET email = ?, password_hash = ?, salt = ?, biometric_enrolled = 1 WHERE id = ?""", 4) {
          bindString(0, email)
          bindString(1, password_hash)
          bindString(2, salt)
          bindString(3, id)
        }
    notifyQueries(616317988) { emit ->
      emit("account")
    }
  }

  /**
   * A parameterised read needs its own Query subclass so the bound email is kept and listeners
   * attach to the account table.
   */
  private inner class SelectByEmailQuery<out T : Any>(
    public val email: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("account", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("account", listener = listener)
    }

    /**
     * Runs afresh on each execution, binding email to the single placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1010292506, """SELECT account.id, account.email, account.password_hash, account.salt, account.biometric_enrolled, account.created_at, account.last_login_at FROM account WHERE email = ?""", mapper, 1) {
      bindString(0, email)
    }

    override fun toString(): String = "Account.sq:selectByEmail"
  }
}
