/*
 * Retrofit declarations for login, profile update, enrolment and QR generation, plus their request
 * and response bodies.
 */
package fb

import ab.LoginData
import ab.ProfileResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT
import w8.QrData

/** The account endpoints of the app's backend. The session's token goes with every call (ApiClient). */
interface AccountService {
    @POST("login")
    fun login(@Body data: LoginData): Call<LoginResponse>

    @PUT("account/profile")
    fun updateProfile(@Body request: ProfileRequest): Call<ProfileResponse>

    @POST("enrolment")
    fun enrol(@Body request: EnrolmentRequest): Call<EnrolmentResponse>

    /**
     * The QR request sends no body; the session's token identifies the account.
     */
    @POST("qr")
    fun generateQr(): Call<QrData>
}

class LoginResponse(val token: String, val email: String, val nickname: String)

class ProfileRequest(val nickname: String, val email: String)

class EnrolmentRequest(val phone: String, val cardName: String)

/**
 * The response returns the number of the card created by enrolment.
 */
class EnrolmentResponse(val number: String)
