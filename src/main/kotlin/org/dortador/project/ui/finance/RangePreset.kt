package org.dortador.project.ui.finance

/** Labelled range preset; [daysBack] may be null. */
private data class RangePreset(val label: String, val daysBack: Int?)
