/*
 * Room data access for the payment table: two Flow queries that re-emit lists newest first as rows
 * change, suspend lookups by state or uuid, an upsert, and deletes by uuid or by sent age.
 */
package am.ds.brokerx8.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface PaymentDao {
    @Query("SELECT * FROM payment ORDER BY createdAt DESC")
    fun all(): Flow<List<PaymentEntity>>

    @Query("SELECT * FROM payment WHERE partnerId=:partnerId ORDER BY createdAt DESC")
    fun ofPartner(partnerId: Int): Flow<List<PaymentEntity>>

    @Query("SELECT * FROM payment WHERE state=:state")
    suspend fun withState(state: String): List<PaymentEntity>

    @Query("SELECT * FROM payment WHERE uuid=:uuid")
    suspend fun paymentNow(uuid: String): PaymentEntity?

    @Upsert
    suspend fun upsert(payment: PaymentEntity)

    @Query("DELETE FROM payment WHERE uuid=:uuid")
    suspend fun delete(uuid: String)

    /**
     * Rows whose sentAt is null are never purged here, so unsent payments stay.
     */
    @Query("DELETE FROM payment WHERE sentAt IS NOT NULL AND sentAt < :before")
    suspend fun purgeSent(before: Long)
}
