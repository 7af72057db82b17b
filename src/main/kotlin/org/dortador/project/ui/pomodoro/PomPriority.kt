/*
 * Defines five priority levels, each with a value from 1 to 5, a French label and an icon name.
 * The color getter maps each level to a theme token and can only be read inside composition.
 */
package org.dortador.project.ui.pomodoro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import org.dortador.project.ui.TeddTokens

enum class PomPriority(val value: Long, val label: String, val icon: String) {
    Urgent(1, "Urgente", "flame"),
    Critical(2, "Critique", "spark"),
    High(3, "Haute", "arrow-up"),
    Medium(4, "Moyenne", "more"),
    Low(5, "Faible", "arrow-down");

    val color: Color
        @Composable
        @ReadOnlyComposable
        get() = when (this) {
            Urgent   -> TeddTokens.danger
            Critical -> TeddTokens.warning
            High     -> TeddTokens.modFocus
            Medium   -> TeddTokens.inkMuted
            Low      -> TeddTokens.inkSubtle
        }

    companion object {
        /**
         * Any value outside 1..5, such as 0 or 7, falls back to Medium instead of failing.
         */
        fun fromValue(v: Long): PomPriority =
            entries.firstOrNull { it.value == v } ?: Medium
    }
}
