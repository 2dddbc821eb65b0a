package am.ds.brokerx8.data

import am.ds.brokerx8.data.db.AppDatabase
import am.ds.brokerx8.data.db.PartnerEntity
import am.ds.brokerx8.data.db.PaymentEntity
import am.ds.brokerx8.data.net.Api
import am.ds.brokerx8.data.net.ApiException
import am.ds.brokerx8.data.net.PaymentDto
import android.content.Context
import java.util.UUID

/**
 * Платежи покупателей: сохраняет платёж локально и ставит его в очередь отправки.
 */
class PaymentRepository(
    private val context: Context,
    private val db: AppDatabase,
    private val api: Api,
) {
    private val dao = db.payments()

    /** Записывает платёж покупателя и запускает фоновую отправку. */
    suspend fun add(partner: PartnerEntity, amount: Double, comment: String): String {
        // The same uuid is sent on every attempt, including after retry().
        val uuid = UUID.randomUUID().toString()
        dao.upsert(
            PaymentEntity(
                uuid = uuid,
                partnerId = partner.id,
                partnerName = partner.name,
                amount = amount,
                comment = comment.trim().take(100),
                createdAt = System.currentTimeMillis(),
            )
        )
        SendOrdersWorker.enqueue(context)
        return uuid
    }

    /** Удаляет ещё не отправленную запись. Уже отправленную не трогаем. */
    suspend fun delete(uuid: String) {
        val p = dao.paymentNow(uuid) ?: return
        // Both "queued" and "failed" rows may be deleted.
        if (p.state != "sent") dao.delete(uuid)
    }

    /** Повторяет неудачную отправку: возвращает платёж в очередь. */
    suspend fun retry(uuid: String) {
        val p = dao.paymentNow(uuid) ?: return
        if (p.state == "failed") {
            dao.upsert(p.copy(state = "queued"))
            SendOrdersWorker.enqueue(context)
        }
    }

    /**
     * Отправляет все платежи в очереди. Возвращает число отправленных.
     * @throws ApiException при любой ошибке сервера, кроме ответа с кодом 400
     */
    suspend fun sendQueued(): Int {
        var sent = 0
        for (p in dao.withState("queued")) {
            try {
                val r = api.sendPayment(
                    PaymentDto(
                        uuid = p.uuid,
                        partnerId = p.partnerId,
                        amount = p.amount,
                        comment = p.comment.ifBlank { null },
                    )
                )
                val ordered = r.rows
                    .mapNotNull { it.ordnum ?: it.orderId?.toString() }
                    .joinToString(", ")
                // If the response names no orders, the earlier order list is kept rather than
                // blanked.
                dao.upsert(
                    p.copy(state = "sent", sentAt = System.currentTimeMillis(),
                           orders = ordered.ifEmpty { p.orders })
                )
                // сразу освежим долг покупателя в локальной базе
                if (!r.duplicate) {
                    // The debt is refreshed only for a non-duplicate response; a missing debt is
                    // stored as 0.0.
                    db.catalog().partnerNow(p.partnerId)?.let {
                        db.sync().upsertPartners(listOf(it.copy(debt = r.debt ?: 0.0)))
                    }
                }
                sent++
            } catch (e: ApiException) {
                // A 400 is final for this payment: it becomes "failed" with the server message and
                // is sent again only after retry().
                if (e.status == 400) {
                    dao.upsert(p.copy(state = "failed", error = e.message))
                } else {
                    // Any status other than 400 aborts the loop and skips the purge below;
                    // payments already sent stay "sent", and the rest stay "queued" for the next
                    // run.
                    throw e  // прочие ошибки прерывают всю отправку
                }
            }
        }
        // удаляем отправленные платежи старше 60 дней
        dao.purgeSent(System.currentTimeMillis() - 60L * 24 * 60 * 60_000)
        return sent
    }
}
