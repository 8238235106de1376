package ab

/** The answer to a profile update: code 200 when it was saved. */
class ProfileResponse(val code: Int, val message: String?)
