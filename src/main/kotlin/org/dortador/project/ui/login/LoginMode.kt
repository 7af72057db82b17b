/*
 * Enum with two constants, Biometric and Password; declaration order fixes the order that values()
 * returns.
 */
package org.dortador.project.ui.login

enum class LoginMode {
    Biometric,
    Password,
}
