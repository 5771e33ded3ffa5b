package flipboard.service

import android.util.Log
import flipboard.util.Logger
import io.reactivex.rxjava3.functions.Consumer

object ContentGuideErrorLogger : Consumer<Throwable?> {
    override fun accept(e: Throwable?) {
        with(StaticFileFetcher.log()) {
            if (isEnabled()) {
                // The main logger uses the bare base tag. Others append their name, giving "base:
                // name".
                val tag: String = if (this === Logger.MAIN) Logger.baseTag() else Logger.baseTag() + ": " + name
                // The throwable may be null, so the overload without an exception is used then.
                e?.run {
                    Log.d(tag, """[${StaticFile.CONTENT_GUIDE.filename}] Error parsing file""", this)
                } ?: Log.d(tag, """[${StaticFile.CONTENT_GUIDE.filename}] Error parsing file""")
            }
        }
    }
}
