/*
 * Holds one dashboard period's label, string bounds, and mutable expense and income totals.
 */
package org.dortador.project.ui.finance

private data class DashBucket(val label: String, val start: String, val end: String, var expense: Long = 0, var income: Long = 0)
