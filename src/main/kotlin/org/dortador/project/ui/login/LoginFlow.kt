/*
 * Enum with two constants, Login and Signup; declaration order sets their ordinals, 0 and 1.
 */
package org.dortador.project.ui.login

enum class LoginFlow { Login, Signup }
