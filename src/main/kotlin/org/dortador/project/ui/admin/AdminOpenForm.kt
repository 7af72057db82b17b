/*
 * Names which admin form is open: none, the publish form, or the page form.
 */
package org.dortador.project.ui.admin

enum class AdminOpenForm { None, Publish, Page }
