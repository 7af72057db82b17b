package org.dortador.project

/**
 * Nombre de versión de la app.
 */
public object TeddVersion {
    /**
     * Keep equal to APP_VERSION, which repeats this string.
     */
    public const val NAME: String = "3.27.0"
}
