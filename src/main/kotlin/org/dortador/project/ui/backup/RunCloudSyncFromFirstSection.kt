/*
 * Callback object that starts a cloud sync on the given backup data.
 */
package org.dortador.project.ui.backup

internal class RunCloudSyncFromFirstSection(
  private val receiver: BackupData,
) : () -> Unit {
  override fun invoke() {
    receiver.runCloudSync()
  }
}
