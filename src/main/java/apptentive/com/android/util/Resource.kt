package apptentive.com.android.util

/**
 * [Resource] is a Generic Class that holds a value with its loading status.
 */
data class Resource<T>(var status: Status, var data: T?, var message: String?) {
    /**
     * Each factory below sets the status; only error also sets a message.
     */
    enum class Status {
        SUCCESS,
        ERROR,
        LOADING
    }

    companion object {
        fun <T> success(data: T?): Resource<T?> {
            return Resource(Status.SUCCESS, data, null)
        }

        /**
         * Data may be passed alongside the error, such as partially loaded or stale content.
         */
        fun <T> error(msg: String, data: T?): Resource<T?> {
            return Resource(Status.ERROR, data, msg)
        }

        fun <T> loading(data: T?): Resource<T?> {
            return Resource(Status.LOADING, data, null)
        }
    }
}
