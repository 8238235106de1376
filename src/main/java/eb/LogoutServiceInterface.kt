/*
 * Retrofit endpoint that ends the server session.
 */
package eb

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.POST

interface LogoutServiceInterface {
    @POST("logout")
    fun logout(): Call<ResponseBody>
}
