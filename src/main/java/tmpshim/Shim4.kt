package flipboard.util
object ThanksManager { @JvmStatic fun showTvManagementIfEligible(context: android.content.Context?) {} }
