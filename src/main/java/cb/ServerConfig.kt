/*
 * Holds the backend base URL as a mutable global. ApiClient rebuilds its Retrofit when this value
 * changes.
 */
package cb

/** Where the app's backend is. Startup.init sets it from the server_base_url setting. */
object ServerConfig {
    /** Ends in "/". */
    @JvmStatic
    var baseUrl: String = "http://127.0.0.1:8080/"

    @JvmStatic
    fun getInstance(): ServerConfig = this
}
