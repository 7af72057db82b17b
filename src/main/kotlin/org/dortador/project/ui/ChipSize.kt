/*
 * Defines the two chip size values, Sm and Md, as a closed set.
 */
package org.dortador.project.ui

enum class ChipSize { Sm, Md }
