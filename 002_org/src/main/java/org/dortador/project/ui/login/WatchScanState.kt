package org.dortador.project.ui.login

/**
 * Private to this file. Unlike LoginScanState, it has no Failed state.
 */
private enum class WatchScanState { Idle, Scanning, Success }
