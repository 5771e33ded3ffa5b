/*
 * Session for a user in one section, adding no members.
 */
package flipboard.service

class SectionSession(user: User, section: Section) : UserSectionBase(user, section)
