/*
 * Names the two admin tabs, Accounts and Site, as enum constants.
 */
package org.dortador.project.ui.admin

enum class AdminTab { Accounts, Site }
