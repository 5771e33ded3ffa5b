package flipboard.service

/** The signed-in user, or the anonymous one (uid "0"). */
class User(val uid: String)
