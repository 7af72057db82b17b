package org.dortador.project.ui.login

/**
 * Unlike LoginScanState, it has no Failed state.
 */
internal enum class WatchScanState { Idle, Scanning, Success }
