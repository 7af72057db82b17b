/*
 * Keeps the device's single account in TeddDatabase through accountQueries, with every query run
 * on Dispatchers.Default. Signup and adopt hash the password with a fresh salt from PasswordHasher
 * and store both. Password login re-hashes the given password with the stored salt to check it.
 * Biometric login only succeeds once a password login has set the enrolled flag.
 */
package org.dortador.project.db.repo

import com.valriza.db.Account
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.dortador.project.auth.PasswordHasher
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

/**
 * One-user-per-device account handling.
 */
class AccountRepository(private val db: TeddDatabase) {

    /**
     * Returns null instead of throwing when getCurrent finds no row.
     */
    suspend fun current(): Account? = withContext(Dispatchers.Default) {
        db.accountQueries.getCurrent().executeAsOneOrNull()
    }

    suspend fun hasAccount(): Boolean = withContext(Dispatchers.Default) {
        db.accountQueries.count().executeAsOne() > 0L
    }

    /**
     * Any existing row makes signup return AlreadyHasAccount without touching the stored
     * credentials.
     */
    suspend fun signup(email: String, password: String): SignupResult = withContext(Dispatchers.Default) {
        if (db.accountQueries.count().executeAsOne() > 0L) {
            return@withContext SignupResult.AlreadyHasAccount
        }
        // A new salt for each account means equal passwords give different hashes, and the stored
        // salt lets verify rebuild the hash later.
        val salt = PasswordHasher.randomSalt()
        val hash = PasswordHasher.hash(password, salt)
        val id = newId("acc")
        val now = nowMillis()
        db.accountQueries.insert(id, email, hash, salt, 1L, now)
        // Records signup time as the first login.
        db.accountQueries.updateLastLogin(now, id)
        SignupResult.Success
    }

    /**
     * Claim or rotate the account's email+password. Handles two cases:
     *
     *  1. Account row already exists → `UPDATE` it with the new
     *     credentials, keyed by the current account id.
     *  2. No account exists yet → `INSERT` a new account row.
     *
     * Returns the account now holding [email], or null if none does.
     */
    suspend fun adopt(email: String, password: String): Account? = withContext(Dispatchers.Default) {
        val salt = PasswordHasher.randomSalt()
        val hash = PasswordHasher.hash(password, salt)
        val now = nowMillis()
        val current = db.accountQueries.getCurrent().executeAsOneOrNull()
        if (current != null) {
            db.accountQueries.updateCredentials(email, hash, salt, current.id)
            db.accountQueries.updateLastLogin(now, current.id)
        } else {
            db.accountQueries.insert(
                newId("acc"),
                email,
                hash,
                salt,
                1L,
                now,
            )
        }
        // Re-reading by email returns the row as written; in the update branch last login gets the
        // same timestamp twice.
        db.accountQueries.selectByEmail(email).executeAsOneOrNull()?.also {
            db.accountQueries.updateLastLogin(now, it.id)
        }
    }

    suspend fun loginWithPassword(email: String, password: String): LoginResult = withContext(Dispatchers.Default) {
        val account = db.accountQueries.selectByEmail(email).executeAsOneOrNull()
            ?: return@withContext LoginResult.NoSuchAccount
        // Verify hashes the given password with the row's stored salt and compares the result to
        // the stored hash.
        if (!PasswordHasher.verify(password, account.salt, account.password_hash)) {
            return@withContext LoginResult.WrongPassword
        }
        db.accountQueries.updateLastLogin(nowMillis(), account.id)
        // 0L means not enrolled; a successful password login turns enrollment on so later
        // loginWithBiometric calls pass.
        if (account.biometric_enrolled == 0L) {
            db.accountQueries.markBiometricEnrolled(account.id)
        }
        LoginResult.Success(account)
    }

    suspend fun loginWithBiometric(): LoginResult = withContext(Dispatchers.Default) {
        val account = db.accountQueries.getCurrent().executeAsOneOrNull()
            ?: return@withContext LoginResult.NoSuchAccount
        // Biometric login checks only the enrolled flag of the getCurrent row, with no credential
        // input.
        if (account.biometric_enrolled == 0L) {
            return@withContext LoginResult.BiometricNotEnrolled
        }
        db.accountQueries.updateLastLogin(nowMillis(), account.id)
        LoginResult.Success(account)
    }
}
