/*
 * Models a section's origin as a plain title, a Magazine, or a TocSection.
 */
package flipboard.gui.section.target

import flipboard.model.Magazine
import flipboard.model.TocSection

/**
 * kind is fixed per subclass: title 0, magazine 1, TocSection 2.
 */
sealed class SectionSource(val kind: Int) {
    class MagazineSource(val magazine: Magazine) : SectionSource(1)
    class TitleSource(val title: String) : SectionSource(0)
    class TocSectionSource(val boardInfo: TocSection) : SectionSource(2)
}
