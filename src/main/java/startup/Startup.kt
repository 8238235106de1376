/*
 * Copies the server_base_url string resource into ServerConfig.baseUrl, using the application
 * context.
 */
package startup

import cb.ServerConfig
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication

/** The last step of RedApplication.onCreate: points the network client at the configured server. */
object Startup {
    /**
     * Lets Java callers write Startup.init() instead of going through INSTANCE.
     */
    @JvmStatic
    fun init() {
        ServerConfig.baseUrl = RedApplication.getAppContext().getString(R.string.server_base_url)
    }
}
