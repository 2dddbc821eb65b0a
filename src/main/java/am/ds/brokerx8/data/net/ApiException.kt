package am.ds.brokerx8.data.net

/** Ошибка, полученная от сервера, с HTTP-кодом [status]. */
class ApiException(val status: Int, message: String) : Exception(message)
