package flipboard.preference
class FLPreferenceActivity { companion object { fun launchNotificationsOnly(context: android.content.Context) {} } }
