package flipboard.util

import com.microsoft.appcenter.crashes.AbstractCrashesListener

/** The crash-reporting service's listener: the defaults, which send every crash report. */
class CrashListener : AbstractCrashesListener()
