package m8

/** Why a card request failed. */
class ErrorInfo(val message: String?)
