package cb

/** A failed answer from the backend. */
class ApiError(val code: Int, val message: String?)
