/*
 * Row count and size in kilobytes measured for one backup domain.
 */
package org.dortador.project.ui.backup

data class BackupDomainStats(val domain: BackupDomain, val rowCount: Int, val sizeKb: Int)
