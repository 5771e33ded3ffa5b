/*
 * Carries an article to other components as a Parcelable: writeToParcel writes url, title and
 * content, and CREATOR reads the three strings back in that same order, so both sides must change
 * together.
 */
package flipboard.model

import android.os.Parcel
import android.os.Parcelable

/** An article prepared for reader mode. */
class ReaderDocument(val url: String?, val title: String?, val content: String?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(title)
        dest.writeString(content)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ReaderDocument> {
            override fun createFromParcel(source: Parcel) = ReaderDocument(source.readString(), source.readString(), source.readString())
            override fun newArray(size: Int) = arrayOfNulls<ReaderDocument>(size)
        }
    }
}
