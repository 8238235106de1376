/*
 * Retrofit interface for GET config, relative to the Retrofit base URL. Both fields of the answer
 * may be null.
 */
package cb

import e9.CampaignManager
import retrofit2.Call
import retrofit2.http.GET

/** The app's remote configuration: feature flags and the campaign running now. */
interface ConfigService {
    class AppConfig(val features: Map<String, Boolean>?, val campaign: CampaignManager.Campaign?)

    @GET("config")
    fun getConfig(): Call<AppConfig>
}
