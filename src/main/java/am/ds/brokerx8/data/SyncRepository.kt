/*
 * Brings the local Room database in line with the server, one dataset at a time in a fixed order:
 * items, stock, partners, then photos. For each dataset it sends the stored per-block hashes and
 * applies the changed and removed blocks it gets back. Each dataset goes through the generic sync,
 * which receives lambdas that map rows to entities. After the metadata is written, the round
 * records a timestamp and may download photo files. It skips that download when the Wi-Fi-only
 * preference is set and the device is not on Wi-Fi or Ethernet. A mutex makes concurrent rounds
 * run one after another, never overlapping.
 */
package am.ds.brokerx8.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import am.ds.brokerx8.data.db.AppDatabase
import am.ds.brokerx8.data.db.ItemEntity
import am.ds.brokerx8.data.db.PartnerEntity
import am.ds.brokerx8.data.db.PhotoEntity
import am.ds.brokerx8.data.db.StockEntity
import am.ds.brokerx8.data.db.SyncBlockEntity
import am.ds.brokerx8.data.db.SyncDao
import am.ds.brokerx8.data.net.Api
import am.ds.brokerx8.data.net.ApiException
import am.ds.brokerx8.data.net.ItemRow
import am.ds.brokerx8.data.net.PartnerRow
import am.ds.brokerx8.data.net.PhotoRow
import am.ds.brokerx8.data.net.StockRow
import androidx.room.withTransaction
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

/**
 * Downloads dataset by dataset: block hashes go up, changed blocks come down
 * and replace the local rows.
 */
