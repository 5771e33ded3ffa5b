/*
 * Session holding only the user, with no section.
 */
package flipboard.service

class UserSession(user: User) : UserServiceBase(user)
