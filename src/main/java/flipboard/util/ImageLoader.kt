package flipboard.util

import android.app.ActivityManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import flipboard.gui.FLMediaView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.OkHttpClient
import flipboard.service.FlipboardManager

/** The app's image loading. */
object ImageLoader {
    /** Animated GIFs take much memory, so they stay still on low-memory devices. */
    fun canAnimateGifs() = !FlipboardManager.instance.appContext.getSystemService(ActivityManager::class.java).isLowRamDevice

    private val client by lazy { OkHttpClient() }

    fun with(context: Context) = Builder()

    class Builder {
        private var circle = false

        fun circleCrop() = apply { circle = true }

        fun load(url: String?) = Request(url, circle)
    }

    /** Shows the placeholder, then the image once it has arrived (when the view still waits for this one). */
    class Request(private val url: String?, private val circle: Boolean) {
        private var placeholder: Drawable? = null

        fun placeholder(drawable: Drawable) = apply { placeholder = drawable }

        fun intoMediaView(view: FLMediaView) = into(view)

        fun into(view: ImageView) {
            placeholder?.let { view.setImageDrawable(it) }
            view.tag = url ?: return
            Observable.fromCallable { client.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { BitmapFactory.decodeStream(it.body!!.byteStream())!! } }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ if (view.tag == url) view.setImageDrawable(RoundedBitmapDrawableFactory.create(view.resources, it).apply { isCircular = circle }) }, {})
        }
    }
}
