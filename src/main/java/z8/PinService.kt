/*
 * Stores and checks the PIN in the default shared preferences under AccountStore.PIN. savePin
 * writes the hash, verifyPin compares the hash of the given PIN with the stored one, and changePin
 * runs both in that order.
 */
package z8

import android.content.Context
import android.preference.PreferenceManager
import d8.PinVerificationException
import nc.AccountStore
import java.security.MessageDigest

/** The bip!QR PIN, kept on the phone only, as its SHA-256 hash. */
class PinService {

    fun savePin(context: Context, pin: String) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(AccountStore.PIN, hash(pin)).apply()
    }

    /** Returns when the PIN is the stored one; throws PinMismatchException when not, PinVerificationException when none is stored. */
    fun verifyPin(context: Context, pin: String) {
        val stored = PreferenceManager.getDefaultSharedPreferences(context).getString(AccountStore.PIN, null)
            ?: throw PinVerificationException("No hay PIN registrado")
        if (stored != hash(pin)) throw PinVerificationException.PinMismatchException()
    }

    fun changePin(context: Context, oldPin: String, newPin: String) {
        // A wrong or missing old PIN throws here, so the new PIN is never saved.
        verifyPin(context, oldPin)
        savePin(context, newPin)
    }

    /**
     * Hashes the PIN's UTF-8 bytes and writes the result as 64 lower-case hex digits, two per
     * byte.
     */
    private fun hash(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }
}
