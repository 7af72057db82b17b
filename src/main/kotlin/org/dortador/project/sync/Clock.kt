/*
 * Supplies the current time as a Long, so callers can pass a lambda.
 */
package org.dortador.project.sync

fun interface Clock {
    fun now(): Long
}
