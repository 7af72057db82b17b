/*
 * Holds a shared cursor threshold constant of one hundred billion.
 */
package org.dortador.project.sync

const val LEGACY_CURSOR_THRESHOLD = 100_000_000_000L
