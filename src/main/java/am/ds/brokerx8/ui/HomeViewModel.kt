/*
 * Drives the home screen: it turns the debounced search text, the group and subgroup choice and
 * the "only in order" switch into a live catalog list, and follows the open order's id from
 * app.orders to its lines, totals, partner and credit. Each derived value is a StateFlow built
 * with flatMapLatest or map, so a change of order id cancels the old database queries and starts
 * new ones. View settings are written to the flow and to app.prefs together. Syncing runs in
 * viewModelScope, and _sync holds its state, which also blocks a second sync from starting while
 * one runs.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.data.PhotoFiles
import am.ds.brokerx8.data.SendOrdersWorker
import am.ds.brokerx8.data.SyncProgress
import am.ds.brokerx8.data.db.CatalogSearch
import am.ds.brokerx8.data.net.ApiException
import am.ds.brokerx8.data.net.BrokerSettings

import android.app.Application
import android.widget.Toast

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast requires the process Application to be BrokerApp; any other Application class
     * throws ClassCastException when the view model is created.
     */
    private val app = application as BrokerApp
    private val catalog = app.db.catalog()

    // ── Search / navigation ─────────────────────────────────────────────────
    val query = MutableStateFlow("")
    val group = MutableStateFlow<String?>(null)
    /**
     * selectGroup always clears this, so a subgroup chosen under one group is never searched
     * together with a different group.
     */
    val subgroup = MutableStateFlow<String?>(null)
    /** Выбранный товар (id товара либо null). */
    val selected = MutableStateFlow<Int?>(null)

    // ── Order ───────────────────────────────────────────────────────────────
    val currentOrder = app.orders.current
    /**
     * When the id changes, flatMapLatest drops the previous order's query; a null id gives null.
     * WhileSubscribed(5000) keeps the upstream alive for five seconds after the last collector
     * leaves, so a quick screen rebuild does not re-query.
     */
    val order = currentOrder.flatMapLatest { id ->
        if (id == null) flowOf(null) else app.db.orders().order(id)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * This one source feeds quantities, basket and the onlyInOrder filter on items, so they all
     * see the same lines.
     */
    private val lines = currentOrder.flatMapLatest { id ->
        if (id == null) flowOf(emptyList()) else app.db.orders().lines(id)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Quantities in the open order, keyed by item id. */
    val quantities = lines.map { ls -> ls.associate { it.itemId to it.quant } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    val basket = lines.map { ls -> ls.size to ls.sumOf { it.quant * it.price } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0 to 0.0)

    /**
     * This follows order rather than currentOrder, so the credit query restarts whenever the order
     * row emits, including a change of partner.
     */
    val credit = order.flatMapLatest { o ->
        if (o == null) flowOf(null) else app.db.orders().credit(o.partnerId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** Контрагент открытого заказа. */
    val orderPartner = order.flatMapLatest { o ->
        if (o == null) flowOf(null) else catalog.partner(o.partnerId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** Группы товаров открытого заказа. */
    val orderGroups = currentOrder.flatMapLatest { id ->
        if (id == null) flowOf(emptyList()) else app.db.orders().groupsOf(id)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Показать в каталоге только позиции открытого заказа. */
    val onlyInOrder = MutableStateFlow(false)

    // ── Catalog ─────────────────────────────────────────────────────────────
    @OptIn(ExperimentalCoroutinesApi::class)
    val items = combine(query.debounce(200), group, subgroup) { q, g, s -> Triple(q, g, s) }
        .flatMapLatest { (q, g, s) -> catalog.search(CatalogSearch.query(q, g, s)) }
        .combine(combine(onlyInOrder, quantities) { only, qty -> if (only) qty.keys else null }) { list, inOrder ->
            if (inOrder == null) list else list.filter { it.id in inOrder }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Курс пересчёта; сохраняется в настройках. */
    val currencyRate = MutableStateFlow(app.prefs.currencyRate)

    /**
     * The value is not checked; whatever is passed is shown at once and persisted.
     */
    fun setCurrencyRate(rate: Double) {
        currencyRate.value = rate
        app.prefs.currencyRate = rate
    }

    val groups = catalog.groups()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * With no group selected the list is empty and no subgroup query runs.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val subgroups = group.flatMapLatest { g ->
        if (g == null) flowOf(emptyList()) else catalog.subgroups(g)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val itemCount = catalog.itemCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
    val partnerCount = catalog.partnerCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // ── Sync ────────────────────────────────────────────────────────────────
    private val _sync = MutableStateFlow<SyncState>(SyncState.Idle)
    val sync: StateFlow<SyncState> = _sync
    /** Время последней синхронизации. */
    val lastSync = app.sync.lastSync

    /** Вид каталога; сохраняется в настройках. */
    val gridView = MutableStateFlow(app.prefs.gridView)

    /**
     * The flow is flipped first, and then the new value is copied to prefs, so both always hold
     * the same value.
     */
    fun toggleView() { gridView.value = !gridView.value; app.prefs.gridView = gridView.value }

    /** Число колонок плитки. */
    val gridColumns = MutableStateFlow(app.prefs.gridColumns)

    fun setColumns(value: Int) { gridColumns.value = value; app.prefs.gridColumns = value }

    /** Только Wi-Fi для загрузки фото. */
    val photosWifiOnly = MutableStateFlow(app.prefs.photosWifiOnly)

    fun togglePhotosWifiOnly() { photosWifiOnly.value = !photosWifiOnly.value; app.prefs.photosWifiOnly = photosWifiOnly.value }

    /**
     * Стереть каталог и фото и загрузить заново с сервера.
     */
    fun eraseAndReload() {
        // The same Running guard as syncNow; it stops the catalog from being wiped while a
        // download is filling it.
        if (_sync.value is SyncState.Running) return
        viewModelScope.launch {
            // Clearing the database and deleting files block, so they run on IO. listFiles returns
            // null when the folder is missing, and then nothing is deleted.
            withContext(Dispatchers.IO) {
                app.db.sync().clearCatalog()
                PhotoFiles.dir(app).listFiles()?.forEach { it.delete() }
            }
            // Resetting the last-sync time and clearing the group filter happen after the wipe and
            // before syncNow. This way the UI does not keep a group that no longer exists.
            app.sync.resetLastSync()
            selectGroup(null)
            syncNow()
        }
    }

    /** Флаг пользователя; false, если пользователь не вошёл. */
    val stopOnOverdue: Boolean
        get() {
            val user = app.prefs.user
            return user != null && user.stopOnOverdue
        }

    val settings: BrokerSettings? get() = app.prefs.user?.settings
    val login: String get() = app.prefs.user?.login.orEmpty()

    init {
        viewModelScope.launch {
            // A syncIntervalMin of 0 or less turns the age check off. For example, 30 minutes
            // gives 1,800,000 ms, and a lastSync older than that starts a sync. An empty catalog
            // starts one in any case.
            val staleMs = app.prefs.syncIntervalMin * 60_000L
            val stale = staleMs > 0 && System.currentTimeMillis() - app.prefs.lastSync > staleMs
            if (catalog.itemCountNow() == 0 || stale) syncNow()
        }
    }

    fun selectGroup(g: String?) { group.value = g; subgroup.value = null }

    fun setQuantity(itemId: Int, quant: Double) {
        // With no open order the call does nothing.
        val orderId = currentOrder.value ?: return
        viewModelScope.launch {
            // A non-null warning from the order store is shown as a long toast; the quantity
            // change itself is done inside setQuantity.
            val warning = app.orders.setQuantity(orderId, itemId, quant)
            if (warning != null) Toast.makeText(app, warning, Toast.LENGTH_LONG).show()
        }
    }

    /** Close the active order — back to just browsing the catalog. */
    fun closeOrder() { onlyInOrder.value = false; app.orders.setCurrent(null) }

    fun syncNow() {
        if (_sync.value is SyncState.Running) return
        viewModelScope.launch {
            // The first state is set before syncAll reports any progress, so the UI shows Running
            // at once and the guard above takes effect right away.
            _sync.value = SyncState.Running(SyncProgress("items"))
            // Флаг синхронизации держится на всё её время.
            app.syncRunning.value = true
            _sync.value = try {
                // Each progress report from syncAll replaces the Running state. Done is set only
                // after status refresh and queueing of order sending.
                val summary = app.sync.syncAll { _sync.value = SyncState.Running(it) }
                // Обновляем статусы заказов; ошибка не прерывает синхронизацию.
                runCatching { app.orders.refreshStatuses() }
                // Ставим отправку заказов в очередь.
                SendOrdersWorker.enqueue(app)
                SyncState.Done(summary)
            } catch (e: ApiException) {
                // HTTP 401 means the login session is gone and maps to SessionExpired. Any other
                // ApiException becomes Failed with its message.
                if (e.status == 401) SyncState.SessionExpired
                else SyncState.Failed(e.message.orEmpty())
            } catch (e: Exception) {
                // If an exception has no message, its class name is shown instead.
                SyncState.Failed(e.message ?: e.javaClass.simpleName)
            } finally {
                // The flag is cleared in finally, so success and failure both release it.
                app.syncRunning.value = false
            }
        }
    }
}
