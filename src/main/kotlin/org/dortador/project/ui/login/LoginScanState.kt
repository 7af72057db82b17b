/*
 * Defines the four states a login scan can report, including failure.
 */
package org.dortador.project.ui.login

enum class LoginScanState { Idle, Scanning, Success, Failed }
