/*
 * Wraps one API outcome as a status code with either data or a message resource id; each factory
 * sets the status and leaves the unused field null, though loading may carry data.
 */
package norsanex.util.web

data class ApiResult<T>(
    val status: Int,
    val data: T?,
    val errorMessage: Int?
) {
    companion object {
        const val STATUS_LOADING = 0
        const val STATUS_SUCCESS = 1
        const val STATUS_ERROR = -1

        fun <T> success(data: T?): ApiResult<T> {
            return ApiResult(STATUS_SUCCESS, data, null)
        }

        fun <T> error(errorMessage: Int?): ApiResult<T> {
            return ApiResult(STATUS_ERROR, null, errorMessage)
        }

        fun <T> loading(data: T? = null): ApiResult<T> {
            return ApiResult(STATUS_LOADING, data, null)
        }
    }
}
