/*
 * Returns the stored id. On the first call it instead makes a random UUID, saves it in the
 * background with apply and returns it. getUserId does the same through the application context.
 */
package identity

import android.content.Context
import com.calsara.wiu.RedApplication
import java.util.UUID

/** The install's anonymous id, made once and kept in the default preferences. */
object UserIdentity {
    private const val KEY = "phone_id"

    @JvmStatic
    fun getPhoneId(context: Context): String {
        val prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY, it).apply()
        }
    }

    @JvmStatic
    fun getUserId(): String = getPhoneId(RedApplication.getAppContext())
}
