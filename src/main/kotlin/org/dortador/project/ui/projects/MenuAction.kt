/*
 * Holds one menu entry: label, icon key, click callback, and optional danger flag.
 */
package org.dortador.project.ui.projects

internal class MenuAction(val label: String, val icon: String, val onClick: () -> Unit, val danger: Boolean = false)
