package am.ds.brokerx8.data

import am.ds.brokerx8.data.db.AppDatabase
import am.ds.brokerx8.data.db.OrderEntity
import am.ds.brokerx8.data.db.OrderLineEntity

import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import java.io.File
import java.time.Instant
import java.time.ZoneId

import org.dhatim.fastexcel.Workbook

/** Orders with their lines as an .xlsx file, and sharing it through the system share sheet. */
object OrderExcel {
    private const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

    /** One row per line, each with its order's number, date and partner; AMD sums when [rate] is set. */
    fun write(
        context: Context,
        entries: List<Pair<OrderEntity, List<OrderLineEntity>>>,
        rate: Double,
        codes: Map<Int, String>,
    ): File {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        val file = File(dir, "orders-${System.currentTimeMillis()}.xlsx")
        val head = listOf("Order", "Date", "Partner", "Kind", "Item", "ADG code", "Barcode", "Name",
            "Quantity", "Base price", "Discount %", "Price", "Sum", "Comment") +
            if (rate > 0) listOf("Sum AMD") else emptyList()
        file.outputStream().use { out ->
            val wb = Workbook(out, "Broker", "1.0")
            val ws = wb.newWorksheet("Orders")
            head.forEachIndexed { c, h -> ws.value(0, c, h); ws.style(0, c).bold().set() }
            var r = 1
            for ((o, lines) in entries) {
                val date = Instant.ofEpochMilli(o.filledAt ?: o.createdAt).atZone(ZoneId.systemDefault()).toLocalDateTime()
                for (l in lines) {
                    ws.value(r, 0, o.ordnum ?: o.uuid)
                    ws.value(r, 1, date)
                    ws.style(r, 1).format("yyyy-mm-dd hh:mm").set()
                    ws.value(r, 2, o.partnerName)
                    ws.value(r, 3, o.kind)
                    ws.value(r, 4, l.itemId)
                    ws.value(r, 5, codes[l.itemId].orEmpty())
                    ws.value(r, 6, l.barcode)
                    ws.value(r, 7, l.name)
                    ws.value(r, 8, l.quant)
                    ws.value(r, 9, l.basePrice)
                    ws.value(r, 10, l.discount)
                    ws.value(r, 11, l.price)
                    ws.value(r, 12, l.quant * l.price)
                    ws.value(r, 13, l.comment)
                    if (rate > 0) ws.value(r, 14, l.quant * l.price * rate)
                    r++
                }
            }
            wb.finish()
        }
        return file
    }

    /** The ADG code of every item on the [entries]' lines, by item id. */
    fun codes(db: AppDatabase, entries: List<Pair<OrderEntity, List<OrderLineEntity>>>): Map<Int, String> {
        val codes = HashMap<Int, String>()
        for (ids in entries.flatMap { (_, lines) -> lines.map { it.itemId } }.distinct().chunked(500)) {
            val sql = "SELECT id, adgCode FROM items WHERE id IN (${ids.joinToString(",") { "?" }})"
            db.query(sql, ids.toTypedArray()).use { c ->
                while (c.moveToNext()) codes[c.getInt(0)] = c.getString(1)
            }
        }
        return codes
    }

    fun share(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType(XLSX)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, file.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
