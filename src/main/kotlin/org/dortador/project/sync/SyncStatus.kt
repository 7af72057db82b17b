/*
 * Three sync states (idle, syncing, error) modeled as data-less singleton objects.
 */
package org.dortador.project.sync

sealed interface SyncStatus { data object Idle : SyncStatus; data object Syncing : SyncStatus; data object Error : SyncStatus }
