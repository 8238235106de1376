/*
 * Stores the signed-in session in the app's default preferences. A stored token is what marks a
 * session as present; the email and nickname go with it.
 */
package nc

import com.calsara.wiu.RedApplication
import pc.Account

/** Keeps the session in the default preferences: email, token and nickname. */
class AccountStore {
    /**
     * The preferences are fetched on every use rather than cached.
     */
    private val preferences get() = RedApplication.getDefaultPreferences()

    fun save(credentials: Account.Credentials, nickname: String) {
        preferences.edit()
            .putString(EMAIL, credentials.email)
            .putString(TOKEN, credentials.token)
            .putString(NICKNAME, nickname)
            .apply()
    }

    /** The stored account, or null when no session is stored. */
    fun load(): Account? {
        // A missing token means there is no session, even if an email or nickname is still stored.
        // Missing email or nickname values read as empty strings.
        val token = preferences.getString(TOKEN, null) ?: return null
        return Account(
            Account.Credentials(preferences.getString(EMAIL, "")!!, token),
            Account.Profile(preferences.getString(NICKNAME, "")!!)
        )
    }

    /** Forgets the session and the bip!QR PIN. */
    fun clear() {
        // Also removes the PIN, so signing out forgets it along with the session.
        preferences.edit().remove(EMAIL).remove(TOKEN).remove(NICKNAME).remove(PIN).apply()
    }

    companion object {
        private const val EMAIL = "account_email"
        private const val TOKEN = "account_token"
        private const val NICKNAME = "account_nickname"
        /**
         * Public, unlike the other keys; clear removes it together with the session.
         */
        const val PIN = "bipqr_pin"
    }
}
