package am.ds.brokerx8.data.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Bumping version needs a migration; otherwise opening an older file fails, since only versions 1
 * and 2 fall back to a destructive rebuild.
 */
@Database(
    entities = [ItemEntity::class, StockEntity::class, PartnerEntity::class, PhotoEntity::class,
        SyncBlockEntity::class, OrderEntity::class, OrderLineEntity::class, PaymentEntity::class],
    version = 7,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun catalog(): CatalogDao
    abstract fun orders(): OrderDao
    abstract fun payments(): PaymentDao
    abstract fun sync(): SyncDao

    companion object {
        /**
         * Each call builds a separate database instance, so callers should keep a single one.
         */
        fun open(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "broker.db")
                // Versions 1 and 2 have no migration path: all tables are dropped and rebuilt.
                .fallbackToDestructiveMigrationFrom(true, 1, 2)
                .build()
    }
}
