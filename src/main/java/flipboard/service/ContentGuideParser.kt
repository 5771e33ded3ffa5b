/*
 * Turns a cache load result into a content guide. Only a ByteArrayPayload's data is parsed, and
 * the guide is kept only if it has at least one section and one edition. Anything else yields an
 * empty NullableValue.
 */
package flipboard.service

import core.json.JsonUtils
import core.util.rx.NullableValue
import flipboard.model.ConfigContentGuide
import io.reactivex.rxjava3.functions.Function

object ContentGuideParser : Function<BooleanFlagBase, NullableValue<ConfigContentGuide>> {
    override fun apply(result: BooleanFlagBase): NullableValue<ConfigContentGuide> =
            NullableValue((result as? ByteArrayPayload)?.data?.let {
                JsonUtils.fromBytes<ConfigContentGuide>(it, ConfigContentGuide::class.java)
                        ?.takeIf { guide ->
                            guide.sections?.isNotEmpty() == true &&
                                    guide.editions?.isNotEmpty() == true
                        }
            })
}
