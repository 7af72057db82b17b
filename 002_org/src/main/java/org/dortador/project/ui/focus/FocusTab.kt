/*
 * Names the three tab choices; declaration order fixes each value's ordinal.
 */
package org.dortador.project.ui.focus

enum class FocusTab {
    Today,
    History,
    Review,
}
