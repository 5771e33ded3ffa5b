package flipboard.service

/**
 * Use this only if you need a flag to be true
 * if you need a true flag AS WELL AS some payload see [ByteArrayPayload].
 */
class TrueFlagPayload : BooleanFlagBase(true)
