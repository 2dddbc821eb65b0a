package am.ds.brokerx8.data.net

import java.io.IOException

/** Wraps an [IOException], keeping its message and the original as cause. */
class NoConnectionException(cause: IOException) :
    IOException(cause.message, cause)
