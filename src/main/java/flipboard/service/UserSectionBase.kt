/*
 * Open base that adds a section to the user-bound base.
 */
package flipboard.service

open class UserSectionBase(user: User, val section: Section) : UserServiceBase(user)
