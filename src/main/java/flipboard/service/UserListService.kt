package flipboard.service

/** Lists of people from the server. */
class UserListService {
    /** Told on a background thread of the server's answer, as JSON, or of the failure. */
    interface UserListListener<T> {
        fun onResult(result: T)
        fun onError(errorMessage: String)
    }
}
