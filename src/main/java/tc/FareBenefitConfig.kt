/*
 * Reads the flag from default preferences and returns false when it was never stored.
 */
package tc

import com.calsara.wiu.RedApplication

/** The fare-benefit feature flag, set from the server's config at startup. */
object FareBenefitConfig {
    fun isEnabled(): Boolean =
        RedApplication.getDefaultPreferences().getBoolean(RedApplication.featureFareBenefit, false)
}
