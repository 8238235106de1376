/*
 * Holds credentials and an optional profile. When the profile is absent, the nickname reads as
 * empty.
 */
package pc

/** The signed-in account: the session's credentials and the profile shown on the account screens. */
class Account(val credentials: Credentials, val profile: Profile?) {
    val nickname: String
        get() = profile?.nickname ?: ""

    class Credentials(var email: String, val token: String)

    class Profile(var nickname: String)
}
