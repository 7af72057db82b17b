/*
 * Lists three visibility states, Private, Draft and Public, with no behavior attached.
 */
package org.dortador.project.ui

enum class TeddVisibility { Private, Draft, Public }
