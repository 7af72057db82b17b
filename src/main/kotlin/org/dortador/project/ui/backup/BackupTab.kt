/*
 * Lists the backup screen's tabs, each carrying a lookup key, a French display label and an icon
 * name.
 */
package org.dortador.project.ui.backup

enum class BackupTab(val key: String, val label: String, val icon: String) {
  Overview("overview", "Vue d'ensemble", "home"),
  History("history", "Historique", "clock"),
  Tables("tables", "Tables", "list"),
  Export("export", "Exporter", "arrow-down"),
  Modules("modules", "Modules inclus", "category"),
  Supabase("supabase", "Supabase", "settings"),
}
