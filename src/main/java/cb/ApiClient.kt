package cb

import android.os.Handler
import android.os.Looper
import com.calsara.wiu.RedApplication
import com.calsara.wiu.bip.indra.comms.server.GsonHelper
import com.calsara.wiu.network.ConnectionErrorInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The one Retrofit client of the app. Its callbacks run on the main thread. */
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
            .client(OkHttpClient.Builder().addInterceptor(ConnectionErrorInterceptor()).build())
            .addConverterFactory(GsonConverterFactory.create(GsonHelper.gson))
            .callbackExecutor { mainThread.post(it) }
            .build()
            .also {
                retrofit = it
                builtFor = url
            }
    }
}
