/*
 * User service type adding nothing beyond its UserServiceBase parent.
 */
package flipboard.service

class UserServiceOne(user: User) : UserServiceBase(user) {
}
