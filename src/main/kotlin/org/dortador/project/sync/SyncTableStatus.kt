package org.dortador.project.sync

data class SyncTableStatus(
    val entity: EntityKind,
    val pending: Int,
    val total: Int,
    val lastOkAt: Long?,
    val lastError: String?,
    /** Conteo del servidor (Supabase) para detectar "gaps" local vs server. null = sin conteo. */
    val remoteCount: Long? = null,
) {
    /** total local − total server. 0 = paridad; >0 = faltan filas en el servidor; <0 = sobran / no locales. */
    val gap: Long? get() = remoteCount?.let { total - it }
    /**
     * An unknown remote count never hurts health; total 10 with remoteCount 12 gives gap −2,
     * unhealthy.
     */
    val healthy: Boolean get() = pending == 0 && lastError == null && (gap == null || gap == 0L)
}
