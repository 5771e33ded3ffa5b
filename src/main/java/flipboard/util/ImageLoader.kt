package flipboard.util

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.URL

/** Loads images from the network into image views, showing a placeholder until the image arrives. */
object ImageLoader {
    /** Animated GIFs take much memory, so they stay still on low-memory devices. */
    fun canAnimateGifs() = !FlipboardManager.instance.appContext.getSystemService(ActivityManager::class.java).isLowRamDevice

    @JvmStatic
    fun with(context: Context) = Request(context)

    class Request(private val context: Context) {
        private var url: String? = null
        private var placeholder: Drawable? = null
        private var circle = false

        fun circleCrop() = apply { circle = true }
        fun placeholder(@DrawableRes id: Int) = apply { placeholder = ContextCompat.getDrawable(context, id) }
        fun loadUrl(url: String) = apply { this.url = url }
        fun load(image: Image?) = apply { url = image?.image }

        fun into(view: ImageView) {
            view.setImageDrawable(placeholder)
            val url = url ?: return
            Observable.fromCallable { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }
                .subscribeOn(Schedulers.io()).observeOnMain()
                .subscribe(object : ObserverAdapter<Bitmap>() {
                    override fun onValue(value: Bitmap) = view.setImageDrawable(
                        if (circle) RoundedBitmapDrawableFactory.create(context.resources, value).apply { isCircular = true }
                        else BitmapDrawable(context.resources, value))
                })
        }
    }
}
