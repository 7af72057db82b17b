/*
 * Runs LoginModel through its signup and login paths on an in-memory account store, counting calls
 * to the success callback. Each submit launches work in the test's own scope, so settle joins that
 * scope's children before the count or error message is checked. The helper passes no
 * authenticator, and the second test adds a serverLogin function that accepts only one password.
 */
package org.dortador.project.ui.login

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.createRepositories
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class LoginModelTest {
    private val repos: TeddRepositories = createRepositories(DatabaseDriverFactory(DatabaseDriverFactory.IN_MEMORY))

    /** Builds the model as the login screen does (desktop: no authenticator, no server). */
    private fun model(scope: CoroutineScope, onSuccess: () -> Unit) =
        LoginModel(repos.accounts, null, scope, onSuccess)

    private suspend fun CoroutineScope.settle() = this.coroutineContext.job.children.forEach { it.join() }

    @Test
    fun `first launch signs up, then the password logs in and a wrong one is refused`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        var logins = 0

        val signup = model(scope) { logins++ }
        signup.init()
        // With no account stored, init chooses the signup flow.
        assertEquals(LoginFlow.Signup, signup.flow)
        signup.editEmail("lea@exemple.com")
        signup.editPassword("motdepasse1")
        signup.editPasswordConfirm("motdepasse1")
        signup.submit()
        scope.settle()
        assertEquals(1, logins)

        // Next launch: the account exists, so the screen asks for the password.
        val login = model(scope) { logins++ }
        login.init()
        // Once an account exists, init switches to login and prefills the stored email.
        assertEquals(LoginFlow.Login, login.flow)
        assertEquals("lea@exemple.com", login.email)
        login.editPassword("mauvais")
        login.submit()
        scope.settle()
        // A refused password leaves the success count at 1 and sets the error message; the next
        // password edit clears it.
        assertEquals(1, logins)
        assertEquals("Mot de passe incorrect.", login.errorMessage)

        login.editPassword("motdepasse1")
        assertNull(login.errorMessage)
        login.submit()
        scope.settle()
        assertEquals(2, logins)
    }

    @Test
    fun `a password the device refuses but the server accepts logs in and becomes the local one`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The account is created directly through the repository, so the device holds only the
        // older password.
        repos.accounts.signup("lea@exemple.com", "ancien11")
        var logins = 0
        // The server knows the newer password, changed from another device.
        val model = LoginModel(repos.accounts, null, scope, { logins++ }, serverLogin = { _, pwd -> pwd == "nouveau1" })
        model.init()
        model.editPassword("nouveau1")
        model.submit()
        scope.settle()
        assertEquals(1, logins)
        // Without a server, the adopted password now works on the device and the old one no longer does.
        val local = model(scope) { logins++ }
        local.init()
        local.editPassword("ancien11")
        local.submit()
        scope.settle()
        // The old password is now refused locally and the newer one accepted, so a password the
        // server approves replaces the stored one.
        assertEquals(1, logins)
        local.editPassword("nouveau1")
        local.submit()
        scope.settle()
        assertEquals(2, logins)
    }
}
