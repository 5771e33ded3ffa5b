/*
 * Small value types for section covers, and a click listener that opens the source page of a
 * cover's image in the cover's context.
 */
package flipboard.gui.section.cover

import android.view.View
import android.net.Uri
import core.util.ViewUtils
import flipboard.model.Image

/** A contributor of a magazine, as its cover shows them. */
class Contributor(val name: String, val image: Image?)

/** An author named in a cover's byline. */
class CoverAuthor(val name: String?)

/** Opens the page that a cover's image comes from. */
internal class InfoClickListener(private val sourceUrl: String, private val cover: SectionCover) : View.OnClickListener {
    override fun onClick(view: View) = ViewUtils.openUri(cover.context, Uri.parse(sourceUrl))
}
