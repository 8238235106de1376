/*
 * Base exception for PIN checks; catching it also catches the mismatch subtype.
 */
package d8

/** The bip!QR PIN could not be checked; PinMismatchException when it is not the stored one. */
open class PinVerificationException(message: String) : Exception(message) {
    class PinMismatchException : PinVerificationException("PIN incorrecto")
}
