/*
 * Callback object that runs the backup data's cloud sync when invoked.
 */
package org.dortador.project.ui.backup

internal class RunCloudSyncFromSecondSection(
  private val receiver: BackupData,
) : () -> Unit {
  override fun invoke() {
    receiver.runCloudSync()
  }
}
