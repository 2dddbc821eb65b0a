/*
 * Repeats an order locally and reports the outcome through exactly one of three outputs.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.OrderRepository
import androidx.compose.runtime.MutableState

internal suspend fun repeatOrderTask(
    repository: OrderRepository,
    uuid: String,
    onRepeated: (String) -> Unit,
    noPartner: MutableState<Boolean>,
    repeated: MutableState<Pair<String, Int>?>
) {
    val result = repository.repeatLocal(uuid)
    // Null sets noPartner; ("n1", 0) calls onRepeated("n1"); ("n1", 2) is stored in repeated.
    when {
        result == null -> noPartner.value = true
        result.second == 0 -> onRepeated(result.first)
        else -> repeated.value = result
    }
}
