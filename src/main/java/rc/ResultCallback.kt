/*
 * Reports the end of an operation: plain success or an ApiError.
 */
package rc

import cb.ApiError

interface ResultCallback {
    fun onSuccess()
    fun onError(error: ApiError)
}
