/*
 * Stores assets and their valuation history through the generated SQLDelight queries, running each
 * write on Dispatchers.Default. The observe functions re-emit full lists whenever their tables
 * change. create and recordValuation share the rule that a supplied value also produces a history
 * row, so value and valuedAt on the asset follow the latest recorded valuation.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Asset
import com.valriza.db.Asset_valuation
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

/**
 * Repositorio de patrimonio (activos + su historial de valuaciones).
 *
 * Registrar una valuación nueva agrega la fila al historial y actualiza el valor
 * y la fecha de valuación del activo.
 */
class AssetRepository(private val db: TeddDatabase) {

    /**
     * Emits the whole result list again each time the underlying query is notified of a change.
     */
    fun observeAll(): Flow<List<Asset>> =
        db.assetQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    fun observeValuations(): Flow<List<Asset_valuation>> =
        db.assetValuationQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    @OptIn(kotlin.uuid.ExperimentalUuidApi::class)
    suspend fun create(
        name: String,
        kind: String,
        currency: String = "XOF",
        value: Long? = null,
        purchasePrice: Long? = null,
        acquiredDate: String? = null,
        note: String? = null,
        orderIndex: Long = 0,
        id: String = newId("as"),
    ): String = withContext(Dispatchers.Default) {
        val now = nowMillis()
        val hasValue = value != null
        // valuedAt is only set when an initial value exists; with value = null the asset starts
        // with no valuation date.
        val valuedAt = if (hasValue) TODAY_ISO else null
        db.assetQueries.insert(
            id, name.trim(), kind, currency,
            value,
            purchasePrice,
            acquiredDate, valuedAt,
            note?.ifBlank { null }, 0L, orderIndex,
            now, now,
        )
        // Writes the first history row, which also rewrites the asset's value and date, dated
        // TODAY_ISO.
        if (value != null) recordValuation(id, value, TODAY_ISO, null)
        id
    }

    suspend fun update(
        id: String, name: String, kind: String, currency: String,
        value: Long?, purchasePrice: Long?, acquiredDate: String?,
        valuedAt: String?, note: String?, archived: Boolean, orderIndex: Long,
    ) = withContext(Dispatchers.Default) {
        // Unlike recordValuation, this overwrites value and valuedAt directly and adds no history
        // row.
        db.assetQueries.update(
            name.trim(), kind, currency,
            value,
            purchasePrice,
            acquiredDate, valuedAt,
            note?.ifBlank { null }, if (archived) 1L else 0L,
            orderIndex, nowMillis(), id,
        )
    }

    /** Registra una valuación nueva (historial + valuación del activo). */
    @OptIn(kotlin.uuid.ExperimentalUuidApi::class)
    suspend fun recordValuation(assetId: String, value: Long, date: String = TODAY_ISO, note: String? = null) = withContext(Dispatchers.Default) {
        val now = nowMillis()
        db.assetValuationQueries.insert(
            newId("av"), assetId, date,
            value, note?.ifBlank { null },
            now, now,
        )
        // Overwrites the asset's current value and date with this entry even when date is earlier
        // than its existing valuation date.
        db.assetQueries.updateValue(value, date, now, assetId)
    }

    suspend fun softDelete(id: String) = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // Passes the same timestamp to both timestamp parameters of the query.
        db.assetQueries.softDelete(now, now, id)
    }
}
