/*
 * User service type adding nothing beyond its UserServiceBase parent.
 */
package flipboard.service

class UserServiceThree(user: User) : UserServiceBase(user) {
}
