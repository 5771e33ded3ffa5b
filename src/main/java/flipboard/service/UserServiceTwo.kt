/*
 * User service type adding nothing beyond its UserServiceBase parent.
 */
package flipboard.service

class UserServiceTwo(user: User) : UserServiceBase(user) {
}
