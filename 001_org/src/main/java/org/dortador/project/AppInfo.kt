/*
 * Declares the application version string as a public top-level constant.
 */
package org.dortador.project

public const val APP_VERSION: String = "3.26.0"
