/*
 * Sealed outcomes of a login check: success carrying the Account, or one of three failure reasons.
 */
package org.dortador.project.db.repo

import com.valriza.db.Account

/**
 * 登入校驗的返回結果。
 */
sealed interface LoginResult {
    data class Success(val account: Account) : LoginResult
    data object NoSuchAccount : LoginResult
    data object WrongPassword : LoginResult
    data object BiometricNotEnrolled : LoginResult
}
