/*
 * Exposes the loaded config setting through a top-level function.
 */
package flipboard.service

import flipboard.model.ConfigSetting

fun getConfigSetting(): ConfigSetting = ConfigLoader.loadConfig()
