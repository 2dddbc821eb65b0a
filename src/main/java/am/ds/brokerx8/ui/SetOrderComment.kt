package am.ds.brokerx8.ui

import am.ds.brokerx8.data.OrderRepository

private suspend fun setOrderComment(repository: OrderRepository, uuid: String, text: String?) {
    // A null text is passed through to setComment unchanged.
    repository.setComment(uuid, text)
}
