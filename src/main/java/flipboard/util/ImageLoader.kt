package flipboard.util

import android.app.ActivityManager
import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.annotation.DrawableRes
import flipboard.service.FlipboardManager
import flipboard.toolbox.applySchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import java.io.IOException

/** Loads images from the network: `ImageLoader.with(context).request().load(url).into(view)`, or `.download()` for the bytes. */
object ImageLoader {
    private val client by lazy { OkHttpClient() }

    @JvmStatic
    fun with(context: Context) = Loader(context)

    class Loader(private val context: Context) {
        fun request() = Request(context)
    }

    class Request(private val context: Context) {
        private var url: String? = null
        @DrawableRes
        private var placeholder = 0

        /** [url] may be a path on the app's server. */
        fun load(url: String?) = apply { this.url = url?.let { FlipboardManager.instance.getUrl(it) } }

        fun placeholder(@DrawableRes id: Int) = apply { placeholder = id }

        /** The image's bytes, fetched in the background; an HTTP error fails it. */
        fun download(): Observable<ResponseBody> = Observable.fromCallable {
            val response = client.newCall(okhttp3.Request.Builder().url(url ?: throw IOException("no image")).build()).execute()
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}").also { response.close() }
            response.body!!
        }.subscribeOn(Schedulers.io())

        /** Shows the placeholder, then the image once it has arrived. */
        fun into(view: ImageView) {
            if (placeholder != 0) view.setImageResource(placeholder)
            if (url == null) return
            download().map { body -> body.use { BitmapFactory.decodeStream(it.byteStream())!! } }.applySchedulers()
                .subscribe({ view.setImageBitmap(it) }, { Logger.main.debugException(it) })
        }
    }

    /** Animated GIFs take much memory, so they stay still on low-memory devices. */
    fun canAnimateGifs() = !FlipboardManager.instance.appContext.getSystemService(ActivityManager::class.java).isLowRamDevice
}
