/*
 * Builds the shared Retrofit and rebuilds it only when the base URL, made of ServerConfig.baseUrl
 * and the API version, changes. getInstance is synchronized, so concurrent callers get one
 * instance per URL.
 */
package cb

import android.os.Handler
import android.os.Looper
import com.calsara.wiu.RedApplication
import com.calsara.wiu.bip.indra.comms.server.GsonHelper
import com.calsara.wiu.network.ConnectionErrorInterceptor
import nc.AccountStore
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The one Retrofit client of the app, carrying the session's token. Its callbacks run on the main thread. */
object ApiClient {
    private var retrofit: Retrofit? = null
    private var builtFor: String? = null

    @JvmStatic
    @Synchronized
    fun getInstance(): Retrofit {
        val url = ServerConfig.baseUrl + RedApplication.apiVersion + "/"
        val current = retrofit
        if (current != null && builtFor == url) {
            return current
        }
        val mainThread = Handler(Looper.getMainLooper())
        return Retrofit.Builder()
            .baseUrl(url)
            .client(OkHttpClient.Builder().addInterceptor(ConnectionErrorInterceptor()).addInterceptor { chain ->
                // The stored session's token goes with every call.
                val token = AccountStore().load()?.credentials?.token
                // The token is read on every request, not when the client is built, so a changed
                // session applies without a rebuild. With no stored token the request goes out
                // unchanged.
                chain.proceed(if (token == null) chain.request() else chain.request().newBuilder().header("Authorization", "Bearer $token").build())
            }.build())
            .addConverterFactory(GsonConverterFactory.create(GsonHelper.gson))
            .callbackExecutor { mainThread.post(it) }
            .build()
            .also {
                retrofit = it
                builtFor = url
            }
    }
}
