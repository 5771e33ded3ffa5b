/*
 * A UserScopedBase for the given user, with null as its second argument.
 */
package flipboard.service

class UserScopedModule(user: User) : UserScopedBase(user, null)
