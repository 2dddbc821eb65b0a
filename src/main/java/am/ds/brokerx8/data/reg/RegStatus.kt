package am.ds.brokerx8.data.reg

/** Where this device stands with the registration service; Error when it could not be asked. */
enum class RegStatus { Unknown, Pending, Accepted, Error }
