/*
 * Abstracts a suspending connect to a Supabase URL with an anon key, plus disconnect.
 */
package org.dortador.project.ui.settings

/**
 * 建立 Supabase 连接。
 */
interface SupabaseConnector {
    val isConnected: Boolean
    val currentUrl: String
    suspend fun connect(url: String, anonKey: String): String?
    fun disconnect()
}
