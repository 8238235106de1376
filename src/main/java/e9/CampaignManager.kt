/*
 * Stores one campaign as JSON in the default preferences. It is parsed again on every read, so a
 * new save is seen right away.
 */
package e9

import com.calsara.wiu.RedApplication
import com.calsara.wiu.bip.indra.comms.server.GsonHelper

/** The campaign the server announced (kept in the preferences), shown by the splash while it runs. */
object CampaignManager {
    private const val KEY = "campaign"

    class Splash(val backgroundColor: String, val imageUrl: String)

    class Campaign(val id: String, val start: Long, val end: Long, val splash: Splash?)

    fun getCampaign(): Campaign? =
        RedApplication.getDefaultPreferences().getString(KEY, null)?.let { GsonHelper.gson.fromJson(it, Campaign::class.java) }

    /** True while now is within [start, end) of the saved campaign. */
    val isActive: Boolean
        get() {
            val campaign = getCampaign() ?: return false
            val now = System.currentTimeMillis()
            // The start is inclusive and the end exclusive: with start 1000 and end 2000, the
            // campaign is active at 1000 but not at 2000.
            return campaign.start <= now && now < campaign.end
        }

    fun save(campaign: Campaign?) {
        RedApplication.getDefaultPreferences().edit()
            .putString(KEY, campaign?.let { GsonHelper.gson.toJson(it) })
            .apply()
    }
}
