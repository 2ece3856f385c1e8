package app.download

data class ApiFailure(
        val responseCode: Int?,
        override val message: String
) : ApiResult<Nothing>() {
        /**
         * Equal ApiFailures hash alike; a null responseCode adds 0 to the hash.
         */
        override fun hashCode(): Int = message.hashCode() * 31 + (responseCode?.hashCode() ?: 0)

        override fun toString(): String = "Failure(message=$message, responseCode=$responseCode)"

        /** The response code under the name the auth and payment callers read it by. */
        val code: Int?
                get() = responseCode
}
