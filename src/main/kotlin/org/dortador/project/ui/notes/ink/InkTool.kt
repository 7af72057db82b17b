/*
 * Names the two drawing tools; each stroke records which one made it.
 */
package org.dortador.project.ui.notes.ink

/**
 * Switching tool via pick resets width to that tool's default and swaps default ink and yellow.
 */
enum class InkTool { Pen, Highlighter }
