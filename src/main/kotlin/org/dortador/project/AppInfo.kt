/*
 * Holds the app version name as a compile-time string constant.
 */
package org.dortador.project

const val APP_VERSION: String = "3.27.0"
