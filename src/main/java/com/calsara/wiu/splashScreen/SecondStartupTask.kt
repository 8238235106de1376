/*
 * Runs one splash step that fetches the remote config and stores it before the next linked task
 * starts. The request is queued asynchronously, and the callback's result is written to shared
 * preferences and to CampaignManager. complete() is called on both success and failure, so the
 * splash chain never stalls on the network.
 */
package com.calsara.wiu.splashScreen

import android.app.Activity
import cb.ApiClient
import cb.ConfigService
import com.calsara.wiu.RedApplication
import e9.CampaignManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Fetches the remote config: its features become boolean preferences, its campaign is saved. */
class SecondStartupTask(activity: Activity, listener: SplashTask.Listener) : SplashTask(activity, listener) {
    override fun run() {
        ApiClient.getInstance().create(ConfigService::class.java).getConfig()
            .enqueue(object : Callback<ConfigService.AppConfig> {
                override fun onResponse(call: Call<ConfigService.AppConfig>, response: Response<ConfigService.AppConfig>) {
                    // A null body, as with a non-2xx response, skips every write, so the values
                    // from the last start stay in place.
                    response.body()?.let { config ->
                        val editor = RedApplication.getDefaultPreferences().edit()
                        // Only the features named in the map are written. Any preference it does
                        // not mention keeps its old value.
                        config.features?.forEach { (name, on) -> editor.putBoolean(name, on) }
                        editor.apply()
                        // This runs even when config.campaign is null. Saving null removes the
                        // stored campaign, so the splash stops showing it.
                        CampaignManager.save(config.campaign)
                    }
                    complete()
                }

                // A failure keeps the values of the last start.
                override fun onFailure(call: Call<ConfigService.AppConfig>, t: Throwable) {
                    complete()
                }
            })
    }
}
