package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.R
import am.ds.brokerx8.data.OrderRules
import am.ds.brokerx8.data.db.OrderEntity
import am.ds.brokerx8.data.db.OrderLineEntity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows an order's lines, a banner for limit or stock problems, and dialogs for price, bonus and
 * confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderScreen(
    order: OrderEntity,
    isReturnDoc: Boolean,
    readOnly: Boolean,
    app: BrokerApp,
    onBack: () -> Unit,
    onOpenLine: (Long) -> Unit,
    onAddLine: () -> Unit,
    onChangeItem: () -> Unit
) {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  // collectAsState starts from an empty list. Until the first emission, the top-bar actions for
  // lines stay hidden and no shortages are computed.
  val lines by app.repo.observeLines(order.id).collectAsState(initial = emptyList())
  var showPrices by remember { mutableStateOf(false) }
  var showQty by remember { mutableStateOf(false) }
  var editingPrice by remember { mutableStateOf<OrderLineEntity?>(null) }
  var priceInput by remember { mutableStateOf("") }
  var editingBonus by remember { mutableStateOf<OrderLineEntity?>(null) }
  var confirmOpen by remember { mutableStateOf(false) }
  // allLines and stock also start empty, so the first check and bonusPool run before any data
  // arrives.
  val allLines by app.repo.observeAllLines().collectAsState(initial = emptyList())
  val stock by app.repo.observeStock().collectAsState(initial = emptyList())

  // Проверка остатков
  val problem =
    OrderRules.check(order, lines, allLines, stock)

  // Пул бонусов
  val bonusPool = OrderRules.bonusPool(order, lines, allLines)

  // Дефицит по строке: считается только для документов с учётом остатков и не для возврата
  val shortageFor = remember(order, isReturnDoc, bonusPool) {
    { line: OrderLineEntity ->
      if (order.countsStock && !isReturnDoc) {
        // With no stock row for the item, availability gets null quant and reserved. An item with
        // no bonus entry passes a null pool.
        val st = stock.find { it.itemId == line.itemId }
        availability(st?.quant, st?.reserved, bonusPool[line.itemId]).shortBy
      } else 0.0
    }
  }

  // Maps line id to its shortage, so lines sharing an id keep only the last value.
  val shortageById = lines.associate { line ->
    line.id to shortageFor(line)
  }

  // Hard mode: объём заказа (totalMinor) > лимит клиента.
  val isHardBlock = order.totalMinor > order.customerLimitMinor

  // Save is allowed when there is no problem, when the order total is over the customer limit, or
  // when any line is short. Example: totalMinor 150000 against customerLimitMinor 100000 makes
  // isHardBlock true whatever the problem type is.
  val canSave = problem.type == OrderRules.ProblemType.NONE || isHardBlock || shortageById.values.any { it > 0 }

  var saveEnabled by remember { mutableStateOf(false) }

  // Restarts whenever the problem type or canSave changes. Each restart clears saveEnabled and
  // sets it again only after 1500 ms, so a change arriving within that window resets the wait.
  LaunchedEffect(problem.type, canSave) {
    saveEnabled = false
    delay(1500)
    saveEnabled = true
  }

  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text(stringResource(if (isReturnDoc) R.string.return_title else R.string.order_title)) },
        navigationIcon = {
          IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
        },
        actions = {
          if (lines.isNotEmpty()) {
            IconButton(onClick = {
              scope.launch {
                // Runs in the screen's composition scope, so the call is cancelled if the screen
                // leaves composition.
                app.repo.onConfirmBonus(order, lines)
              }
            }) { Icon(Icons.Filled.Check, contentDescription = null) }
          }
          if (!isReturnDoc && !readOnly && lines.isNotEmpty()) {
            // Confirmation from the top bar is offered only for editable, non-return orders that
            // have lines.
            IconButton(onClick = { confirmOpen = true }) { Icon(Icons.Filled.Done, contentDescription = null) }
          }
          IconButton(onClick = { showQty = true }) { Icon(Icons.AutoMirrored.Filled.List, contentDescription = null) }
        }
      )
    },
    bottomBar = {
      // ── Плашка ошибки/дефицита ───────────────────────────────────────────
      Surface(tonalElevation = 3.dp) {
        Column(Modifier.padding(NJ.md)) {
          // Only the first matching branch shows. Any problem from OrderRules.check hides the
          // stock shortage banner, so that banner appears only when the problem type is NONE.
          when {
            problem.type != OrderRules.ProblemType.NONE -> {
              // The limit is kept in minor units and divided as an Int, so the cents are dropped.
              // Example: 123456 shows as 1234.
              Text(
                stringResource(R.string.err_over_balance, order.customerLimitMinor.toInt() / 100),
                style = MaterialTheme.typography.bodyMedium
              )
              Row(horizontalArrangement = Arrangement.spacedBy(NJ.xs)) {
                Button(onChangeItem) {
                  Text(stringResource(R.string.start_fix))
                }
                OutlinedButton({ }) {
                  Text(stringResource(R.string.change_client))
                }
              }
            }
            shortageById.values.any { it > 0 } -> {
              Text(
                stringResource(R.string.err_over_stock, 0),
                style = MaterialTheme.typography.bodyMedium
              )
              Row(horizontalArrangement = Arrangement.spacedBy(NJ.xs)) {
                Button(onChangeItem) {
                  Text(stringResource(R.string.start_fix))
                }
                OutlinedButton({ confirmOpen = true }) {
                  Text(stringResource(R.string.confirm_title))
                }
              }
            }
          }
        }
      }
    },
    floatingActionButton = {
      FloatingActionButton(onClick = { app.speech.listen(ctx) { v -> onAddLine() } }) {
        Icon(painterResource(R.drawable.ic_mic), stringResource(R.string.voice_search))
      }
    }
  ) { pad ->
    Column(
      Modifier
        .fillMaxSize()
        .padding(pad)
        .padding(8.dp)) {

        // ── Шапка ────────────────────────────────────────────────────────────
        OrderHeader(
          order = order,
          onChangeCustomer = { },
          onChangeAgent = { },
          onPickImage = { },
          readOnly = readOnly
        )

        Spacer(Modifier.height(6.dp))

        // ── Таблица ──────────────────────────────────────────────────────────
        LazyColumn(
          modifier = Modifier.weight(0.5f).fillMaxWidth().padding(6.dp),
          verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
          // LazyColumn requires unique keys, so two lines with the same id throw at runtime.
          items(lines, key = { it.id }) { line ->
            OrderLineRow(
              line,
              showQty,
              readOnly,
              stock) {}
          }
        }
      }
  }

  // ── Диалог цены ──────────────────────────────────────────────────────────
  if (editingPrice != null && !readOnly) {
    // Shown only while a line is being edited and the screen is not read-only.
    AlertDialog(
      onDismissRequest = { editingPrice = null },
      title = { Text(stringResource(R.string.edit_price)) },
      text = {
        OutlinedTextField(priceInput, { priceInput = it }, label = { Text(stringResource(R.string.price)) })
      },
      confirmButton = {
        TextButton({ priceInput.toDoubleOrNull()?.let { v -> }; editingPrice = null }) {
          Text(stringResource(android.R.string.ok))
        }
      },
      dismissButton = { TextButton({ editingPrice = null }) { Text(stringResource(android.R.string.cancel)) } }
    )
  }

  // ── Диалог бонуса ────────────────────────────────────────────────────────
  if (editingBonus != null && !readOnly) {
    // editingBonus is checked non-null by the enclosing if. An item with no pool entry counts as
    // 0.0, and toInt truncates the shown limit, so 2.9 displays as 2.
    val pool = bonusPool[editingBonus!!.itemId] ?: 0.0
    AlertDialog(
      onDismissRequest = { editingBonus = null },
      title = { Text(stringResource(R.string.bonusZero)) },
      text = { Text(stringResource(R.string.bonus_limit, pool.toInt())) },
      confirmButton = {
        TextButton({ 
          }) { Text(stringResource(R.string.set_zero)) }
      },
      dismissButton = { TextButton({ editingBonus = null }) { Text(stringResource(android.R.string.cancel)) } }
    )
  }

  // ── Диалог подтверждения ──────────────────────────────────────────────────
  if (confirmOpen) {
    AlertDialog(
      onDismissRequest = { confirmOpen = false },
      title = { Text(stringResource(R.string.confirm_title)) },
      text = { Text(stringResource(R.string.confirm_msg)) },
      confirmButton = {
        TextButton({
          confirmOpen = false
        }) { Text(stringResource(android.R.string.ok)) }
      },
      dismissButton = { TextButton({ confirmOpen = false }) { Text(stringResource(android.R.string.cancel)) } }
    )
  }
}

data class TableCol(val id: String, val visible: Boolean)

/**
 * Arguments are positional and must follow WidthData's parameter order. Swapping either list
 * silently assigns a column to the wrong field. pos, art and vat start hidden.
 */
val DEFAULT_COLS = WidthData(
    TableCol("nom", true), TableCol("price", true), TableCol("unit", true),
    TableCol("qty", true), TableCol("sum", true), TableCol("bonus", true),
    TableCol("firm", true), TableCol("var", true), TableCol("pos", false),
    TableCol("art", false), TableCol("vat", false)
)

/**
 * One column per field, each with a short id and a visibility flag. Note that the variant field
 * uses the id "var".
 */
class WidthData(
    val nom: TableCol = TableCol("nom", true),
    val price: TableCol = TableCol("price", true),
    val unit: TableCol = TableCol("unit", true),
    val qty: TableCol = TableCol("qty", true),
    val sum: TableCol = TableCol("sum", true),
    val bonus: TableCol = TableCol("bonus", true),
    val firm: TableCol = TableCol("firm", true),
    val variant: TableCol = TableCol("var", true),
    val pos: TableCol = TableCol("pos", false),
    val art: TableCol = TableCol("art", false),
    val vat: TableCol = TableCol("vat", false)
)
