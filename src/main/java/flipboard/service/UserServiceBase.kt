/*
 * Sealed root that holds only the user for the session types.
 */
package flipboard.service

sealed class UserServiceBase(val user: User)
