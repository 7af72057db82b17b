/*
 * Three relations tabs, each paired with its French display label.
 */
package org.dortador.project.ui.relations

enum class RelTab(val label: String) { Board("Tableau de bord"), People("Personnes"), Links("Liens") }
