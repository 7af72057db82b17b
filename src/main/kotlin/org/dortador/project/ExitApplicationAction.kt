/*
 * Adds an ApplicationScope extension that closes the whole application.
 */
package org.dortador.project

import androidx.compose.ui.window.ApplicationScope

/** Quits the application. */
internal fun ApplicationScope.exitApplicationAction() {
    exitApplication()
}
