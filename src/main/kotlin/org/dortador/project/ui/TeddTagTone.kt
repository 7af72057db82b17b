/*
 * Declares the eight fixed tone values of TeddTagTone, with no properties.
 */
package org.dortador.project.ui

enum class TeddTagTone { Neutral, Lime, Brand, Success, Warning, Danger, Public, Outline }
