/*
 * Names the card server's result codes: 0 is success and 1 is a pending card operation.
 */
package d7

/** Codes of the card server's answers; errors are negative. */
enum class OperationCode(val value: Int) {
    OPERATION_OK(0),
    CARD_PENDING_OPERATION(1)
}
