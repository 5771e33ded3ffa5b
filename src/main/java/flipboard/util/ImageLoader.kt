package flipboard.util

import android.app.ActivityManager
import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.annotation.DrawableRes
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.OkHttpClient

/** Loads images from the network into image views: `ImageLoader.with(context).load(image).into(view)`. */
object ImageLoader {
    private val client by lazy { OkHttpClient() }

    fun with(context: Context) = Builder()

    class Builder {
        @DrawableRes
        private var placeholder = 0

        fun placeholder(@DrawableRes id: Int) = apply { placeholder = id }

        fun load(image: Image?) = Request(image?.let { ValidImage.create(it.largestAvailableUrl, it.original_width, it.original_height) }, placeholder)

        fun loadUrl(url: String) = Request(ValidImage.create(url), placeholder)
    }

    class Request(image: ValidImage?, @DrawableRes private val placeholder: Int) {
        private val source: ImageSource? = image?.let { ValidImageSource(it) }

        /** Shows the placeholder, then the image once it has arrived (when the view still waits for this one). */
        fun into(view: ImageView) {
            if (placeholder != 0) view.setImageResource(placeholder)
            val url = source?.getBestFitUrl(view.width, view.height) ?: return
            view.tag = url
            Observable.fromCallable { client.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { BitmapFactory.decodeStream(it.body!!.byteStream())!! } }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ if (view.tag == url) view.setImageBitmap(it) }, {})
        }
    }

    /** Animated GIFs take much memory, so they stay still on low-memory devices. */
    fun canAnimateGifs() = !FlipboardManager.instance.appContext.getSystemService(ActivityManager::class.java).isLowRamDevice
}
