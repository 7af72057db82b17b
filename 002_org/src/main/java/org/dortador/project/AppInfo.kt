package org.dortador.project

/**
 * Version actuelle de dortaDor.
 */
const val APP_VERSION: String = "3.22.1"
