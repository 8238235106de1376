/*
 * Derives a Retrofit from ApiClient's instance, adding an interceptor that sets the Authorization
 * header from token. A new Retrofit is built on each getInstance call.
 */
package cb

import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * ApiClient for the bip!QR logout, which goes out after the stored session is cleared: its calls
 * carry token, the session's token that BiometricSupport.clearCredentials keeps here.
 */
object AuthApiClient {
    var token: String? = null

    @JvmStatic
    fun getInstance(): Retrofit = ApiClient.getInstance().let { client ->
        client.newBuilder().client((client.callFactory() as OkHttpClient).newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
        }.build()).build()
    }
}
