/*
 * Fetches images with one shared OkHttpClient and decodes them into image views. Builder collects
 * the placeholder and circle options, then load or loadUrl wraps the image as a ValidImage inside
 * a Request. into() shows the placeholder, picks a URL that fits the view, downloads and decodes
 * it on the IO scheduler, and sets it on the main thread. Each view's tag holds the URL it
 * expects, so a reused view ignores a late result for an older URL.
 */
package flipboard.util

import android.app.ActivityManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import java.io.IOException

/** Loads images from the network into image views: `ImageLoader.with(context).load(image).into(view)`, or their bytes with `download()`. */
object ImageLoader {
    /**
     * Created on first use and shared by every request, so all requests use one connection pool.
     */
    private val client by lazy { OkHttpClient() }

    @JvmStatic
    fun with(context: Context) = Builder()

    class Builder {
        @DrawableRes
        private var placeholder = 0
        private var circle = false

        fun placeholder(@DrawableRes id: Int) = apply { placeholder = id }

        fun circleCrop() = apply { circle = true }

        // Uses the image's largest URL and its original size; a null image gives a request with no
        // source, which shows only the placeholder.
        fun load(image: Image?) = Request(image?.let { ValidImage.create(it.largestAvailableUrl, it.original_width, it.original_height) }, placeholder, circle)

        fun loadUrl(url: String?) = Request(ValidImage.create(url), placeholder, circle)
    }

    class Request(image: ValidImage?, @DrawableRes private val placeholder: Int, private val circle: Boolean) {
        private val source: ImageSource? = image?.let { ValidImageSource(it) }
        private var placeholderDrawable: Drawable? = null

        fun placeholder(drawable: Drawable) = apply { placeholderDrawable = drawable }

        /** Shows the placeholder, then the image once it has arrived (when the view still waits for this one). */
        fun into(view: ImageView) {
            // The resource placeholder is set first, and a placeholder drawable, when one is
            // given, then replaces it.
            if (placeholder != 0) view.setImageResource(placeholder)
            placeholderDrawable?.let { view.setImageDrawable(it) }
            // The view's current size picks the URL, so a view that has not been laid out passes 0
            // by 0. With no source or no URL, only the placeholder stays.
            val url = source?.getBestFitUrl(view.width, view.height) ?: return
            // The tag records which URL the view now waits for; a later into() on the same view
            // overwrites it.
            view.tag = url
            // The blocking call and the decode run off the main thread. A null body or an
            // undecodable stream throws, and the empty error handler then leaves the placeholder
            // in place.
            Observable.fromCallable { client.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { BitmapFactory.decodeStream(it.body!!.byteStream())!! } }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Drops the bitmap when the view has been given another URL since, for example
                    // when a list row is reused.
                    if (view.tag != url) return@subscribe
                    if (circle) view.setImageDrawable(RoundedBitmapDrawableFactory.create(view.resources, it).apply { isCircular = true }) else view.setImageBitmap(it)
                }, {})
        }

        /** The whole image's bytes, fetched in the background; an HTTP error fails it. */
        fun download(): Observable<ResponseBody> = Observable.fromCallable {
            // A request with no source fails with IOException("no image").
            val response = client.newCall(okhttp3.Request.Builder().url(source?.largestUrl ?: throw IOException("no image")).build()).execute()
            // A non-success response is closed before throwing, so its connection is released.
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}").also { response.close() }
            // The caller gets the open body and is responsible for closing it.
            response.body!!
        }.subscribeOn(Schedulers.io())
    }

    /** Animated GIFs take much memory, so they stay still on low-memory devices. */
    fun canAnimateGifs() = !FlipboardManager.instance.appContext.getSystemService(ActivityManager::class.java).isLowRamDevice
}
