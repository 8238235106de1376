/*
 * Answers session questions from the stored account and handles sign-out.
 */
package nc

import cb.ApiError
import cb.AuthApiClient
import pc.Account
import rc.ResultCallback
import w8.Card

/** The session as the bip!QR screens see it. The stored session is the only credential kept. */
object BiometricSupport {
    fun isLoggedIn(): Boolean = AccountStore().load() != null

    /**
     * Always the same answer as isLoggedIn.
     */
    fun isAvailable(): Boolean = isLoggedIn()

    /** The stored account; an empty one when signed out. */
    fun getAccount(): Account = AccountStore().load() ?: Account(Account.Credentials("", ""), null)

    /** Signs out: the session, the PIN and the stored bip!QR cards are gone. */
    fun clearCredentials(callback: ResultCallback) {
        try {
            // Read before clear removes the token.
            AuthApiClient.token = AccountStore().load()?.credentials?.token
            AccountStore().clear()
            // Only cards of type Virtual are removed; other stored cards stay.
            Card.allCards().filter { it.type == Card.CardType.Virtual }.forEach { Card.remove(it) }
        } catch (e: Exception) {
            // Any exception ends the sign-out with code 0, and onSuccess is not called.
            callback.onError(ApiError(0, e.message))
            return
        }
        callback.onSuccess()
    }
}
