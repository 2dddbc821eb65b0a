/*
 * Reads the catalogue and partner tables for the UI. Flow methods re-emit whenever an observed
 * table changes, while the suspend "Now" methods return a single snapshot. Search and partner
 * listing run caller-built SQL, so Room only re-runs them when a table listed in observedEntities
 * changes.
 */
package am.ds.brokerx8.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Transaction
import androidx.sqlite.db.SupportSQLiteQuery

import kotlinx.coroutines.flow.Flow

@Dao
interface CatalogDao {

    @Query("SELECT COUNT(*) FROM items") fun itemCount(): Flow<Int>
    @Query("SELECT COUNT(*) FROM items") suspend fun itemCountNow(): Int

    @Query("SELECT COUNT(*) FROM partners") fun partnerCount(): Flow<Int>

    /** Catalogue search reads items together with their display extras. */
    @Transaction
    @RawQuery(observedEntities = [ItemEntity::class, StockEntity::class, PhotoEntity::class])
    fun search(query: SupportSQLiteQuery): Flow<List<CatalogItem>>

    /**
     * The transaction keeps every read behind one ItemDetail consistent.
     */
    @Transaction
    @Query("SELECT * FROM items WHERE uuid = :id")
    fun item(id: Int): Flow<ItemDetail?>

    /**
     * Returns null when no item has this uuid.
     */
    @Query("SELECT * FROM items WHERE uuid = :id")
    suspend fun itemNow(id: Int): ItemEntity?

    @Query("SELECT DISTINCT grp FROM items WHERE grp IS NOT NULL ORDER BY grp")
    fun groups(): Flow<List<String>>

    /**
     * Given grp "A", this lists each distinct non-null subgroup of group A once, sorted.
     */
    @Query("SELECT DISTINCT subgrp FROM items WHERE subgrp IS NOT NULL " +
        "AND (:grp IS NULL OR grp = :grp) ORDER BY subgrp")
    fun subgroups(grp: String): Flow<List<String>>

    @Query("SELECT * FROM partners WHERE uuid = :id")
    fun partner(id: Int): Flow<PartnerEntity?>

    @Query("SELECT * FROM partners WHERE uuid = :id")
    suspend fun partnerNow(id: Int): PartnerEntity?

    @RawQuery(observedEntities = [PartnerEntity::class])
    fun partners(query: SupportSQLiteQuery): Flow<List<PartnerEntity>>
}
