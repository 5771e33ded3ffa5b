/*
 * Wraps a parsed content guide for posting on ContentGuideManager's subject.
 */
package flipboard.service

import flipboard.model.ConfigContentGuide

class ContentGuideResult (val configContentGuide: ConfigContentGuide)