class SyncRepository(
    private val context: Context,
    private val api: Api,
    private val db: AppDatabase,
    private val prefs: Prefs,
) {
    private val dao: SyncDao = db.sync()
    /**
     * Held for the whole of syncOnce, so the block table and photo directory are only changed by
     * one round at a time.
     */
    private val running = Mutex()

    /** Wall-clock of the last completed round. */
    private val _lastSync = MutableStateFlow(prefs.lastSync)
    /**
     * Read-only view of the timestamp, seeded from prefs when the repository is built.
     */
    val lastSync: StateFlow<Long> = _lastSync

    /**
     * Clears both the stored and the observed value so observers see 0 at once; stored block
     * hashes are left untouched.
     */
    fun resetLastSync() {
        prefs.lastSync = 0L
        _lastSync.value = 0L
    }

    /**
     * Runs a full round (metadata, then photos for anything new). Concurrent
     * callers wait their turn; each runs its own round.
     */
    suspend fun syncAll(progress: (SyncProgress) -> Unit = {}): SyncSummary =
        running.withLock { syncOnce(progress) }

    /**
     * api.me() runs first, so if it throws, nothing is synced. Each dataset commits on its own, so
     * an exception in a later dataset leaves earlier ones applied and lastSync unchanged.
     */
    private suspend fun syncOnce(progress: (SyncProgress) -> Unit): SyncSummary {
        prefs.user = api.me()

        progress(SyncProgress("items"))
        val i = sync<ItemRow>(
            dataset = "items",
            rowSerializer = ItemRow.serializer(),
            deleteRows = { dao.deleteItems(it) },
            insertRows = { blockIdx, rows ->
                dao.upsertItems(rows.map {
                    // Search text is the lowercased join of name, barcode, group code, adg code
                    // and id, e.g. "Milk 123 ..." becomes "milk 123 ...". blockIdx is stored so
                    // the rows can later be deleted by block number.
                    ItemEntity(it.id, it.name, it.barcode, it.groupCode, it.group,
                        it.subgroup, it.price, it.priceRet, it.vat, it.unit,
                        lower("${it.name} ${it.barcode} ${it.groupCode} ${it.adgCode} ${it.id}"),
                        blockIdx, it.adgCode)
                })
            },
        )

        progress(SyncProgress("stock"))
        val s = sync<StockRow>(
            dataset = "stock",
            rowSerializer = StockRow.serializer(),
            deleteRows = { dao.deleteStock(it) },
            insertRows = { b, rows -> dao.upsertStock(rows.map { StockEntity(it.itemId, it.quant, b, it.reserved) }) },
        )

        progress(SyncProgress("partners"))
        val p = sync<PartnerRow>(
            dataset = "partners",
            rowSerializer = PartnerRow.serializer(),
            deleteRows = { dao.deletePartners(it) },
            insertRows = { b, rows ->
                dao.upsertPartners(rows.map {
                    // Missing vatCode, phone and address become "" so the word "null" never enters
                    // the search text.
                    PartnerEntity(it.id, it.name, it.vatCode, it.discount, it.address, it.phone, it.debt,
                        lower("${it.name} ${it.vatCode ?: ""} ${it.phone ?: ""} ${it.address ?: ""}"),
                        b, it.maxCredit, it.waiting,
                        OrderRules.encodeTerms(it.terms), OrderRules.encodeOverdue(it.overdue))
                })
            },
        )

        progress(SyncProgress("photos"))
        val ph = sync<PhotoRow>(
            dataset = "photos",
            rowSerializer = PhotoRow.serializer(),
            deleteRows = { dao.deletePhotos(it) },
            insertRows = { b, rows -> dao.upsertPhotos(rows.map { PhotoEntity(it.itemId, it.version, b) }) },
        )

        // Set before photos are fetched, so a photo failure still leaves the round marked
        // complete.
        prefs.lastSync = System.currentTimeMillis()
        _lastSync.value = prefs.lastSync

        // If connectivity cannot be read, onWifi returns false and photos are skipped while the
        // preference is on.
        val skipPhotos = prefs.photosWifiOnly && !onWifi()
        return SyncSummary(
            changedBlocks = i.first + s.first + p.first + ph.first,
            items = i.second,
            partners = p.second,
            photosDownloaded = if (skipPhotos) 0 else downloadPhotos(progress),
            photosWaitForWifi = skipPhotos,
        )
    }

    /**
     * One dataset round: the delta is dropped and the changed blocks' rows
     * inserted inside a single transaction, after which the block hashes advance.
     * Returns (changed blocks, total rows).
     */
    private suspend fun <T> sync(
        dataset: String,
        rowSerializer: KSerializer<T>,
        deleteRows: suspend (List<Int>) -> Unit,
        insertRows: suspend (block: Int, rows: List<T>) -> Unit,
    ): Pair<Int, Int> {
        // Block numbers are sent as string keys mapped to their last stored hash.
        val local = dao.blocks(dataset).associate { it.number.toString() to it.hash }
        val delta = api.sync(dataset, local, rowSerializer)
        val changed = delta.changed
        val removed = delta.removed
        // Delete, insert and hash update share one transaction, so hashes never advance without
        // their rows. Changed [3,7] and removed [9] delete the rows of blocks 3, 7 and 9, insert
        // new rows for 3 and 7, drop block 9's record and store new hashes for 3 and 7.
        db.withTransaction {
            (changed.map { it.number } + removed).chunked(500)
                .forEach { deleteRows(it) }
            changed.forEach { blk -> insertRows(blk.number, blk.rows) }
            removed.chunked(500).forEach { dao.deleteBlocks(dataset, it) }
            dao.upsertBlocks(changed.map { SyncBlockEntity(dataset, it.number, it.hash) })
        }
        // Row total comes from the server response, not from counting local rows.
        return changed.size to delta.totalRows
    }

    /**
     * Removes photo files no longer listed, then fetches those not yet on
     * disk, 4 in flight. Returns how many were saved now.
     */
    private suspend fun downloadPhotos(progress: (SyncProgress) -> Unit): Int =
        withContext(Dispatchers.IO) {
            val dir = PhotoFiles.dir(context)
            val wanted = dao.allPhotos()
            val keep = wanted.map { PhotoFiles.name(it.itemId, it.version) }.toHashSet()
            // Any file not matching a wanted name is removed, including leftover .part files; a
            // null listing skips cleanup.
            dir.listFiles()?.forEach { if (it.name !in keep) it.delete() }

            // Computed after cleanup, so only photos absent under their current version are
            // fetched.
            val missing = wanted.filter { !File(dir, PhotoFiles.name(it.itemId, it.version)).exists() }
            if (missing.isEmpty()) return@withContext 0

            val done = AtomicInteger(0)
            val downloaded = AtomicInteger(0)
            // Caps concurrent downloads at four.
            val gate = Semaphore(4)
            progress(SyncProgress("photos", 0, missing.size))
            coroutineScope {
                missing.map { photo ->
                    async {
                        gate.withPermit {
                            // A 401 is rethrown, which cancels the sibling downloads through
                            // coroutineScope. Other ApiExceptions skip just that photo, and
                            // non-API exceptions still propagate.
                            try {
                                val bytes = api.photo(photo.itemId)
                                val target = File(dir, PhotoFiles.name(photo.itemId, photo.version))
                                val tmp = File(dir, "${target.name}.part")
                                tmp.writeBytes(bytes)
                                // Writing to a temp file and then renaming means a target name
                                // only appears once its bytes are complete; a failed rename
                                // discards the temp file uncounted.
                                if (tmp.renameTo(target)) downloaded.incrementAndGet() else tmp.delete()
                            } catch (e: ApiException) {
                                if (e.status == 401) throw e // auth died — stop everything
                                // other API errors: skip this photo
                            }
                            // done counts attempts, including skipped photos, while downloaded
                            // counts only saved files.
                            progress(SyncProgress("photos", done.incrementAndGet(), missing.size))
                        }
                    }
                }.awaitAll()
            }
            downloaded.get()
        }

    private fun onWifi(): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // Ethernet counts as Wi-Fi for the photo preference.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Locale.ROOT keeps case folding the same on every device locale.
     */
    private fun lower(text: String): String = text.lowercase(Locale.ROOT)

    /**
     * Same strings as the dataset names passed to sync in syncOnce.
     */
    companion object {
        const val ITEMS = "items"
        const val PARTNERS = "partners"
        const val PHOTOS = "photos"
        const val STOCK = "stock"
    }
}
