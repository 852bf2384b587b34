package network

/** Header set a request is sent with; GET_HEADER is the plain one of a data fetch. */
class RequestHeader private constructor(val type: Type) {
    enum class Type { GET_HEADER }

    companion object {
        @JvmStatic
        fun create(type: Type) = RequestHeader(type)
    }
}
