/*
 * Sends a nickname and email change through AccountService.
 */
package fb

import ab.ProfileResponse
import cb.ApiCaller
import cb.ApiClient
import pc.Account
import retrofit2.Callback

/** Sends a new nickname and email for the signed-in account. */
class ProfileUpdater {
    fun update(account: Account, nickname: String, email: String, callback: Callback<ProfileResponse>) {
        val service = ApiClient.getInstance().create(AccountService::class.java)
        // The call is queued, and the callback receives the response or the failure.
        ApiCaller().enqueue(service.updateProfile(ProfileRequest(nickname, email)), callback)
    }
}
