package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.R
import am.ds.brokerx8.data.OrderRules
import am.ds.brokerx8.data.PhotoFiles
import am.ds.brokerx8.data.db.CatalogItem
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Catalog tab: toolbar, sync status, search and group filters, the items, the basket bar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(onLogout: () -> Unit, onSessionExpired: () -> Unit, onOpenOrder: (String) -> Unit, onNewOrder: () -> Unit) {
    // One view model a session: after signing in again, Home starts afresh rather than from the expired one.
    val vm: HomeViewModel = viewModel(key = (LocalContext.current.applicationContext as BrokerApp).prefs.token)
    var settings by rememberSaveable { mutableStateOf(false) }
    if (settings) {
        SettingsScreen(vm) { settings = false }
        return
    }
    val query by vm.query.collectAsStateWithLifecycle()
    val group by vm.group.collectAsStateWithLifecycle()
    val subgroup by vm.subgroup.collectAsStateWithLifecycle()
    val items by vm.items.collectAsStateWithLifecycle()
    val groups by vm.groups.collectAsStateWithLifecycle()
    val subgroups by vm.subgroups.collectAsStateWithLifecycle()
    val gridView by vm.gridView.collectAsStateWithLifecycle()
    val columns by vm.gridColumns.collectAsStateWithLifecycle()
    val sync by vm.sync.collectAsStateWithLifecycle()
    val selected by vm.selected.collectAsStateWithLifecycle()
    val order by vm.order.collectAsStateWithLifecycle()
    val quantities by vm.quantities.collectAsStateWithLifecycle()
    val unsent = rememberUnsent()
    val showStock = vm.settings?.showStock ?: true
    var menu by remember { mutableStateOf(false) }
    var erase by remember { mutableStateOf(false) }
    // Without a current order there is no quantity to show or set.
    val quantOf: (Int) -> Double? = { id -> if (order == null) null else quantities[id] ?: 0.0 }
    val shortOf: (CatalogItem) -> Number = { availability(it.quant, it.reserved, unsent[it.id]).shortBy }

    LaunchedEffect(sync) { if (sync is SyncState.SessionExpired) onSessionExpired() }

    val open = selected
    if (open != null && items.any { it.id == open }) {
        ItemViewer(vm, items, open, showStock, quantOf, shortOf)
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.tab_catalog)) },
                actions = {
                    IconButton(onClick = ToggleViewAction(vm)) {
                        if (gridView) Icon(Icons.Default.ViewList, stringResource(R.string.home_view_list))
                        else Icon(Icons.Default.GridView, stringResource(R.string.home_view_grid))
                    }
                    // Steps through 2, 3 and 4 columns; 0 (never set) fits as many as the width allows.
                    if (gridView) IconButton(onClick = { vm.setColumns(if (columns in 2..3) columns + 1 else 2) },
                        content = HomeScreenSingletons.columnsIcon)
                    IconButton(onClick = SyncNowAction(vm), enabled = sync !is SyncState.Running,
                        content = HomeScreenSingletons.syncIcon)
                    IconButton(onClick = { menu = true }, content = HomeScreenSingletons.moreIcon)
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(text = HomeScreenSingletons.settingsTitle, leadingIcon = HomeScreenSingletons.settingsIcon,
                            onClick = { menu = false; settings = true })
                        DropdownMenuItem(text = HomeScreenSingletons.eraseLabel, leadingIcon = HomeScreenSingletons.deleteSweepIcon,
                            onClick = { menu = false; erase = true })
                        DropdownMenuItem(text = HomeScreenSingletons.logoutLabel, leadingIcon = HomeScreenSingletons.logoutIcon,
                            onClick = { menu = false; onLogout() })
                    }
                },
            )
        },
        bottomBar = { BasketBar(vm, onOpenOrder) },
        floatingActionButton = {
            if (order == null) ExtendedFloatingActionButton(text = HomeScreenSingletons.orderNewLabel,
                icon = HomeScreenSingletons.addIcon, onClick = onNewOrder)
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            SyncLine(vm, sync)
            OutlinedTextField(
                value = query,
                onValueChange = { vm.query.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                label = HomeScreenSingletons.searchLabel,
                leadingIcon = HomeScreenSingletons.searchIcon,
                trailingIcon = if (query.isEmpty()) null else {
                    { IconButton(onClick = { vm.query.value = "" }, content = HomeScreenSingletons.clearSearchIcon) }
                },
                singleLine = true,
            )
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(horizontal = 12.dp)) {
                item { FilterChip(group == null, { vm.selectGroup(null) }, { Text(stringResource(R.string.home_all_groups)) }) }
                items(groups) { g ->
                    FilterChip(g == group, { if (g == group) vm.selectGroup(null) else SelectGroupAction(vm)(g) }, { Text(g) })
                }
            }
            if (subgroups.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(horizontal = 12.dp)) {
                items(subgroups) { s ->
                    FilterChip(s == subgroup, { vm.subgroup.value = if (s == subgroup) null else s }, { Text(s) })
                }
            }
            // Room below the last row, so that the New order button leaves it reachable.
            val fabRoom = PaddingValues(bottom = if (order == null) 80.dp else 0.dp)
            if (gridView) LazyVerticalGrid(
                if (columns > 0) GridCells.Fixed(columns) else GridCells.Adaptive(150.dp),
                Modifier.fillMaxSize().padding(horizontal = 4.dp),
                contentPadding = fabRoom,
            ) {
                val content = GridItemContent(items, showStock, quantOf, shortOf, vm)
                items(items.size, GridItemsKey({ it.id }, items), GridItemsSpan({ _, _ -> GridItemSpan(1) }, items),
                    GridItemsContentType(GridItemsDefaultKey, items)) { content(this, it) }
            } else LazyColumn(Modifier.fillMaxSize(), contentPadding = fabRoom) {
                val content = ListItemContent(items, showStock, quantOf, shortOf, vm)
                items(items.size, ListItemsKey({ it.id }, items), ListItemsContentType(ListItemsDefaultKey, items)) { content(this, it) }
            }
        }
    }

    if (erase) {
        AlertDialog(
            onDismissRequest = { erase = false },
            title = HomeScreenSingletons.eraseLabel,
            text = { Row(content = HomeScreenSingletons.eraseConfirmLabel) },
            confirmButton = { TextButton(onClick = { erase = false; vm.eraseAndReload() }, content = HomeScreenSingletons.yesLabel) },
            dismissButton = { TextButton(onClick = { erase = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** Progress of the running sync, its result, or when the last one finished. */
@Composable
private fun SyncLine(vm: HomeViewModel, sync: SyncState) {
    val lastSync by vm.lastSync.collectAsStateWithLifecycle()
    val itemCount by vm.itemCount.collectAsStateWithLifecycle()
    val partnerCount by vm.partnerCount.collectAsStateWithLifecycle()
    val style = MaterialTheme.typography.bodySmall
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        when (sync) {
            is SyncState.Running -> {
                val p = sync.progress
                Text(stringResource(R.string.home_sync_running, p.dataset, p.done, p.total), style = style)
                if (p.total > 0) LinearProgressIndicator({ p.done.toFloat() / p.total }, Modifier.fillMaxWidth())
                else LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            is SyncState.Done -> {
                val s = sync.summary
                Text(stringResource(R.string.home_sync_done, s.items, s.partners, s.photosDownloaded), style = style)
                if (s.photosWaitForWifi) Text(stringResource(R.string.home_sync_wifi), style = style)
            }
            is SyncState.Failed -> Text(stringResource(R.string.home_sync_failed, sync.message), style = style,
                color = MaterialTheme.colorScheme.error)
            else -> Text(
                if (lastSync == 0L) stringResource(R.string.home_never_synced)
                else stringResource(R.string.home_last_sync,
                    SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(Date(lastSync)), itemCount, partnerCount),
                style = style,
            )
        }
    }
}

/** The current order: partner, lines and total, its terms or credit problem, open and close. */
@Composable
private fun BasketBar(vm: HomeViewModel, onOpenOrder: (String) -> Unit) {
    val order by vm.order.collectAsStateWithLifecycle()
    val o = order ?: return
    val basket by vm.basket.collectAsStateWithLifecycle()
    val credit by vm.credit.collectAsStateWithLifecycle()
    val partner by vm.orderPartner.collectAsStateWithLifecycle()
    val groups by vm.orderGroups.collectAsStateWithLifecycle()
    val onlyInOrder by vm.onlyInOrder.collectAsStateWithLifecycle()
    val rate by vm.currencyRate.collectAsStateWithLifecycle()
    val problem = partner?.let { OrderRules.check(it, groups, vm.stopOnOverdue) }
    Surface(tonalElevation = 3.dp) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f).clickable { onOpenOrder(o.uuid) }) {
                    Text(o.partnerName, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(stringResource(R.string.home_basket, basket.first,
                        listOfNotNull(money(basket.second), amd(basket.second, rate)).joinToString(" · ")))
                }
                FilterChip(onlyInOrder, { vm.onlyInOrder.value = !onlyInOrder }, HomeScreenSingletons.onlyInOrderLabel)
                IconButton(onClick = CloseOrderAction(vm), content = HomeScreenSingletons.basketCloseIcon)
            }
            if (problem != null) Text(termsProblemText(problem), color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
            credit?.takeIf { it.over }?.let {
                Text(stringResource(R.string.credit_over, money(it.maxCredit)), color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** The cached photo of an item, or a placeholder while there is none. */
@Composable
private fun ItemPhoto(id: Int, version: String?, modifier: Modifier, scale: ContentScale = ContentScale.Crop) {
    val context = LocalContext.current
    // Photos are downloaded after their rows are stored: read again when a sync ends.
    val syncing by (context.applicationContext as BrokerApp).syncRunning.collectAsStateWithLifecycle()
    val bitmap by produceState<ImageBitmap?>(null, id, version, syncing) {
        value = withContext(Dispatchers.IO) {
            PhotoFiles.file(context, id, version)?.takeIf { it.exists() }
                ?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }
        }
    }
    val b = bitmap
    if (b != null) Image(b, null, modifier, contentScale = scale)
    else Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
        Icon(Icons.Default.Image, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Stock left and, when more is committed than that, the shortfall. */
@Composable
private fun ItemStock(item: CatalogItem, short: Double) {
    Text(stringResource(R.string.home_stock, qty(item.quant ?: 0.0)), style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
    StockWarning(short, open = true)
}

@Composable
fun GridCard(item: CatalogItem, showStock: Boolean, quant: Double?, short: Double, onQuantity: (Double) -> Unit, onOpen: () -> Unit) {
    Card(onClick = onOpen, modifier = Modifier.padding(4.dp).fillMaxWidth()) {
        ItemPhoto(item.id, item.photo, Modifier.fillMaxWidth().aspectRatio(1f))
        Column(Modifier.padding(8.dp)) {
            Text(item.name, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(money(item.price), fontWeight = FontWeight.Bold)
            if (showStock) ItemStock(item, short)
            if (quant != null) QuantityControl(quant, onQuantity, Modifier.padding(top = 4.dp))
        }
    }
}

@Composable
fun ListRow(item: CatalogItem, showStock: Boolean, quant: Double?, short: Double, onQuantity: (Double) -> Unit, onOpen: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ItemPhoto(item.id, item.photo, Modifier.size(56.dp))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(item.name, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(money(item.price), fontWeight = FontWeight.Bold)
            if (showStock) ItemStock(item, short)
        }
        if (quant != null) QuantityControl(quant, onQuantity)
    }
}

/** Photos of the shown items, one page each: pinch to zoom, swipe to the next item, swipe up to type a quantity. */
@Composable
private fun ItemViewer(vm: HomeViewModel, items: List<CatalogItem>, selected: Int, showStock: Boolean,
                       quantOf: (Int) -> Double?, shortOf: (CatalogItem) -> Number) {
    val ids = items.map { it.id }
    val pager = rememberPagerState(ids.indexOf(selected).coerceAtLeast(0)) { ids.size }
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val enlarged = remember { derivedStateOf { scale.floatValue > 1f } }
    val typing = remember { mutableStateOf(false) }
    val currentQuantOf = rememberUpdatedState(quantOf)
    BackHandler { vm.selected.value = null }
    // A new page starts unzoomed and becomes the selected item.
    LaunchedEffect(pager.currentPage) {
        scale.floatValue = 1f
        offset.value = Offset.Zero
        ids.getOrNull(pager.currentPage)?.let { vm.selected.value = it }
    }
    // The list may change under the viewer (a sync, a filter): stay on the selected item.
    LaunchedEffect(ids) { ids.indexOf(vm.selected.value).takeIf { it >= 0 && it != pager.currentPage }?.let { scrollToPage(pager, it) } }

    val item = items.getOrNull(pager.currentPage) ?: return
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { vm.selected.value = null }) { Icon(Icons.Default.Close, stringResource(R.string.back)) }
                Text(item.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 2,
                    overflow = TextOverflow.Ellipsis)
            }
            HorizontalPager(
                pager,
                // Clipped, so that a zoomed photo leaves the header and its close button in view.
                Modifier.weight(1f).fillMaxWidth().clipToBounds().pointerInput(enlarged.value, ids,
                    zoomedPhotosDragHandler(enlarged, ids, pager, currentQuantOf, typing)),
                userScrollEnabled = !enlarged.value,
            ) { page ->
                val current = page == pager.currentPage
                // The gestures sit on a box of their own: the photo inside swaps its placeholder for
                // the image when the file is read, which would drop a gesture under way.
                Box(
                    Modifier.fillMaxSize()
                        .pointerInput(current) { if (current) awaitEachGesture { zoomGestures(scale, offset) } }
                        .graphicsLayer {
                            if (current) {
                                scaleX = scale.floatValue; scaleY = scale.floatValue
                                translationX = offset.value.x; translationY = offset.value.y
                            }
                        }
                ) { ItemPhoto(ids[page], items[page].photo, Modifier.fillMaxSize(), ContentScale.Fit) }
            }
            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                Text(item.barcode, style = MaterialTheme.typography.bodySmall)
                Text(money(item.price), fontWeight = FontWeight.Bold)
                if (showStock) ItemStock(item, shortOf(item).toDouble())
                quantOf(item.id)?.let { q -> QuantityControl(q, { vm.setQuantity(item.id, it) }, Modifier.padding(top = 4.dp)) }
            }
        }
    }
    if (typing.value) {
        QuantityDialog(quantOf(item.id) ?: 0.0) { value ->
            typing.value = false
            value?.let { vm.setQuantity(item.id, it) }
        }
    }
}
