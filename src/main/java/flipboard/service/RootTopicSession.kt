/*
 * Session tied to a user, a section and a root topic ID.
 */
package flipboard.service

class RootTopicSession(user: User, val section: Section, val rootTopicId: String, val extraData: String?) : UserServiceBase(user)
