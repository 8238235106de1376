/*
 * Keeps a one-way boolean in default preferences: prepare sets it and isConfigured reads it, false
 * until then. Nothing here clears it.
 */
package tc

import com.calsara.wiu.RedApplication

/** Whether the one-time bip!QR setup has been done on this phone. */
object TCCabin {
    private const val CONFIGURED = "tc_cabin_configured"

    fun isConfigured(): Boolean = RedApplication.getDefaultPreferences().getBoolean(CONFIGURED, false)

    fun prepare() {
        RedApplication.getDefaultPreferences().edit().putBoolean(CONFIGURED, true).apply()
    }
}
