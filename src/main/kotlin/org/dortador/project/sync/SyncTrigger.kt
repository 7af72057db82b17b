/*
 * Serializable set of sync trigger kinds: manual, automatic, or boot catch-up.
 */
package org.dortador.project.sync

import kotlinx.serialization.Serializable

@Serializable
enum class SyncTrigger { Manual, Auto, BootCatchup }
